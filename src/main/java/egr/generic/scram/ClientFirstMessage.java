/*
 * Builds and parses the client's first SCRAM message: a GS2 header followed by n=<escaped user
 * name>,r=<nonce>. The building constructor checks the user name as a SASL name and the nonce as
 * printable text. The parsing constructor lets GS2Header consume the header, including its
 * trailing comma. It then reads the name and nonce and requires end of input.
 */
package egr.generic.scram;

import egr.generic.NullArgumentException;
import egr.generic.Util;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;

public final class ClientFirstMessage extends SCRAMMessage
{
	public ClientFirstMessage(GS2Header gs2Header, String userName, String nonce)
	{
		if (gs2Header == null)
			throw new NullArgumentException("gs2Header");
		if (userName == null)
			throw new NullArgumentException("userName");
		if (nonce == null)
			throw new NullArgumentException("nonce");
		if (!isValidName(userName))
			throw new IllegalArgumentException("user name is not a valid SASL name");
		if (!isValidNonce(nonce))
			throw new IllegalArgumentException("invalid nonce");
		
		m_gs2Header = gs2Header;
		m_userName = userName;
		m_nonce = nonce;
	}
	
	public ClientFirstMessage(String value) throws ParseException
	{
		CharacterIterator it = new StringCharacterIterator(value);
		
		m_gs2Header = new GS2Header(it);
		
		// The nonce runs up to the first character that is not printable. A comma after it is
		// therefore left in place, and the end-of-message check rejects it.
		m_nonce = parse_nonce(it, accept(it, parse_username(it, it.current()), ','));
		
		if (it.current() != CharacterIterator.DONE)
			throw Util.gNewParseException(it, "end-of-message expected");
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		m_gs2Header.appendTo(sb);
		
		return appendWithoutHeaderTo(sb).toString();
	}
	
	public GS2Header getGS2Header() { return m_gs2Header; }
	
	public String getUserName() { return m_userName; }
	
	public String getNonce() { return m_nonce; }
	
	/**
	 * Writes the part after the GS2 header, escaping the name. For example, user name "a,b" is
	 * written as "n=a=2Cb".
	 */
	public StringBuilder appendWithoutHeaderTo(StringBuilder sb)
	{
		sb.append("n=");
		format_saslname(sb, m_userName);
		
		sb.append(',');
		
		sb.append("r").append('=').append(m_nonce);
		
		return sb;
	}
	
	private char parse_username(CharacterIterator it, char ch) throws ParseException
	{
		ch = accept(it, ch, "n=");
		m_userName = parse_saslname(it, ch);
		
		return it.current();
	}
	
	private GS2Header m_gs2Header;
	
	private String m_userName;
	private String m_nonce;
}
