/*
 * Represents the server's final SCRAM message, which is either e=<error name> or v=<base64
 * verifier>. Each building constructor sets one of the two. The parsing constructor chooses the
 * form by whether the text starts with "e=". toString and getVerifier test the error field to tell
 * which form is held.
 */
package egr.generic.scram;

import egr.generic.Base64;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.Util;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Optional;

public final class ServerFinalMessage extends SCRAMMessage
{
	public ServerFinalMessage(ServerError serverError)
	{
		if (serverError == null)
			throw new NullArgumentException("serverError");
		
		m_serverError = Optional.of(serverError);
	}
	
	public ServerFinalMessage(byte[] verifier)
	{
		if (verifier == null)
			throw new NullArgumentException("verifier");
		
		m_verifier = verifier;
	}

	public ServerFinalMessage(String value) throws ParseException
	{
		CharacterIterator it = new StringCharacterIterator(value);
		char ch = it.current();
		// tryAccept leaves the iterator unchanged when it fails, so the verifier branch starts
		// again from the first character.
		if (tryAccept(it, ch, "e="))
		{
			m_serverError = Optional.of(parse_server_error_value(it, it.current()));
			ch = it.current();
		}
		else
			ch = parse_verifier(it, ch);
		
		// Both branches must consume the whole string; any text after the value is an error.
		if (ch != CharacterIterator.DONE)
			throw Util.gNewParseException(it, "end-of-message expected");
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		if (m_serverError.isPresent())
			sb.append("e=").append(m_serverError.get().getValue());
		else
		{
			sb.append("v=");
			Base64.appendTo(sb, m_verifier, Flags.empty());
		}
		
		return sb.toString();
	}
	
	public Optional<ServerError> getServerError() { return m_serverError; }
	
	public byte[] getVerifier()
	{
		// Only the verifier form has bytes to return, so asking an error message for them throws.
		if (m_serverError.isPresent())
			throw new IllegalStateException();
		return m_verifier.clone();
	}
	
	private char parse_verifier(CharacterIterator it, char ch) throws ParseException
	{
		assert it.current() == ch;
		
		ch = accept(it, ch, "v=");
		m_verifier = parse_base64(it, ch);
			
		return it.current();
	}
	
	private Optional<ServerError> m_serverError = Optional.empty();
	private byte[] m_verifier;
}
