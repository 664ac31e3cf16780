/*
 * Builds a message from a format string by scanning %N and %LN markers once into a growable char
 * buffer, then replacing them in place as arg() calls arrive. The scan fills m_buf and a linked
 * list of Placeholder records sorted by number. Each arg() call takes every record with the lowest
 * remaining number, converts the value (plain, or with the default locale's grouping for L
 * markers), splices it in through replace(), and drops those records. replace() shifts the text
 * and the offsets of the records that follow, so the order of arg() calls decides which number
 * each value fills. toString() caches its result until the next substitution.
 */
package egr.eai.util;

import egr.generic.CType;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.math.BigInteger;
import java.util.Locale;

/**
 * Message string for internationalized messages. This string implementation pre-scans the format string
 * and allows substitution of the placeholders while preserving non-placeholder characters and sequences.
 * Placeholders can be specified in non-sequential order, repeated using the same placeholder number as well
 * as in a localized fashion (placeholder string must be prefixed with an 'L' character). Note that when a
 * localized placeholder is substituted, the digits in the argument are augmented with the default locale's
 * digit-grouping characters.
 */
public final class MsgStr implements Cloneable
{
	private final String m_fmt;
	/**
	 * Holds only placeholders not yet substituted; arg() advances the head past the ones it fills,
	 * and equal numbers sit next to each other so one call covers every repeat of a number.
	 */
	private Placeholder m_placeholders; // sorted ascending on num
	/**
	 * Working copy of the message; stays null for wrap() and for format strings without '%', in
	 * which case toString() returns m_fmt unchanged.
	 */
	private char[] m_buf;
	/**
	 * Count of chars in m_buf that belong to the message; the rest is spare capacity.
	 */
	private int m_len;
	/**
	 * Cached toString() result; replace() resets it to null.
	 */
	private String m_str;

	/*
	 * Create message from string containing any number of placeholders (e.g., "%3") which will be
	 * substituted by repeated calls to arg(). Note that <fmt> is not copied, but referenced.
	 */
	public MsgStr(String fmt)
	{
		this(fmt, true);
	}

	/*
	 * Create message from string; placeholders are only scanned if <initPlaceholders> is set.
	 * Note that <fmt> is not copied, but referenced.
	 */
	private MsgStr(String fmt, boolean initPlaceholders)
	{
		if (fmt == null)
			throw new NullArgumentException("fmt");

		m_fmt = fmt;

		// Skipping the scan leaves m_buf and m_placeholders null, so every arg() call does nothing
		// and '%' sequences stay as written.
		if (initPlaceholders)
			initPlaceholders();
	}

	/*
	 * Create message wrapper of string that may contain any number of NON-PLACEHOLDER '%', '%%', '%' followed
	 * by any non-digit (i.e., not %L{digit}). Note that <fmt> is not copied, but referenced.
	 */
	public static MsgStr wrap(String str)
	{
		// Because nothing is scanned, even "%%" is kept as two characters here, while the public
		// constructor collapses it to one.
		return new MsgStr(str, false);
	}

	@Override
	public MsgStr clone()
	{
		try
		{
			MsgStr clone = (MsgStr)super.clone();

			// The list and the buffer are copied so that arg() on the clone cannot shift text or
			// offsets seen by this instance; m_fmt and m_str are immutable strings and are shared.
			if (m_placeholders != null)
				clone.m_placeholders = m_placeholders.clone();

			if (m_buf != null)
				clone.m_buf = m_buf.clone();

			return clone;
		}
		catch (CloneNotSupportedException ex)
		{
			throw new UnsupportedOperationException(ex); // cannot happen: class is Cloneable
		}
	}

	/*
	 * Returns formatted message or original format string if no placeholders are substituted.
	 */
	@Override
	public String toString()
	{
		if (m_buf == null)
			return m_fmt;

		if (m_str != null)
			return m_str;

		return m_str = new String(m_buf, 0, m_len);
	}

