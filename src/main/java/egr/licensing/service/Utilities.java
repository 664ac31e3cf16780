/*
 * Offers the shared wire and digest helpers that every argument and result class of the service
 * uses. One group encodes and decodes values with XDR: throwables as a type code plus message,
 * UUIDs as two longs, versions as strings, version levels as small integers, and attribute lists
 * as a count followed by key and value pairs. The mdUpdate overloads feed the same kinds of values
 * into a MessageDigest in a fixed byte layout, using length or count prefixes and null markers.
 * Sender and receiver both use that layout to compute and check result signatures.
 */
package egr.licensing.service;

import egr.eai.exceptions.EAIException;
import egr.eai.fw.licensing.LicAttribute;
import egr.eai.fw.licensing.LicenseManagerAuthenticationException;
import egr.eai.types.Version;
import egr.generic.DateTime;
import egr.generic.NullArgumentException;
import egr.generic.Util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * Helper class for the ONC/RPC communication between the license manager
 * client and server. All its methods are <code>static</code>.
 * 
 */
public final class Utilities
{
	/**
	 * Private constructor for the <code>Utilities</code> class.
	 */
	private Utilities()
	{

	}
	
	/**
	 * Encodes the specified <code>Throwable</code> object.
	 * <p>
	 * The type code carries the exception category in its upper 16 bits
	 * and the specific subtype in its lower 16 bits.
	 * 
	 * @param xdr The <code>XdrEncodingStream</code> to encode the <code>Throwable</code>.
	 * @param throwable The throwable to encode. It can be <code>null</code>.
	 * 
	 * @return <code>true</code> if the <code>Throwable</code> has actually been encoded.
	 * 
	 * @throws OncRpcException if some ONC/RPC error occurs.
	 * @throws IOException if some I/O error occurs.
	 */
	static boolean encodeThrowable(XdrEncodingStream xdr, Throwable throwable) throws OncRpcException, IOException
	{
		// Type 0 means no throwable; every non-null throwable maps to a nonzero code.
		int type = 0;
		
		if (throwable != null)
		{
			if (throwable instanceof EAIException)
			{
				if (throwable instanceof LicenseManagerAuthenticationException)
				{
					// Category 1 with subtype 1 is 65537: decodeThrowable computes 65537 >>> 16 =
					// 1 and 65537 & 0xFFFF = 1, and rebuilds a
					// LicenseManagerAuthenticationException.
					type = 65537;
				}
				else
				{
					type = 65536;
				}
			}
			else if (throwable instanceof RuntimeException)
			{
				if (throwable instanceof NullArgumentException)
				{
					// The subclass tests come before the plain RuntimeException fallback. For
					// example, 131076 decodes as category 2 and subtype 4, which gives
					// NullArgumentException. Any runtime type without its own entry decodes as a
					// plain RuntimeException.
					type = 131076;
				}
				else if (throwable instanceof IllegalArgumentException)
				{
					type = 131073;
				}
				else if (throwable instanceof NullPointerException)
				{
					type = 131074;
				}
				else if (throwable instanceof IllegalStateException)
				{
					type = 131075;
				}
				else
				{
					type = 131072;
				}
			}
			else if (throwable instanceof Error)
			{
				// Category 3 has no subtypes, so every Error decodes as a plain Error, and any
				// other throwable decodes as a plain Exception in category 4.
				type = 196608;
			}
			else
			{
				type = 262144;
			}
		}
		
		// The code is written even when it is 0, so the reader can always read one int first.
		xdr.xdrEncodeInt(type);
		
		if (type == 0)
		{
			return false;
		}
		
		// Only the message is carried; the stack trace and cause are not transmitted, and the
		// receiver rebuilds a new object of the mapped type.
		xdr.xdrEncodeString(throwable.getMessage());
		
		return true;
	}
	
