/*
 * Represents an undefined property value that carries a reason. The predicate methods expose the
 * reason, while equality, hashing and ordering ignore it. It has rank 0 among value kinds, so it
 * orders before any kind with a higher rank. In a code it is written as the unselect character
 * repeated to the property's width, and in OFML it becomes null.
 */
package egr.eai.impl.product.ocd;

import egr.generic.BooleanHolder;
import egr.generic.gdr.GDRNull;
import egr.generic.gdr.GDRValue;

import java.util.Arrays;

/** Undefined property value; the reason tells the kinds of undefined apart. */
final class _UndefinedValue extends PropValue {

	private final UndefReason m_reason;

	_UndefinedValue(UndefReason reason) {
		assert reason != null;
		m_reason = reason;
	}

	@Override
	public String toString() {
		return "%UNDEF";
	}

	/** All undefined values are equal, whatever their reason. */
	@Override
	public boolean equals(Object arg) {
		return arg instanceof _UndefinedValue;
	}

	@Override
	boolean equals(PropValue arg) {
		return arg instanceof _UndefinedValue;
	}

	@Override
	public int hashCode() {
		// A constant hash matches equals, which treats every undefined value as equal whatever its
		// reason.
		return 0;
	}

	@Override
	public int compareTo(PropValue arg) {
		// Against another undefined value this is 0. Against a string (rank 1) it is 0 - 1 = -1.
		return primaryOrderValue() - arg.primaryOrderValue();
	}

	/** Reached only with a defined argument, which an undefined value can't be compared with. */
	@Override
	int _compare(PropValue arg, BooleanHolder bFlag) {
		bFlag.value = false;
		return -1;
	}

	@Override
	boolean isNotSpecified() {
		// Both not-specified reasons count as the same case here.
		return m_reason == UndefReason.NotSpecified_C || m_reason == UndefReason.NotSpecified_NL;
	}

	@Override
	boolean isNotRestricted() {
		return m_reason == UndefReason.NotRestricted;
	}

	@Override
	boolean isInvalid() {
		return m_reason == UndefReason.Invalid;
	}

	@Override
	boolean isOrdinaryUndefined() {
		return m_reason == UndefReason.Default;
	}

	@Override
	Type getType() {
		return Type.Undefined;
	}

	/**
	 * In a code the property's width in the code scheme's unselect character, as the variant code
	 * parser reads it back; without a code scheme the empty string.
	 */
	@Override
	String format(OCDProperty prop, CodeScheme codeScheme) {
		if (codeScheme == null)
			return "";
		// For a width of 3 the result is three unselect characters, and a width of 0 gives the
		// empty string.
		char[] code = new char[prop.getWidth()];
		Arrays.fill(code, codeScheme.getUnselectChar());
		return new String(code);
	}

	@Override
	protected int primaryOrderValue() {
		return 0;
	}

	@Override
	GDRValue toOFMLValue(OCDProperty prop) {
		return GDRNull.INSTANCE;
	}
}