	public MsgStr arg(Object arg) 									{ return arg(String.valueOf(arg)); }
	public MsgStr arg(Object arg, int width) 						{ return arg(String.valueOf(arg), width); }
	public MsgStr arg(Object arg, int width, char fillChar) 		{ return arg(String.valueOf(arg), width, fillChar); }
	public MsgStr arg(String arg)
	{
		// Fills every placeholder carrying the lowest remaining number; for "%2 of %1", the first
		// call fills %1 and the second fills %2. With none left, the call returns this unchanged.
		Placeholder ph = m_placeholders;

		if (ph != null)
		{
			int num = ph.num;

			do
			{
				replace(ph, arg);
				ph = ph.next;
			}
			while (ph != null && ph.num == num);

			m_placeholders = ph;
		}
		return this;
	}
	public MsgStr arg(String arg, int width) 						{ return arg(fill(arg, width, ' ')); }
	public MsgStr arg(String arg, int width, char fillChar) 		{ return arg(fill(arg, width, fillChar)); }
	public MsgStr arg(String... args)
	{
		// Each string fills the next-lowest number in turn, so {"a","b"} on "%1-%2" yields "a-b".
		MsgStr msg = this;

		for (String arg : args)
			msg = msg.arg(arg);

		return msg;
	}
	public MsgStr arg(int arg) 										{ return arg(arg, 10, 0, ' '); }
	public MsgStr arg(int arg, int radix) 							{ return arg(arg, radix, 0, ' '); }
	public MsgStr arg(int arg, int radix, int width) 				{ return arg(arg, radix, width, ' '); }
	public MsgStr arg(int arg, int radix, int width, char fillChar)
	{
		Placeholder ph = m_placeholders;

		if (ph != null)
		{
			String uArgStr = null, lArgStr = null;
			int num = ph.num;

			do
			{
				// Only decimal values get grouping; a %L placeholder that receives a hex or octal
				// argument gets the plain text. Each variant is formatted at most once and reused
				// for repeats of the same number.
				if (radix == 10 && ph.localized)
				{
					if (lArgStr == null)
						lArgStr = formatLocalized(arg, width, fillChar);

					replace(ph, lArgStr);
				}
				else
				{
					if (uArgStr == null)
						uArgStr = format(arg, radix, width, fillChar);

					replace(ph, uArgStr);
				}

				ph = ph.next;
			}
			while (ph != null && ph.num == num);

			m_placeholders = ph;
		}

		return this;
	}
	public MsgStr arg(long arg) 									{ return arg(arg, 10, 0, ' '); }
	public MsgStr arg(long arg, int radix) 							{ return arg(arg, radix, 0, ' '); }
	public MsgStr arg(long arg, int radix, int width) 				{ return arg(arg, radix, width, ' '); }
	public MsgStr arg(long arg, int radix, int width, char fillChar)
	{
		Placeholder ph = m_placeholders;

		if (ph != null)
		{
			String uArgStr = null, lArgStr = null;
			int num = ph.num;

			do
			{
				// Same split as the int overload: grouping applies only to radix 10.
				if (radix == 10 && ph.localized)
				{
					if (lArgStr == null)
						lArgStr = formatLocalized(arg, width, fillChar);

					replace(ph, lArgStr);
				}
				else
				{
					if (uArgStr == null)
						uArgStr = format(arg, radix, width, fillChar);

					replace(ph, uArgStr);
				}

				ph = ph.next;
			}
			while (ph != null && ph.num == num);

			m_placeholders = ph;
		}

		return this;
	}
	public MsgStr arg(char arg) 									{ return arg(String.valueOf(arg)); }
	public MsgStr arg(char arg, int width) 							{ return arg(String.valueOf(arg), width, ' '); }
	public MsgStr arg(char arg, int width, char fillChar) 			{ return arg(String.valueOf(arg), width, fillChar); }
	public MsgStr arg(double arg) 									{ return arg(arg, 'g', -1, 0, ' '); }
	public MsgStr arg(double arg, char fmt) 						{ return arg(arg, fmt, -1, 0, ' '); }
	public MsgStr arg(double arg, char fmt, int prec) 				{ return arg(arg, fmt, prec, 0, ' '); }
	public MsgStr arg(double arg, char fmt, int prec, int width) 	{ return arg(arg, fmt, prec, width, ' '); }
	public MsgStr arg(double arg, char fmt, int prec, int width, char fillChar)
	{
		Placeholder ph = m_placeholders;

		if (ph != null)
		{
			String uArgStr = null, lArgStr = null;
			int num = ph.num;

			do
			{
				// Unlike the integer overloads, a localized placeholder always gets the
				// locale-aware form here, whatever fmt is.
				if (!ph.localized)
				{
					if (uArgStr == null)
						uArgStr = format(arg, fmt, prec, width, fillChar);

					replace(ph, uArgStr);
				}
				else
				{
					if (lArgStr == null)
						lArgStr = formatLocalized(arg, fmt, prec, width, fillChar);

					replace(ph, lArgStr);
				}

				ph = ph.next;
			}
			while (ph != null && ph.num == num);

			m_placeholders = ph;
		}

		return this;
	}

