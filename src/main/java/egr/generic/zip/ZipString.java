/*
 * Holds a ZIP string, such as an entry name or the archive comment, as encoded bytes together with
 * the charset that produced them. Comparison, hashing, length checks and writing all work on the
 * exact bytes that go into the archive, and only toString decodes back to text. Two instances are
 * equal when both charset and bytes match, and any two empty strings are equal whatever their
 * charsets.
 */
package egr.generic.zip;

import egr.generic.NullArgumentException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

final class ZipString
{
	// ==============================================================================================
	//      Attributes
	// ==============================================================================================

	private final byte[]  m_str;
	private final Charset m_charset;

	// ==============================================================================================
	//      Con-/Destructors
	// ==============================================================================================

	ZipString(Charset charset, String str)
	{
		if(charset == null)
			throw new NullArgumentException("charset");

		if(str == null)
			throw new NullArgumentException("str");

		m_charset = charset;
		// String.getBytes replaces characters the charset cannot map instead of failing, unlike
		// the REPORT setting used by ZipStringCodec.
		m_str     = str.getBytes(charset);
	}

	// ==============================================================================================

	ZipString(Charset charset, byte[] strData)
	{
		if(charset == null)
			throw new NullArgumentException("charset");

		if(strData == null)
			throw new NullArgumentException("str");

		m_charset = charset;
		// The array is kept as given, not copied, so the caller must not change it afterwards or
		// the equality and hash of this instance change with it.
		m_str     = strData;
	}

	// ==============================================================================================
	//      Public Methods
	// ==============================================================================================

	@Override
	public String toString()
	{ return new String(m_str, m_charset); }

	// ----------------------------------------------------------------------------------------------

	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof ZipString))
			return false;

		final ZipString name = (ZipString) other;

		// With matching charsets the strings are equal exactly when their byte sequences are.
		if(m_charset.equals(name.m_charset))
			return Arrays.equals(m_str, name.m_str);
		else
			// empty byte-sequences are equal regardless of their charsets
			return m_str.length == 0 && name.m_str.length == 0;
	}

	// ----------------------------------------------------------------------------------------------

	@Override
	public int hashCode()
	{
		// Empty data hashes to 0 for every charset, which keeps hashCode consistent with equals
		// treating all empty strings as equal.
		if(m_str.length == 0)
			return 0;

		return (215 + m_charset.hashCode()) * 43 + Arrays.hashCode(m_str);
	}

	// ==============================================================================================
	//      Package Internal Methods
	// ==============================================================================================

	Charset getCharset()
	{ return m_charset; }

	// ----------------------------------------------------------------------------------------------

	boolean isEmpty()
	{ return m_str.length == 0; }

	// ----------------------------------------------------------------------------------------------

	int length()
	{ return m_str.length; }

	// ----------------------------------------------------------------------------------------------

	boolean equalTo(byte[] str)
	{ return Arrays.equals(m_str, str); }

	// ----------------------------------------------------------------------------------------------

	boolean endsWithSlash()
	{
		final byte[] str = m_str;
		final int    n   = str.length;

		// Compares the last encoded byte, not a character; the n != 0 check keeps the index valid
		// for an empty string.
		return n != 0 && str[n - 1] == '/';
	}

	// ----------------------------------------------------------------------------------------------

	void appendTo(ZipFileWriter out)
	throws IOException
	{ out.append(m_str); }
}