	/**
	 * Decodes the <code>Throwable</code> stored in the specified stream.
	 * 
	 * @param xdr The <code>XdrDecodingStream</code> to decode the <code>Throwable</code>.
	 * 
	 * @return The decoded throwable if any, <code>null</code> if no throwable
	 *         has been encoded in the stream.
	 * 
	 * @throws OncRpcException if some ONC/RPC error occurs.
	 * @throws IOException if some I/O error occurs.
	 */
	static Throwable decodeThrowable(XdrDecodingStream xdr) throws OncRpcException, IOException
	{
		// Mirrors encodeThrowable: 0 ends the throwable section with no message read.
		int type = xdr.xdrDecodeInt();
		
		if (type == 0)
		{
			return null;
		}
		
		String msg = xdr.xdrDecodeString();
		
		// The upper 16 bits select the category and the lower 16 bits the subtype. For example,
		// 131074 gives 2 and 2, so a NullPointerException is rebuilt.
		switch(type >>> 16)
		{
		case 3:
			return new Error(msg);
		case 1:
			switch(type & 0xFFFF)
			{
			case 1:
				return new LicenseManagerAuthenticationException(msg);
			default:
				return new EAIException(msg);
			}
		case 2:
			switch(type & 0xFFFF)
			{
			case 1:
				return new IllegalArgumentException(msg);
			case 2:
				return new NullPointerException(msg);
			case 3:
				return new IllegalStateException(msg);
			case 4:
				return new NullArgumentException(msg);
			default:
				return new RuntimeException(msg);
			}
		case 4:
			return new Exception(msg);
		default:
			// An unknown category raises an OncRpcException, so a corrupt type code fails decoding
			// instead of producing a throwable.
			throw new OncRpcException("invalid type of throwable (" + type + ")");
		}
	}

	/**
	 * Encodes the specified <code>UUID</code> object.
	 * 
	 * @param xdr The <code>XdrEncodingStream</code> to encode the <code>UUID</code>.
	 * @param uuid The <code>UUID</code> to encode.
	 * 
	 * @throws OncRpcException if some ONC/RPC error occurs.
	 * @throws IOException if some I/O error occurs.
	 */
	static void encodeUUID(XdrEncodingStream xdr, UUID uuid) throws OncRpcException, IOException
	{
		// Most significant half first; decodeUUID reads the halves in the same order.
		xdr.xdrEncodeLong(uuid.getMostSignificantBits());
		xdr.xdrEncodeLong(uuid.getLeastSignificantBits());
	}
	
	/**
	 * Decodes a <code>UUID</code> encoded in the specified stream.
	 * 
	 * @param xdr The <code>XdrDecodingStream</code> to decode the <code>UUID</code>.
	 * 
	 * @return The <code>UUID</code> object.
	 * 
	 * @throws OncRpcException if some ONC/RPC error occurs.
	 * @throws IOException if some I/O error occurs.
	 */
	static UUID decodeUUID(XdrDecodingStream xdr) throws OncRpcException, IOException
	{
		// Java evaluates constructor arguments left to right, so the first long read becomes the
		// most significant bits, matching encodeUUID.
		return new UUID(xdr.xdrDecodeLong(), xdr.xdrDecodeLong());
	}
	
	/**
	 * Encodes the specified <code>Version</code> object.
	 * 
	 * @param xdr The <code>XdrEncodingStream</code> to encode the <code>Version</code>.
	 * @param version The <code>Version</code> to encode.
	 * 
	 * @throws OncRpcException if some ONC/RPC error occurs.
	 * @throws IOException if some I/O error occurs.
	 */
	static void encodeVersion(XdrEncodingStream xdr, Version version) throws OncRpcException, IOException
	{
		// Version.NULL is sent as the empty string, and decodeVersion maps the empty string back
		// to Version.NULL.
		xdr.xdrEncodeString((version.equals(Version.NULL)) ? "" : version.toString());
	}
	
	/**
	 * Decodes a <code>Version</code> encoded in the specified stream.
	 * 
	 * @param xdr The <code>XdrDecodingStream</code> to decode the <code>Version</code>.
	 * 
	 * @return The version read.
	 * 
	 * @throws OncRpcException if some ONC/RPC error occurs.
	 * @throws IOException if some I/O error occurs.
	 */
	static Version decodeVersion(XdrDecodingStream xdr) throws OncRpcException, IOException
	{
		String s = xdr.xdrDecodeString();
		// The empty string is handled before parsing so that Version.NULL round-trips without
		// calling Version.parse.
		if (s.isEmpty())
		{
			return Version.NULL;
		}
		
		try
		{
			return Version.parse(s);
		}
		catch (ParseException e)
		{
			// A parse failure becomes an OncRpcException, so a malformed version is reported as a
			// decoding error.
			throw new OncRpcException("invalid version number: " + e.getMessage());
		}
	}
	
