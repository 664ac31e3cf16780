/*
 * Models a SCRAM server-first message in one of two forms. The error form is "e=" plus the error
 * value. The normal form is "r=nonce,s=base64 salt,i=count". Instances come from the field
 * constructors or from the parsing constructor, and appendTo writes the same layout the parser
 * reads. The error form leaves nonce, salt and count unset, so their getters throw
 * IllegalStateException; callers check getServerError first.
 */
package egr.generic.scram;

import egr.generic.Base64;
import egr.generic.CType;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.Util;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Optional;

public final class ServerFirstMessage extends SCRAMMessage {
	private Optional<ServerError> m_serverError = Optional.empty();
	private String m_nonce;
	private byte[] m_salt;
	private int m_iterationCount;

	public ServerFirstMessage(final ServerError serverError) {
		if (serverError == null)
			throw new NullArgumentException("serverError");

		m_serverError = Optional.of(serverError);
	}

	public ServerFirstMessage(final String nonce, final byte[] salt, final int iterationCount) {
		if (nonce == null)
			throw new NullArgumentException("nonce");
		if (salt == null)
			throw new NullArgumentException("salt");
		if (!isValidNonce(nonce))
			throw new IllegalArgumentException("invalid nonce");
		if (iterationCount <= 0)
			throw new IllegalArgumentException("iteration count must be positive");

		m_nonce = nonce;
		// Cloned here and again in getSalt, so neither the caller's array nor a returned copy can
		// change the stored salt.
		m_salt = salt.clone();
		m_iterationCount = iterationCount;
	}

	public ServerFirstMessage(final String message) throws ParseException {
		final CharacterIterator iter = new StringCharacterIterator(message);
		char c = iter.current();
		if (tryAccept(iter, c, "e=")) {
			m_serverError = Optional.of(parse_server_error_value(iter, iter.current()));
			c = iter.current();
		} else {
			m_nonce = parse_nonce(iter, c);
			// Each accept consumes the expected ',' or prefix and passes on the character after
			// it, so parsing runs nonce, comma, salt, comma, then the count.
			c = accept(iter, parse_salt(iter, accept(iter, ',')), ',');

			c = parse_iteration_count(iter, c);
		}

		// Any text left after the last field fails here, for example a trailing comma after the
		// count.
		if (c != CharacterIterator.DONE)
			throw Util.gNewParseException(iter, "end-of-message expected");
	}

	@Override
	public String toString() {
		return appendTo(new StringBuilder()).toString();
	}

	public Optional<ServerError> getServerError() {
		return m_serverError;
	}

	public String getNonce() {
		if (m_serverError.isPresent())
			throw new IllegalStateException();

		return m_nonce;
	}

	public byte[] getSalt() {
		if (m_serverError.isPresent())
			throw new IllegalStateException();

		return m_salt.clone();
	}

	public int getIterationCount() {
		if (m_serverError.isPresent())
			throw new IllegalStateException();

		return m_iterationCount;
	}

	public StringBuilder appendTo(final StringBuilder sb) {
		if (m_serverError.isPresent())
			sb.append("e=").append(m_serverError.get().getValue());
		else {
			sb.append("r=").append(m_nonce);
			sb.append(',');
			sb.append("s=");
			Base64.appendTo(sb, m_salt, Flags.empty());
			sb.append(',');
			sb.append("i=").append(m_iterationCount);
		}

		return sb;
	}

	private char parse_salt(final CharacterIterator iter, final char c) throws ParseException {
		m_salt = parse_base64(iter, accept(iter, c, "s="));
		return iter.current();
	}

	private char parse_iteration_count(final CharacterIterator iter, final char c) throws ParseException {
		char c1 = accept(iter, c, "i=");
		// The first digit must be 1 to 9, so "i=0" and leading zeros such as "i=07" are rejected.
		if (!CType.isAsciiDigit(c1) || c1 == '0')
			throw Util.gNewParseException(iter, "non-zero digit expected");

		final StringBuilder sb = new StringBuilder();
		do {
			sb.append(c1);
			c1 = iter.next();
		} while (CType.isAsciiDigit(c1));

		// Digits are collected without a length limit. "i=4096" gives 4096, while anything above
		// 2147483647 makes parseInt fail and becomes a ParseException.
		try {
			m_iterationCount = Integer.parseInt(sb.toString());
		} catch (final NumberFormatException e) {
			throw Util.gNewParseException(iter, "iteration count of of range");
		}

		return c1;
	}
}
