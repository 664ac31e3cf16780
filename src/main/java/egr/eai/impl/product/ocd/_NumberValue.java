/*
 * Models a numeric property value held as a Decimal64. Equality, hashing and ordering compare by
 * numeric value, so representations that differ only in trailing zeros count as one value. format
 * produces a fixed-precision code for a property, and toOFMLValue wraps the number for OFML.
 */
package egr.eai.impl.product.ocd;

import egr.epr.ieee754.Decimal64;
import egr.generic.BooleanHolder;
import egr.generic.gdr.GDRNumber;
import egr.generic.gdr.GDRValue;

import java.math.RoundingMode;

/** Numeric property value. */
final class _NumberValue extends PropValue {

	private final Decimal64 m_value;

	_NumberValue(Decimal64 value) {
		assert value != null;
		m_value = value;
	}

	@Override
	public String toString() {
		return m_value.toString();
	}

	@Override
	public boolean equals(Object arg) {
		return arg instanceof PropValue && equals((PropValue) arg);
	}

	/** Equal by value, so 1.5 and 1.50 are equal. */
	@Override
	boolean equals(PropValue arg) {
		// Uses compareTo rather than equals, so scale does not matter.
		return arg instanceof _NumberValue && m_value.compareTo(((_NumberValue) arg).m_value) == 0;
	}

	@Override
	public int hashCode() {
		// Hashing the double keeps equal-by-value numbers together. For example, 1.5 and 1.50 give
		// the same double and the same hash.
		return Double.hashCode(m_value.doubleValue());
	}

	@Override
	public int compareTo(PropValue arg) {
		// Against a non-number the order comes from primaryOrderValue. Numbers rank 2, so they
		// sort before lists (3).
		if (!(arg instanceof _NumberValue))
			return primaryOrderValue() - arg.primaryOrderValue();
		return m_value.compareTo(((_NumberValue) arg).m_value);
	}

	@Override
	int _compare(PropValue arg, BooleanHolder bFlag) {
		// The flag is false when only the type ranks were compared and true when the numeric
		// values were.
		if (!(arg instanceof _NumberValue)) {
			bFlag.value = false;
			return primaryOrderValue() - arg.primaryOrderValue();
		}
		bFlag.value = true;
		return m_value.compareTo(((_NumberValue) arg).m_value);
	}

	@Override
	Type getType() {
		return Type.Number;
	}

	@Override
	Decimal64 getNumber() {
		return m_value;
	}

	/**
	 * The value with the property's decimal digits and a '.' as separator, in an untrimmed code
	 * filled with blanks to the property's width, which the variant code parser strips again.
	 */
	@Override
	String format(OCDProperty prop, CodeScheme codeScheme) {
		// Rounds half up to the property's decimal digits; a negative count is treated as 0.
		// Example: 2.345 with 2 digits gives "2.35", and 1.5 with 2 digits gives "1.50".
		final StringBuilder code = new StringBuilder(m_value.bigDecimalValue()
			.setScale(Math.max(prop.getDecDigits(), 0), RoundingMode.HALF_UP).toPlainString());
		// Without a code scheme, or with trimming on, the text is not padded. Example: "1.50" with
		// width 6 and trimming off becomes "1.50" followed by two blanks.
		if (codeScheme != null && !codeScheme.getTrim()) {
			while (code.length() < prop.getWidth())
				code.append(' ');
		}
		return code.toString();
	}

	@Override
	protected int primaryOrderValue() {
		return 2;
	}

	@Override
	GDRValue toOFMLValue(OCDProperty prop) {
		return GDRNumber.of(m_value);
	}
}