	/**
	 * Maps the {@link Version.Level}s to integers.
	 * 
	 * @param level The version level to map.
	 * 
	 * @return The integer value mapping the version level.
	 */
	static int mapVersionLevel(Version.Level level)
	{
		// Alpha to Final map to 0 to 3, and the overload below reverses the mapping. Adding a
		// level needs a case in both methods.
		switch (level)
		{
		case Alpha:
			return 0;
		case Beta:
			return 1;
		case RC:
			return 2;
		case Final:
			return 3;
		default:
			throw new RuntimeException("unknown version level");
		}
	}

	/**
	 * Maps back the integer version of a level to a {@link Version.Level}.
	 * This method is the inverse of {@link #mapVersionLevel(egr.eai.types.Version.Level)}.
	 * 
	 * @param value The value of the version level to map back.
	 * 
	 * @return The version level mapped back.
	 * 
	 * @throws OncRpcException if the specified version level is not valid.
	 */
	static Version.Level mapVersionLevel(int value) throws OncRpcException
	{
		// Values outside 0 to 3 are rejected as invalid stream content with an OncRpcException.
		switch (value)
		{
		case 0:
			return Version.Level.Alpha;
		case 1:
			return Version.Level.Beta;
		case 2:
			return Version.Level.RC;
		case 3:
			return Version.Level.Final;
		default:
			throw new OncRpcException("invalid version level (" + value + ")");
		}
	}

	/**
	 * Encodes the specified <code>LicAttribute</code> list.
	 * 
	 * @param xdr The <code>XdrEncodingStream</code> to encode the attributes.
	 * @param attrs The list to encode.
	 * 
	 * @throws OncRpcException if some ONC/RPC error occurs.
	 * @throws IOException if some I/O error occurs.
	 */
	static void encodeAttributes(XdrEncodingStream xdr, List<LicAttribute> attrs) throws OncRpcException, IOException
	{
		int num = attrs.size();
		
		// The count goes first so the decoder knows how many key and value pairs follow.
		xdr.xdrEncodeInt(num);
		for (int i = 0; i < num; i++)
		{
			LicAttribute att = attrs.get(i);
			xdr.xdrEncodeString(att.getKey());
			xdr.xdrEncodeString(att.getValue());
		}
	}
	
	/**
	 * Decodes a <code>LicAttribute</code> list encoded in the specified stream.
	 * 
	 * @param xdr The <code>XdrDecodingStream</code> to decode the list.
	 * 
	 * @return The list read.
	 * 
	 * @throws OncRpcException if some ONC/RPC error occurs.
	 * @throws IOException if some I/O error occurs.
	 */
	static List<LicAttribute> decodeAttributes(XdrDecodingStream xdr) throws OncRpcException, IOException
	{
		int num = xdr.xdrDecodeInt();
		
		// A count of 0 returns Collections.emptyList(), which is immutable, unlike the ArrayList
		// returned for other counts.
		if (num == 0)
		{
			return Collections.emptyList();
		}
		
		// The decoded count sizes the list; a negative count makes the ArrayList constructor throw
		// IllegalArgumentException.
		ArrayList<LicAttribute> list = new ArrayList<LicAttribute>(num);
		
		for (int i = 0; i < num; i++)
		{
			String key = xdr.xdrDecodeString();
			String value = xdr.xdrDecodeString();
			list.add(new LicAttribute(key, value));
		}
		
		return list;
	}
	
