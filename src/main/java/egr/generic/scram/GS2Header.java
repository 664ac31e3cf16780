/*
 * Holds the GS2 header that opens the client's first message: a channel-binding flag, an optional
 * authorization identity, and two commas. The flag is either 'p' with a binding name, or 'y' or
 * 'n' alone. Instances come from two validating constructors or from parsing a CharacterIterator.
 * Parsing leaves the iterator just past the second comma so the caller can continue. appendTo
 * writes the same layout back and escapes the identity through SCRAMMessage.format_saslname.
 */
package egr.generic.scram;

import egr.generic.CType;
import egr.generic.NullArgumentException;
import egr.generic.Util;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Optional;

public final class GS2Header
{
	/**
	 * Always sets flag 'p'. The binding name must pass isValidChannelBindingName, and a present
	 * authzid must be a valid SASL name.
	 */
	public GS2Header(String channelBindingName, Optional<String> authzId)
	{
		if (channelBindingName == null)
			throw new NullArgumentException("channelBindingName");
		if (authzId == null)
			throw new NullArgumentException("authzId");

		if (!isValidChannelBindingName(channelBindingName))
			throw new IllegalArgumentException("invalid channel binding name");
		if (authzId.isPresent())
		{
			if (!SCRAMMessage.isValidName(authzId.get()))
				throw new IllegalArgumentException("authzId is not a valid SASL name");
		}
		
		m_channelBindingFlag = 'p';
		m_channelBindingName = channelBindingName;
		m_authzId = authzId;
	}
	
	/**
	 * Creates a 'y' or 'n' header, which has no binding name; getChannelBindingName throws for
	 * such a header.
	 */
	public GS2Header(boolean supportsChannelBinding, Optional<String> authzId)
	{
		if (authzId == null)
			throw new NullArgumentException("authzId");

		if (authzId.isPresent())
		{
			if (!SCRAMMessage.isValidName(authzId.get()))
				throw new IllegalArgumentException("authzId is not a valid SASL name");
		}
		
		m_channelBindingFlag = supportsChannelBinding ? 'y' : 'n';
		m_authzId = authzId;
	}
	
	public GS2Header(CharacterIterator it) throws ParseException
	{
		char ch;
		
		ch = parse_gs2_cbind_flag(it, it.current());
		// After the flag's comma, a second comma straight away means there is no authzid;
		// otherwise an a= part must come first.
		ch = SCRAMMessage.accept(it, ch, ',');
		if (ch != ',')
			ch = parse_authzid(it, ch);
		SCRAMMessage.accept(it, ch, ',');
	}
	
	@Override
	public String toString()
	{
		return appendTo(new StringBuilder()).toString();
	}
	
	public char getChannelBindingFlag() { return m_channelBindingFlag; }
	
	public String getChannelBindingName() { if (m_channelBindingFlag != 'p') throw new IllegalStateException(); return m_channelBindingName; }
	
	public Optional<String> getAuthzId() { return m_authzId; }
	
	/**
	 * Examples: flag 'n' with no authzid gives "n,,". Flag 'p' with name "tls-unique" and authzid
	 * "u=1" gives "p=tls-unique,a=u=3D1,".
	 */
	StringBuilder appendTo(StringBuilder sb)
	{
		if (m_channelBindingFlag == 'p')
			sb.append("p=").append(m_channelBindingName);
		else
			sb.append(m_channelBindingFlag);
		
		sb.append(',');
		
		if (m_authzId.isPresent())
		{
			sb.append("a=");
			SCRAMMessage.format_saslname(sb, m_authzId.get());
		}
		
		sb.append(',');
		
		return sb;
	}
	
	private char parse_gs2_cbind_flag(CharacterIterator it, char ch) throws ParseException
	{
		assert it.current() == ch;
		
		if (ch == 'n' || ch == 'y')
		{
			m_channelBindingFlag = ch;
			ch = it.next();
		}
		else
		{
			// On success tryAccept has moved past "p=", while the local ch still holds 'p', and
			// that 'p' is stored as the flag.
			if (!SCRAMMessage.tryAccept(it, ch, "p="))
				throw Util.gNewParseException(it, "channel binding flag expected ([pny])");
		
			m_channelBindingFlag = ch;
			ch = parse_cb_name(it, it.current());
		}
		
		return ch;
	}
	
	private char parse_cb_name(CharacterIterator it, char ch) throws ParseException
	{
		assert it.current() == ch;
		
		// The first character is tested before the loop so that a name with no valid characters
		// fails. The loop then takes the longest run of letters, digits, '.' and '-'.
		if (!CType.isAsciiAlNum(ch) && ch != '.' && ch != '-')
			throw Util.gNewParseException(it, "cb-name expected");
		
		StringBuilder sb = new StringBuilder();
		
		for (;;)
		{
			sb.append(ch);
			
			ch = it.next();
			if (!CType.isAsciiAlNum(ch) && ch != '.' && ch != '-')
				break;
		}
		
		m_channelBindingName = sb.toString();
		return ch;
	}

	private char parse_authzid(CharacterIterator it, char ch) throws ParseException
	{
		assert it.current() == ch;
		
		ch = SCRAMMessage.accept(it, ch, "a=");
		m_authzId = Optional.of(SCRAMMessage.parse_saslname(it, ch));
		
		return it.current();
	}
	
	/**
	 * Validates a whole string against the same character set as parse_cb_name. The do-while tests
	 * the first character even when the string is empty.
	 */
	private static boolean isValidChannelBindingName(String name)
	{
		CharacterIterator it = new StringCharacterIterator(name);
		
		char ch = it.current();
		do
		{
			if (!CType.isAsciiAlNum(ch) && ch != '.' && ch != '-')
				return false;
			ch = it.next();
		} while (ch != CharacterIterator.DONE);
		
		return true;
	}

	private char m_channelBindingFlag;
	private String m_channelBindingName;
	private Optional<String> m_authzId = Optional.empty();
}