	private void initPlaceholders()
	{
		final String fmt = m_fmt;
		final int fmtLen = fmt.length();
		// Text before the first '%' is copied as is; without any '%' the method returns early and
		// the message stays unscanned.
		final int endIndex = fmt.indexOf('%');

		if (endIndex == -1)
			return;

		// The output never gets longer than the input, since each marker is copied or shrunk, so
		// this capacity covers the scan; the extra room absorbs later growth in replace().
		int capacity = fmtLen < 32 ? 64 : fmtLen * 2;
		char[] buf = new char[capacity];
		fmt.getChars(0, endIndex, buf, 0);
		int bufLen = endIndex;
		int index = endIndex;

		while (index < fmtLen)
		{
			char c = fmt.charAt(index++);

			// A '%' that is the last character is kept literally.
			if (c != '%' || index == fmtLen)
			{
				buf[bufLen++] = c;
				continue;
			}

			// offs records the marker's position in buf, which is the output position, not the
			// input one.
			int offs = bufLen;
			buf[bufLen++] = c;
			boolean localized = false;

			c = fmt.charAt(index++);

			if (!CType.isAsciiDigit(c))
			{
				char next;

				// 'L' counts only when a digit follows; otherwise the else branch copies 'L' and
				// "%Lx" is kept verbatim.
				if (c == 'L' && index < fmtLen && CType.isAsciiDigit(next = fmt.charAt(index)))
				{
					buf[bufLen++] = 'L';
					localized = true;
					c = next;
					++index;
				}
				else
				{
					// For "%%" the first '%' is already in buf, so dropping the second collapses
					// the pair into one literal '%'; any other char is copied, so "%x" survives
					// unchanged.
					if (c != '%')
						buf[bufLen++] = c;

					continue;
				}
			}

			buf[bufLen++] = c;
			int num = c - '0';

			// Consumes all following digits, so "%12" is placeholder 12 and not 1 followed by '2'.
			while (index < fmtLen)
			{
				c = fmt.charAt(index);

				if (!CType.isAsciiDigit(c))
					break;

				buf[bufLen++] = c;
				num = (num * 10) + (c - '0');
				++index;
			}

			// len covers '%', an optional 'L' and the digits, e.g. 4 for "%L12"; replace()
			// overwrites exactly this span.
			Placeholder ph = new Placeholder(num, offs, bufLen - offs, localized);

			// Inserts before the first entry whose number is not smaller, keeping the list sorted
			// and equal numbers adjacent. Repeats of one number end up in reverse text order,
			// which replace() handles because it adjusts offsets by position, not by list order.
			if (m_placeholders == null || m_placeholders.num >= num)
			{
				ph.next = m_placeholders;
				m_placeholders = ph;
			}
			else
			{
				Placeholder p = m_placeholders;

				while (p.next != null && p.next.num < num)
					p = p.next;

				ph.next = p.next;
				p.next = ph;
			}
		}

		m_buf = buf;
		m_len = bufLen;
		m_str = null;
	}

	private void replace(Placeholder ph, String arg)
	{
		int argLen = arg.length();
		char[] buf = m_buf;
		int len = m_len;
		int offs = ph.offs;
		// delta is the size change: positive when arg is longer than the marker, negative when
		// shorter, zero for an in-place overwrite.
		int delta = argLen - ph.len;

		if (delta == 0)
		{
			arg.getChars(0, argLen, buf, offs);
		}
		else
		{
			// start is where the text after the marker must end up; pos is where it sits now (offs
			// + ph.len).
			int start = offs + argLen;
			int pos = start - delta;

			// When shrinking, writing arg first only touches the marker span; the tail is then
			// moved left to close the gap.
			if (delta < 0)
			{
				arg.getChars(0, argLen, buf, offs);
				System.arraycopy(buf, pos, buf, start, len - pos);
			}
			else
			{
				int newLen = len + delta;

				if (buf.length >= newLen)
				{
					// System.arraycopy copies as if through a temporary array, so this overlapping
					// rightward shift keeps the tail intact.
					System.arraycopy(buf, pos, buf, start, len - pos);
				}
				else
				{
					// Doubles until the new length fits; a 64-char buffer holding 60 chars that
					// must grow by 8 becomes 128. Only the prefix and the shifted tail are copied,
					// because arg is written into the gap next.
					int newCapacity = buf.length * 2;
					while (newCapacity < newLen)
						newCapacity *= 2;

					char[] newBuf = new char[newCapacity];

					System.arraycopy(buf, 0, newBuf, 0, offs);
					System.arraycopy(buf, pos, newBuf, start, len - pos);

					buf = newBuf;
					m_buf = buf;
				}

				arg.getChars(0, argLen, buf, offs);
			}

			m_len = len + delta;
			Placeholder p;

			// Only records after ph are still unsubstituted; those whose marker lies past this one
			// move by delta, and the others keep their offsets.
			for (p = ph.next; p != null; p = p.next)
			{
				if (p.offs > offs)
					p.offs += delta;
			}
		}

		m_str = null;
	}