	/**
	 * Updates the specified message digest using the specified value,
	 * most significant byte first.
	 * 
	 * @param md The message digest to update.
	 * @param value The value to use to update the message digest.
	 */
	public static void mdUpdate(MessageDigest md, int value)
	{
		// Splits the int into bytes from least to most significant and feeds them in reverse,
		// big-endian. For example, 258 gives b0=2, b1=1, b2=0, b3=0, so the digest receives 0, 0,
		// 1, 2. For -1 it receives four 0xFF bytes.
		byte b0 = (byte)value;
		value >>= 8;
		byte b1 = (byte)value;
		value >>= 8;
		byte b2 = (byte)value;
		value >>= 8;
		byte b3 = (byte)value;
		
		md.update(b3);
		md.update(b2);
		md.update(b1);
		md.update(b0);
	}
	
	/**
	 * Updates the specified message digest using the specified string.
	 * 
	 * @param md The message digest to update.
	 * @param value The string to use to update the message digest.
	 */
	public static void mdUpdate(MessageDigest md, String value)
	{
		final byte[] utf8value = value.getBytes(StandardCharsets.UTF_8);
		// The prefix is the UTF-8 byte length, not the character count, so a 1-character string
		// whose UTF-8 form takes 2 bytes gets a prefix of 2. The prefix keeps ("ab","c") and
		// ("a","bc") from hashing alike.
		mdUpdate(md, utf8value.length);
		md.update(utf8value);
	}
	
	/**
	 * Updates the specified message digest using the specified UUID.
	 * 
	 * @param md The message digest to update.
	 * @param value The UUID to use to update the message digest.
	 */
	public static void mdUpdate(MessageDigest md, UUID value)
	{
		if (value == null)
		{
			// A null UUID feeds 16 zero bytes, with no marker byte in front.
			md.update(new byte[16]);
		}
		else
		{
			md.update(Util.gUUIDtoBytes(value));
		}
	}
	
	/**
	 * Updates the specified message digest using the specified date.
	 * 
	 * @param md The message digest to update.
	 * @param value The date to use to update the message digest.
	 */
	public static void mdUpdate(MessageDigest md, DateTime value)
	{
		if (value == null)
		{
			// An int marker of 0 or 1 separates null from a present date, and only the year, month
			// and day are hashed.
			mdUpdate(md, 0);
		}
		else
		{
			mdUpdate(md, 1);
			mdUpdate(md, value.getYear());
			mdUpdate(md, value.getMonth());
			mdUpdate(md, value.getDay());
		}
	}
	
	/**
	 * Updates the specified message digest using the specified version.
	 * 
	 * @param md The message digest to update.
	 * @param value The version to use to update the message digest.
	 */
	public static void mdUpdate(MessageDigest md, Version value)
	{
		// As in encodeVersion, Version.NULL hashes as the empty string, which is just a 4-byte
		// zero length.
		mdUpdate(md, (value.equals(Version.NULL)) ? "" : value.toString());
	}
	
	/**
	 * Updates the specified message digest using the specified attribute list.
	 * 
	 * @param md The message digest to update.
	 * @param value The attribute list to use to update the message digest.
	 */
	public static void mdUpdate(MessageDigest md, List<LicAttribute> value)
	{
		// Hashes the count first and then each key and value as length-prefixed strings, so the
		// same entries grouped differently give different input.
		mdUpdate(md, value.size());
		for (LicAttribute a : value)
		{
			mdUpdate(md, a.getKey());
			mdUpdate(md, a.getValue());
		}
	}
	
	/**
	 * Updates the specified message digest using the specified license feature.
	 * 
	 * @param md The message digest to update.
	 * @param value The license feature to use to update the message digest.
	 */
	public static void mdUpdate(MessageDigest md, LicenseFeature value)
	{
		if (value == null)
		{
			md.update((byte)0);
		}
		else
		{
			// A single marker byte separates null from a present feature. The fields follow in a
			// fixed order that both sides must share for signatures to match.
			md.update((byte)1);
			mdUpdate(md, value.getName());
			mdUpdate(md, value.getFromVersion());
			mdUpdate(md, value.getVersion());
			mdUpdate(md, value.getExpirationDate());
			mdUpdate(md, value.getNumLicenses());
			mdUpdate(md, value.getAttributes());
			mdUpdate(md, value.getLicenseClass());
		}
	}
}
