/*
 * Gives each image format a default file suffix and finds a format either from a file suffix or by
 * matching the leading bytes of image data against a fixed list of byte signatures. The static
 * initializer parses each hex signature string into bytes and stores the results as an immutable
 * list in declaration order. It then derives MAX_SIGNATURE_LEN from that list, so the list must be
 * assigned before the length is computed.
 */
package egr.eai.fw.image;

import egr.generic.Immutable;
import egr.generic.Strings;

import java.util.List;

public enum ImageFormat
{
	// Undefined format.
	Undef("")            ,
	/**
	 * Undef and Any have empty suffixes and no signatures, so neither lookup method ever returns
	 * them.
	 */
	Any  (""),

	// Supported formats.
	JPEG("jpg")        ,
	PNG ("png")        ,
	GIF ("gif")        ,
	BMP ("bmp")        ,
	TIFF("tif");

	// Public methods.
	public String getDefaultSuffix()
	{
		return m_suffix;
	}

	public static ImageFormat guessImageFormat(byte[] imgData_)
	{
		// The first matching signature in list order wins; no match gives null, not Undef.
		for (Signature signature : s_signatures)
		{
			if (signature.matches(imgData_))
			{
				return signature.getFormat();
			}
		}

		// no match.
		return null;
	}

	/**
	 * Only one leading dot is stripped, so ".JPEG" becomes "JPEG", then Strings.gToLower is
	 * applied before the switch, and the result is matched against "jpeg" to give JPEG. An empty
	 * or unknown suffix returns null.
	 */
	public static ImageFormat fromSuffix(String suffix_)
	{
		// strip off a '.' prefix.
		if (!suffix_.isEmpty())
		{
			if (suffix_.charAt(0) == '.')
			{
				suffix_ = suffix_.substring(1);
			}

			// check for suffix match.
			switch (Strings.gToLower(suffix_))
			{
				case "jpg":
				case "jpeg": return JPEG;

				case "png": return PNG;
				case "gif": return GIF;
				case "bmp": return BMP;

				case "tif":
				case "tiff": return TIFF;
			}
		}

		// no match
		return null;
	}

	// Private constructors.
	/**
	 * Construct an ImageFormat object.
	 *
	 * @param suffix_ default suffix for type.
	 */
	ImageFormat(String suffix_)
	{
		m_suffix = suffix_;
	}

	private static final class Signature
	{
		Signature(ImageFormat format_, String signature_)
		{
			m_format = format_;
			m_signature = parseSignature(signature_);
		}

		ImageFormat getFormat()
		{
			return m_format;
		}

		int getSignatureLength()
		{
			return m_signature.length;
		}

		boolean matches(byte[] imgData_)
		{
			final byte[] signature = m_signature;
			final int len = signature.length;
			// Data shorter than the signature cannot match, and this check keeps the byte loop
			// inside the array.
			if (imgData_.length < len)
			{
				return false;
			}

			for (int i = 0; i < len; ++i)
			{
				if (imgData_[i] != signature[i])
				{
					return false;
				}
			}

			return true;
		}

		private static byte[] parseSignature(String sig_)
		{
			// Each byte takes two hex digits and a separator except the last, so n bytes use 3n-1
			// characters; "0A 1B" has 5 characters and (5+1)/3 = 2 bytes.
			final int byteCount = (sig_.length() + 1) / 3;
			final byte[] result = new byte[byteCount];

			int nibbleIndex = 0;
			final int nibbleLimit = byteCount * 2;
			// The loop counts hex digits rather than characters, and separators give -1 from
			// Character.digit and are skipped.
			for (int si = 0; nibbleIndex < nibbleLimit; )
			{
				// get hex digit value (-1 for separators)
				int nib = Character.digit(sig_.charAt(si), 16);
				++si;

				// add it to approriate nibble
				if (nib != -1)
				{
					if (0 == (nibbleIndex & 1))
					{
						// high nibble
						nib <<= 4;
					}
					// nibbleIndex >>> 1 picks the byte, and an even index holds the high nibble;
					// for "0A", 0 is shifted and stored at index 0, then 10 is ORed in at index 1,
					// giving 0x0A.
					result[nibbleIndex++ >>> 1] |= nib;
				}
			}

			return result;
		}

		// Private fields.
		private final ImageFormat m_format      ;
		private final byte[]      m_signature;
	}

	// Private fields.
	private final String m_suffix;

	// Public constants.
	public static final int MAX_SIGNATURE_LEN;

	// Private fields
	private static final List<Signature> s_signatures;

	// Private static methods.
	private static int getMaximumSignatureLength()
	{
		int result = 0;
		for (Signature s : s_signatures)
		{
			result = Math.max(result, s.getSignatureLength());
		}

		return result;
	}

	// Static intializer.
	static
	{
		final Signature[] signatures = new Signature[]
		{
			new Signature(JPEG, "FF D8 FF"),
			new Signature(PNG , "89 50 4E 47 0D 0A 1A 0A"),
			new Signature(GIF , "47 49 46 38 37 61"),
			new Signature(GIF , "47 49 46 38 39 61"),
			new Signature(BMP , "42 4D"),
			new Signature(TIFF, "49 49 2A 00"),
			new Signature(TIFF, "4D 4D 00 2A")
		};
		s_signatures = Immutable.asList(signatures);

		// Callers can read this many leading bytes and still match every signature.
		MAX_SIGNATURE_LEN = getMaximumSignatureLength();
	}
}
