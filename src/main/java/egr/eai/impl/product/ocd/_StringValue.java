/*
 * Holds one string property value and answers equality, ordering, hashing and formatting for it.
 * Equality and ordering fold case when either side's flag is set, while the hash always folds
 * case, so it agrees with both modes. Against a value of another kind, only the kinds' primary
 * order values are compared, and strings have rank 1. The text goes out unchanged to the ODB and
 * to trimmed codes, escaped to OFML, and padded with blanks for untrimmed codes.
 */
package egr.eai.impl.product.ocd;

import egr.generic.BooleanHolder;
import egr.generic.Strings;
import egr.generic.gdr.GDRString;
import egr.generic.gdr.GDRValue;

/** String property value, compared with or without case. */
final class _StringValue extends PropValue {

	private final String m_value;
	/**
	 * When this is true on either operand, equals and the ordering compare the case-folded strings
	 * instead of the raw ones.
	 */
	private final boolean m_ignoreCase;

	_StringValue(String value, boolean ignoreCase) {
		assert value != null;
		m_value = value;
		m_ignoreCase = ignoreCase;
	}

	@Override
	public String toString() {
		return m_value;
	}

	@Override
	public boolean equals(Object arg) {
		return arg instanceof PropValue && equals((PropValue) arg);
	}

	/** Case is ignored when either value ignores it. */
	@Override
	boolean equals(PropValue arg) {
		if (!(arg instanceof _StringValue))
			return false;
		final _StringValue other = (_StringValue) arg;
		return (m_ignoreCase || other.m_ignoreCase)
			? Strings.gCasefold(m_value).equals(Strings.gCasefold(other.m_value))
			: m_value.equals(other.m_value);
	}

	/** Case-folded, so that values equal without case have equal hash codes. */
	@Override
	public int hashCode() {
		return Strings.gCasefoldHashCode(m_value);
	}

	@Override
	public int compareTo(PropValue arg) {
		if (!(arg instanceof _StringValue))
			return primaryOrderValue() - arg.primaryOrderValue();
		return compareStrings((_StringValue) arg);
	}

	@Override
	int _compare(PropValue arg, BooleanHolder bFlag) {
		if (!(arg instanceof _StringValue)) {
			// A false flag tells the caller that the result orders the kinds only, not the values.
			bFlag.value = false;
			return primaryOrderValue() - arg.primaryOrderValue();
		}
		bFlag.value = true;
		return compareStrings((_StringValue) arg);
	}

	private int compareStrings(_StringValue other) {
		return (m_ignoreCase || other.m_ignoreCase)
			? Strings.gCasefold(m_value).compareTo(Strings.gCasefold(other.m_value))
			: m_value.compareTo(other.m_value);
	}

	@Override
	Type getType() {
		return Type.String;
	}

	@Override
	String getString() {
		return m_value;
	}

	@Override
	PropValue setIgnoreCase(boolean bFlag) {
		// Returns this same instance when the flag already matches, and otherwise a copy with the
		// new flag.
		return bFlag == m_ignoreCase ? this : new _StringValue(m_value, bFlag);
	}

	@Override
	boolean getIgnoreCase() {
		return m_ignoreCase;
	}

	@Override
	PropValue toUpper() {
		final String upper = Strings.gToUpper(m_value);
		// Keeps this instance when upper-casing changes nothing, so an all-upper value is never
		// copied.
		return upper.equals(m_value) ? this : new _StringValue(upper, m_ignoreCase);
	}

	/**
	 * In an untrimmed code the value is filled with blanks to the property's width, which the
	 * variant code parser strips again.
	 */
	@Override
	String format(OCDProperty prop, CodeScheme codeScheme) {
		if (codeScheme == null || codeScheme.getTrim())
			return m_value;
		final StringBuilder code = new StringBuilder(m_value);
		// A value already at or over the width is left as it is, never cut. For example, "AB" at
		// width 5 becomes "AB" followed by three blanks.
		while (code.length() < prop.getWidth())
			code.append(' ');
		return code.toString();
	}

	@Override
	protected int primaryOrderValue() {
		return 1;
	}

	/** OFML takes the value as a symbol, escaped as the product database says. */
	@Override
	GDRValue toOFMLValue(OCDProperty prop) {
		return GDRString.of(addEscapes(prop.getProductDb(), m_value));
	}

	/** The ODB takes the value as it is. */
	@Override
	GDRValue toODBValue(OCDProperty prop) {
		return GDRString.of(m_value);
	}
}