	//
	// String formatting
	//

	private static String fill(String str, int width, char fillChar)
	{
		// Positive width pads on the left (right-justified), negative on the right; a string
		// already as wide as |width| is returned unchanged, never truncated. Width 5 turns "42"
		// into "   42", width -5 into "42   ".
		final int absWidth = Math.abs(width);
		final int fillLen = absWidth - str.length();

		if (fillLen > 0)
		{
			CharSequence fillStr = Strings.gSingleCharSeq(fillLen, fillChar);
			StringBuilder sb = new StringBuilder(absWidth);

			if (width > 0)	// right-justified
				sb.append(fillStr)
					.append(str);
			else			// left-justified
				sb.append(str)
					.append(fillStr);

			str = sb.toString();
		}
		return str;
	}

	private static String format(int arg, int radix, int width, char fillChar)
	{
		String argStr;

		switch (radix)
		{
			case 8:
				argStr = Integer.toOctalString(arg);
				break;
			case 10:
				argStr = Integer.toString(arg);
				break;
			case 16:
				argStr = Integer.toHexString(arg);
				break;
			// Other radixes print negatives as their unsigned 32-bit value, as toOctalString and
			// toHexString do; -1 in radix 2 becomes 32 ones.
			default:
				argStr = arg >= 0 ? Integer.toString(arg, radix)
					: Long.toString(((long)arg) & 0x00000000FFFFFFFFL, radix);

				break;
		}

		// Zero padding goes between the sign and the digits and is always right-justified,
		// whatever the sign of width: -42 at width 5 gives "-0042".
		if (fillChar != '0')
			return fill(argStr, width, fillChar);

		int absWidth;

		if ((absWidth = Math.abs(width)) <= argStr.length()) // no padding needed
			return argStr;

		if (argStr.charAt(0) != '-')
			return fill(argStr, absWidth, fillChar);

		return '-' + fill(argStr.substring(1), absWidth - 1, fillChar);
	}

	private static String formatLocalized(int arg, int width, char fillChar)
	{
		if (width == 0)
			return String.format("%,d", arg);
		else if (fillChar != '0')
			return fill(String.format("%,d", arg), width, fillChar);

		// The inner call builds a spec such as "%0,8d" in Locale.ROOT so the width digits are
		// plain ASCII; the outer call applies the default locale's grouping and zero padding.
		return String.format(String.format(Locale.ROOT, "%%0,%dd", Math.abs(width)), arg);
	}

	private static String format(long arg, int radix, int width, char fillChar)
	{
		String argStr;

		switch (radix)
		{
			case 8:
				argStr = Long.toOctalString(arg);
				break;
			case 10:
				argStr = Long.toString(arg);
				break;
			case 16:
				argStr = Long.toHexString(arg);
				break;
			default:
				if (arg >= 0)
					argStr = Long.toString(arg, radix);
				else
				{
					// Negatives in other radixes are split into 8 big-endian bytes and read back
					// as a positive BigInteger, which gives the unsigned 64-bit value; -1 in radix
					// 2 yields 64 ones.
					byte[] buf = new byte[8];
					int i = 7;
					while (i >= 0)
					{
						buf[i] = (byte)(arg & 0x00000000_000000FFL);
						arg >>>= 8;
						--i;
					}
					return new BigInteger(+1, buf).toString(radix);
				}
				break;
		}

		if (fillChar != '0')
			return fill(argStr, width, fillChar);

		int absWidth;

		if ((absWidth = Math.abs(width)) <= argStr.length()) // no padding needed
			return argStr;

		if (argStr.charAt(0) != '-')
			return fill(argStr, absWidth, fillChar);

		return '-' + fill(argStr.substring(1), absWidth - 1, fillChar);
	}

