/*
 * Shared base for the SCRAM message classes, with static helpers that generate nonces, validate
 * names and nonces, and parse or format message fields over a java.text.CharacterIterator. Each
 * parse helper takes the iterator together with its current character and asserts that the two
 * agree. It consumes what it matches and leaves the iterator on the next unread character, so
 * calls chain in message order. Parse failures are raised as ParseException through
 * Util.gNewParseException at the iterator's position.
 */
package egr.generic.scram;

import egr.generic.Base64;
import egr.generic.CType;
import egr.generic.Util;

import java.security.SecureRandom;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;

public abstract class SCRAMMessage
{
	protected SCRAMMessage()
	{
	}
	
	/**
	 * Computes a random nonce of the given length.
	 * 
	 * @param length The length.
	 */
	public static String computeNonce(int length)
	{
		// Draws values from 0 to 127 and keeps only printable ones, so the nonce never contains a
		// comma. The length test runs after every draw, so a length of zero or less returns after
		// one draw with at most one character.
		StringBuilder sb = new StringBuilder();
		SecureRandom rnd = new SecureRandom();
		
		char ch;
		for (;;)
		{
			ch = (char)rnd.nextInt(128);
			if (isPrintable(ch))
				sb.append(ch);
			if (sb.length() >= length)
				break;
		}
		
		return sb.toString();
	}
	
	/**
	 * Tests if a character is printable in the SASL sense.
	 * 
	 * @param ch The testee.
	 */
	public static boolean isPrintable(char ch)
	{
		// Accepts '!' (0x21) through '~' (0x7E), except ','.
		return ch >= 0x21 && ch <= 0x7E && ch != ',';
	}
	
	protected static ServerError parse_server_error_value(CharacterIterator it, char ch) throws ParseException
	{
		String value = parse_value(it, ch);
		
		// Error names with no matching constant become OtherError, so "e=foo" still parses.
		ServerError se = ServerError.fromValue(value);
		if (se == null)
			se = ServerError.OtherError;
		
		return se;
	}
	
	protected static String parse_value(CharacterIterator it, char ch) throws ParseException
	{
		assert it.current() == ch;
		
		StringBuilder sb = new StringBuilder();
		// Takes characters until try_value_char refuses one; at least one character is required.
		for (; try_value_char(it, ch, sb); ch = it.current()) {}
		
		if (sb.length() == 0)
			throw Util.gNewParseException(it, "value expected");
		
		return sb.toString();
	}
	
	protected static byte[] parse_base64(CharacterIterator it, char ch) throws ParseException
	{
		assert it.current() == ch;
		
		StringBuilder sb = new StringBuilder();
		
		// Collects the longest run of base64 alphabet characters; any '=' padding is read by the
		// loop below.
		while (CType.isAsciiAlNum(ch) || ch == '/' || ch == '+')
		{
			sb.append(ch);
			ch = it.next();
		}
		
		// The length modulo 4 decides the padding. A remainder of 0 needs none, 2 needs two '='
		// and 3 needs one; for example "QQ" must be followed by "==". A remainder of 1 cannot
		// encode whole bytes.
		int m = sb.length() & 3;
		if (m == 1)
			throw Util.gNewParseException(it, "base64 character expected");
		
		// pad the last incomplete quantum with '='
		if (m != 0)
		{
			while (m < 4)
			{
				if (ch != '=')
					throw Util.gNewParseException(it, "'=' expected");
				sb.append(ch);
				ch = it.next();
				m++;
			}
		}
		
		return Base64.parse(sb.toString());
	}
	
	protected static String parse_saslname(CharacterIterator it, char ch) throws ParseException
	{
		assert it.current() == ch;
		
		StringBuilder sb = new StringBuilder();
		
		for (;;)
		{
			// Tries a plain safe character first. '=' is only valid as the escapes =2C and =3D,
			// which decode to ',' and '='.
			if (!try_value_safe_char(it, ch, sb))
			{
				if (tryAccept(it, ch, "=2C"))
					sb.append(',');
				else if (tryAccept(it, ch, "=3D"))
					sb.append('=');
				else
				{
					// Any other character ends the name, and the name must not be empty.
					if (sb.length() == 0)
						throw Util.gNewParseException(it, "saslname expected");
					
					break;
				}
			}
			
			ch = it.current();
		}
		
		return sb.toString();
	}
	
	/**
	 * Reverses parse_saslname's decoding; for example "a,b=c" becomes "a=2Cb=3Dc".
	 */
	protected static StringBuilder format_saslname(StringBuilder sb, String name)
	{
		for (int i = 0, n = name.length(); i < n; i++)
		{
			char ch = name.charAt(i);
			
			switch (ch)
			{
			case ',':
				sb.append("=2C");
				break;
			case '=':
				sb.append("=3D");
				break;
			default:
				sb.append(ch);
				break;
			}
		}
		
		return sb;
	}
	
	protected static String parse_nonce(CharacterIterator it, char ch) throws ParseException
	{
		assert it.current() == ch;
		
		// The nonce is the longest run of printable characters after "r=", and it must have at
		// least one.
		ch = accept(it, ch, "r=");
		
		if (!isPrintable(ch))
			throw Util.gNewParseException(it, "nonce expected");
		
		StringBuilder sb = new StringBuilder();
		
		for (;;)
		{
			sb.append(ch);
			
			ch = it.next();
			if (!isPrintable(ch))
				break;
		}
		
		return sb.toString();
	}
	
