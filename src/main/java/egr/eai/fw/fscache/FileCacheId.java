package egr.eai.fw.fscache;

import egr.eai.util.xml.AttributeParser;
import egr.generic.Base64;
import egr.generic.Base64FormatFlag;
import egr.generic.Base64ParseFlag;

import java.text.ParseException;
import java.util.Arrays;

/**
 * An instance of the {@link FileCacheId} represents an identifier of an object of the file cache.
 */
public final class FileCacheId implements Comparable<FileCacheId>
{
	/** Digest size. */
	public static final int LENGTH = 16;

	/** The object ID as raw bytes. */
	private final byte[] m_data;

	/**
	 * Constructor.
	 *
	 * @param data	raw bytes
	 */
	public FileCacheId(byte[] data) {
		// The array is cloned so later changes by the caller cannot alter this ID. Its length is
		// taken as given, while compareTo, toCharacters and get(byte[]) read LENGTH bytes.
		m_data = data.clone();
	}

	/**
	 * Constructor.
	 *
	 * @param base64Encoded	ID in Base64 encoded form
	 *
	 * @throws ParseException	parsing the Base64 encoded object ID failed
	 */
	private FileCacheId(String base64Encoded) throws ParseException
	{
		m_data = Base64.parse(base64Encoded, Base64ParseFlag.NoPadding);

		// Any decoded length other than 16 bytes is rejected with IllegalArgumentException, apart
		// from the ParseException raised for malformed Base64.
		if ( m_data.length != LENGTH ) {
			throw new IllegalArgumentException("str: invalid decoded length");
		}
	}

	/** Compare the object ID with another object ID. */
	@Override
	public boolean equals(Object other)
	{
		if ( this == other ) {
			return true;
		}
		if ( ! (other instanceof FileCacheId) ) {
			return false;
		}

		final FileCacheId id = (FileCacheId) other;
		return Arrays.equals(m_data, id.m_data);
	}

	/** Get the hash code of the object ID. */
	@Override
	public int hashCode()
	{
		return Arrays.hashCode(m_data);
	}

	/** Get a string representing the object ID. */
	@Override
	public String toString()
	{
		return new String(toCharacters());
	}

	/**
	 * Compare this identifier to another identifier for ordering.
	 */
	@Override
	public int compareTo(FileCacheId other)
	{
		if ( this == other ) return 0;

		for ( int idx = 0 ; idx < LENGTH ; ++ idx )
		{
			// Masking compares the bytes as unsigned, so 0x80 sorts after 0x7F. The first byte
			// that differs decides the order.
			int a = m_data[idx] & 0xFF;
			int b = other.m_data[idx] & 0xFF;
			int diff = a - b;
			if ( diff != 0 ) {
				return diff;
			}
		}

		return 0;
	}

	/** Get the characters representing the object ID. */
	public char[] toCharacters()
	{
		// Two uppercase hex digits per byte, high nibble first: 0x0A becomes "0A", so 16 bytes
		// give 32 characters.
		char[] chars = new char[32];
		int n = 0;
		for ( int idx = 0 ; idx < LENGTH ; ++ idx )
		{
			/*
			 * high-nibble
			 */
			byte b = m_data[idx];
			int  x = (b >> 4) & 0xF;
			chars[n ++] = (char) ((x < 10) ? ('0' + x) : ('A' + (x - 10)));

			/*
			 * low-nibble
			 */
			x = b & 0xF;
			chars[n ++] = (char) ((x < 10) ? ('0' + x) : ('A' + (x - 10)));
		}

		return chars;
	}

	/**
	 * Get a string representing the object ID.
	 *
	 * @return	Base-64 idf file cache object ID
	 */
	public String toBase64()
	{
		return Base64.toString(m_data, Base64FormatFlag.NoPadding.flags());
	}

	/**
	 * Get the raw bytes of the object ID.
	 *
	 * @return	object ID bytes.
	 */
	public byte[] get()
	{
		// A copy is returned so callers cannot change the ID.
		return m_data.clone();
	}

	/**
	 * Get the raw bytes of the object ID.
	 *
	 * @param dst	raw bytes with at last 16 byte
	 *
	 * @return	the {@code dst} argument
	 */
	public byte[] get(byte[] dst)
	{
		// dst must hold at least 16 bytes, or arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(m_data, 0, dst, 0, LENGTH);
		return dst;
	}

	/**
	 * Base-64 parser for {@link FileCacheId} instances.
	 */
	static public AttributeParser<FileCacheId> base64Parser() {
		return s_base64Parser != null ? s_base64Parser : new AttributeParser<>() {
			@Override
			public FileCacheId parse(String val) throws IllegalArgumentException, ParseException {
				return new FileCacheId(val);
			}
		};
	}
	volatile static private AttributeParser<FileCacheId> s_base64Parser;
}
