/*
 * Parses, prints and compares price info selectors of the form ident[:flags]. parse reads an
 * identifier, then flag letters after ':' until a character that is not an ASCII letter or digit;
 * fromString also demands that the whole string is used. toString always writes the type flag, so
 * its output parses back to an equal selector; for example, "NET:AC+" prints as "NET:AC+".
 * Selectors are immutable, and equals and hashCode use all four fields, so they can serve as map
 * keys.
 */
package egr.eai.basket.pricing;

import egr.generic.CType;
import egr.generic.NullArgumentException;
import egr.generic.Strings;
import egr.generic.Util;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;

/**
 * A price info selector consists of a pricing element identifier and optional selector flags.
 *
<synopsis>pricing-element-identifier [':' selector-flags]</synopsis>
<label name="selector-flags"/>The following selector flags are available:
<list><items>
<item name="V"/>refers to the element value
<item name="A"/>refers to the element amount
<item name="U"/>refers to the element amount per sales unit
<item name="+"/>marks the selector as a sum of lines
<item name="C"/>marks the selector as a condition type selector
		</items>
</list>
 */
public final class PriceInfoSelector
{
	private final String m_ident;
	private final Type m_type;
	private final boolean m_sumOfLines;
	private final boolean m_condType;

	public PriceInfoSelector(String ident, Type type, boolean sumOfLines, boolean condType)
	{
		if (ident == null)
			throw new NullArgumentException("ident");
		if (type == null)
			throw new NullArgumentException("type");
		// A null result means ident is not a valid identifier; the returned string, not the
		// argument, is what gets stored.
		String ident2 = Strings.gValidateUnicodeIdentifier(ident);
		if (ident2 == null)
			throw new IllegalArgumentException("ident: not a valid identifier");
		m_ident = ident2;
		m_type = type;
		m_sumOfLines = sumOfLines;
		m_condType = condType;
	}

	@Override
	public String toString()
	{
		String ident = m_ident;
		// Four extra characters fit ':' plus at most the type flag, 'C' and '+'.
		StringBuilder buffer = new StringBuilder(ident.length() + 4);
		// The Value flag 'V' is written too, although parse uses it as the default when it is left
		// out.
		buffer.append(ident).append(':').append(m_type.m_flag);
		if (m_condType) buffer.append('C');
		if (m_sumOfLines) buffer.append('+');
		return buffer.toString();
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof PriceInfoSelector)) return false;
		PriceInfoSelector otherSelector = (PriceInfoSelector)other;
		// The flags are compared as well, so "P:A" and "P:A+" are different selectors.
		return m_ident.equals(otherSelector.m_ident) && m_type == otherSelector.m_type
				&& m_condType == otherSelector.m_condType && m_sumOfLines == otherSelector.m_sumOfLines;
	}

	@Override
	public int hashCode() {
		int hash = 235;
		final int mult = 47;
		hash = hash + m_ident.hashCode();
		hash = hash * mult + m_type.hashCode();
		hash = hash * mult + Boolean.hashCode(m_condType);
		hash = hash * mult + Boolean.hashCode(m_sumOfLines);
		return hash;
	}

	public String getIdentifier() {
		return m_ident;
	}

	public Type getType() {
		return m_type;
	}

	public boolean isSumOfLines() {
		return m_sumOfLines;
	}

	public boolean isConditionType() {
		return m_condType;
	}

	/**
	 * Example: "P:A," parses up to ',' and then throws, because characters follow the selector; a
	 * ParseException is rethrown as IllegalArgumentException with its message.
	 */
	public static PriceInfoSelector fromString(String str) throws IllegalArgumentException
	{
		CharacterIterator it = new StringCharacterIterator(str);
		PriceInfoSelector selector;
		try {
			selector = parse(it);
			if (it.current() != CharacterIterator.DONE)
				throw new IllegalArgumentException("str: unexpected characters following valid price info selector");
		} catch (ParseException ex) {
			throw new IllegalArgumentException("str: invalid price info selector: " + ex.getMessage());
		}
		return selector;
	}

	public static PriceInfoSelector parse(CharacterIterator it) throws ParseException
	{
		String ident = Strings.gParseUnicodeIdentifier(it);
		// Defaults used when there is no ':', for example "P" gives Value with both flags false.
		PriceInfoSelector.Type type = Type.Value;
		boolean sumOfLines = false;
		boolean condType = false;
		if (it.current() == ':') {
			char ch;
			// Among A, U and V the last one wins, so "P:AU" gives AmountPerSalesUnit; an empty
			// list such as "P:" keeps the defaults.
			L: while (true) {
				ch = it.next();
				switch (ch) {
					case '+': sumOfLines = true; break;
					case 'A': type = Type.Amount; break;
					case 'U': type = Type.AmountPerSalesUnit; break;
					case 'V': type = Type.Value; break;
					case 'C': condType = true; break;
					// Any non-alphanumeric character, including the iterator's DONE at end of
					// text, ends the flags and is left unconsumed; an unknown letter or digit such
					// as 'X' throws.
					default: if (!CType.isAsciiAlNum(ch)) break L;
							throw Util.gNewParseException(it, "unknown price selector flag '%c'", new Object[] { ch });
				}
			}
		}
		return new PriceInfoSelector(ident, type, sumOfLines, condType);
	}

	/**
	 * The flag letters must stay in step with the cases hard-coded in parse.
	 */
	public enum Type
	{
		Value('V'),
		Amount('A'),
		AmountPerSalesUnit('U');

		private final char m_flag;

		private Type(char flag) {
			m_flag = flag;
		}
	}

}