	private static String formatLocalized(long arg, int width, char fillChar)
	{
		if (width == 0)
			return String.format("%,d", arg);
		else if (fillChar != '0')
			return fill(String.format("%,d", arg), width, fillChar);

		return String.format(String.format(Locale.ROOT, "%%0,%dd", Math.abs(width)), arg);
	}

	private static String format(double arg, char fmt, int prec, int width, char fillChar)
	{
		String argStr = null;
		// Locale.ROOT keeps the decimal separator independent of the default locale for
		// non-localized placeholders.
		Locale loc = Locale.ROOT;

		if (prec == -1 && fillChar != '0') // default precision, no zero padding: let String.format() handle it
		{
			// Any fmt other than 'e' or 'f' is treated as 'g'.
			String spec = fmt == 'e' ? "%e" : fmt == 'f' ? "%f" : "%g";
			return fill(String.format(loc, spec, arg), width, fillChar);
		}
		else if (fmt == 'e' || fmt == 'f')
		{
			StringBuilder sb = new StringBuilder(10);
			sb.append('%');

			// With zero fill the Formatter pads to |width| itself, so fill() is skipped
			// afterwards; other fill chars are applied by fill() at the end.
			if (fillChar == '0')
			{
				if (width < 0)
				{
					width = -width;
				}
				sb.append('0').append(width);
			}

			if (prec >= 0)
				sb.append('.').append(prec);

			sb.append(fmt);
			argStr = String.format(loc, sb.toString(), arg);
		}
		else // fmt != 'e' && fmt != 'f'
		{
			StringBuilder sb = new StringBuilder(10);
			sb.append('%');

			if (fillChar == '0')
			{
				if (width < 0)
				{
					width = -width;
				}
				sb.append('0').append(width);
			}

			if (prec >= 0)
				sb.append('.').append(prec);

			sb.append('g');
			argStr = String.format(loc, sb.toString(), arg);
		}

		if (fillChar != '0')
			argStr = fill(argStr, width, fillChar);

		return argStr;
	}

	private static String formatLocalized(double arg, char fmt, int prec, int width, char fillChar)
	{
		String argStr = null;

		if (prec == -1 && fillChar != '0') // default precision, no zero padding: let String.format() handle it
		{
			String spec = fmt == 'e' ? "%e" : fmt == 'f' ? "%,f" : "%,g";
			return fill(String.format(spec, arg), width, fillChar);
		}
		else if (fmt == 'e' || fmt == 'f')
		{
			StringBuilder sb = new StringBuilder(10);
			// The ',' grouping flag is left out for 'e' because java.util.Formatter rejects it for
			// scientific notation.
			sb.append(fmt == 'e' ? "%" : "%,");

			if (fillChar == '0')
			{
				if (width < 0)
				{
					width = -width;
				}
				sb.append('0').append(width);
			}

			if (prec >= 0)
				sb.append('.').append(prec);

			sb.append(fmt);
			// No locale is passed, so separators and grouping follow the default locale, unlike
			// format().
			argStr = String.format(sb.toString(), arg);
		}
		else // fmt != 'e' && fmt != 'f'
		{
			StringBuilder sb = new StringBuilder(10);
			sb.append("%,");

			if (fillChar == '0')
			{
				if (width < 0)
				{
					width = -width;
				}
				sb.append('0').append(width);
			}

			if (prec >= 0)
				sb.append('.').append(prec);

			sb.append('g');
			argStr = String.format(sb.toString(), arg);
		}

		if (fillChar != '0')
			argStr = fill(argStr, width, fillChar);

		return argStr;
	}

	//
	// Helper classes
	//

	private static final class Placeholder implements Cloneable
	{
		/**
		 * Number after '%' and an optional 'L'; the key the list is sorted on.
		 */
		int num;
		/**
		 * Start of the marker in m_buf, kept current by replace() as earlier text changes length.
		 */
		int offs;
		int len;
		boolean localized;
		/**
		 * Next record in ascending num order; null ends the list.
		 */
		Placeholder next;

		Placeholder(int _num, int _offs, int _len, boolean _localized)
		{
			num = _num;
			offs = _offs;
			len = _len;
			localized = _localized;
		}

		@Override
		public Placeholder clone()
		{
			try
			{
				// Recursively copies the rest of the chain so the clone shares no record with the
				// source; recursion depth equals the number of remaining placeholders.
				Placeholder clone = (Placeholder)super.clone();

				if (next != null)
					clone.next = next.clone();

				return clone;
			}
			catch (CloneNotSupportedException ex)
			{
				throw new UnsupportedOperationException(ex); // cannot happen: class is Cloneable
			}
		}
	}
}