	protected static boolean try_value_char(CharacterIterator it, char ch, StringBuilder sb)
	{
		// ASCII from 0x01 to 0x7F except ',' is taken. Characters that fail that test end the
		// value if CType.isAscii accepts them or if they are the end marker. Other non-surrogate
		// characters are taken. A high surrogate is taken only together with a following low
		// surrogate. On success the iterator moves past everything taken.
		if (ch >= 0x01 && ch <= 0x7F && ch != ',')
			sb.append(ch);
		else if (CType.isAscii(ch) || ch == CharacterIterator.DONE)
			return false;
		else if (!Character.isSurrogate(ch))
			sb.append(ch);
		else if (Character.isHighSurrogate(ch))
		{
			char ch0 = ch;
			char ch1 = it.next();
			if (!Character.isLowSurrogate(ch1))
				return false;
			sb.append(ch0); sb.append(ch1);
		}
		else
			return false;
		
		it.next();
		
		return true;
	}
	
	/**
	 * Works like try_value_char but also refuses '=', which may appear in a saslname only inside
	 * an escape.
	 */
	protected static boolean try_value_safe_char(CharacterIterator it, char ch, StringBuilder sb)
	{
		if (ch >= 0x01 && ch <= 0x7F && ch != ',' && ch != '=')
			sb.append(ch);
		else if (CType.isAscii(ch) || ch == CharacterIterator.DONE)
			return false;
		else if (!Character.isSurrogate(ch))
			sb.append(ch);
		else if (Character.isHighSurrogate(ch))
		{
			char ch0 = ch;
			char ch1 = it.next();
			if (!Character.isLowSurrogate(ch1))
				return false;
			sb.append(ch0); sb.append(ch1);
		}
		else
			return false;
		
		it.next();
		
		return true;
	}
	
	/**
	 * Performs the same test without collecting characters, for isValidName; it still advances the
	 * iterator over what it accepts.
	 */
	protected static boolean try_value_safe_char(CharacterIterator it, char ch)
	{
		if (ch >= 0x01 && ch <= 0x7F && ch != ',' && ch != '=')
		{
		}
		else if (CType.isAscii(ch) || ch == CharacterIterator.DONE)
			return false;
		else if (!Character.isSurrogate(ch))
		{
		}
		else if (!Character.isHighSurrogate(ch))
			return false;
		else if (!Character.isLowSurrogate(it.next()))
			return false;
		
		it.next();
		
		return true;
	}
	
	protected static char accept(CharacterIterator it, char ch) throws ParseException
	{
		return accept(it, it.current(), ch);
	}
	
	protected static char accept(CharacterIterator it, char ch, char what) throws ParseException
	{
		assert it.current() == ch;
		
		if (ch != what)
			throw Util.gNewParseException(it, "'%c' expected", what);
		
		// Returns the character after the match, ready for the next helper in the chain.
		return it.next();
	}
	
	protected static char accept(CharacterIterator it, String what) throws ParseException
	{
		return accept(it, it.current(), what);
	}
	
	protected static char accept(CharacterIterator it, char ch, String what) throws ParseException
	{
		assert it.current() == ch;
		
		for (int i = 0, n = what.length(); i < n; i++)
		{
			// On a mismatch the iterator stays where matching failed, so the exception reports
			// that position.
			if (ch != what.charAt(i))
				throw Util.gNewParseException(it, "'%s' expected", what);
			ch = it.next();
		}
		
		return ch;
	}
	
	protected static boolean tryAccept(CharacterIterator it, String str)
	{
		return tryAccept(it, it.current(), str);
	}
	
	protected static boolean tryAccept(CharacterIterator it, char ch, String str)
	{
		assert it.current() == ch;
		
		// The start index is saved so that a partial match, such as "=2" followed by 'X' when
		// "=2C" is sought, can be undone. The iterator is then back where it began.
		int pos0 = it.getIndex();
		
		for (int i = 0, n = str.length(); i < n; i++)
		{
			if (str.charAt(i) != ch)
			{
				it.setIndex(pos0);
				return false;
			}
			ch = it.next();
		}
		
		return true;
	}
	
	protected static char acceptNext(CharacterIterator it, char ch) throws ParseException
	{
		// Unlike accept, this first moves to the next character and checks that one, so the
		// current character is skipped.
		if (it.next() != ch)
			throw Util.gNewParseException(it, "'%c' expected", ch);
		
		return it.next();
	}
	
	protected static boolean isValidName(String value)
	{
		CharacterIterator it = new StringCharacterIterator(value);
		
		char ch = it.current();
		// An empty string fails, because its first character is the end marker, which
		// try_value_safe_char refuses. Raw ',' and '=' also fail.
		do
		{
			if (!try_value_safe_char(it, ch))
				return false;
			ch = it.current();
		} while (ch != CharacterIterator.DONE);

		return true;
	}
	
	protected static boolean isValidNonce(String value)
	{
		CharacterIterator it = new StringCharacterIterator(value);
		
		char ch = it.current();
		// An empty string fails, because isPrintable rejects the end marker.
		do
		{
			if (!isPrintable(ch))
				return false;
			ch = it.next();
		} while (ch != CharacterIterator.DONE);

		return true;
	}
}
