/*
 * Models a list-typed property value as an unmodifiable snapshot of its elements. Equality,
 * hashing and ordering are all element-wise. Lists sort after numbers through primaryOrderValue.
 * The element methods return UNDEFINED instead of failing on a bad index. format and toOFMLValue
 * convert each element in turn with the same property.
 */
package egr.eai.impl.product.ocd;

import egr.eai.product.ocd.DataAccessException;
import egr.generic.BooleanHolder;
import egr.generic.gdr.GDRArray;
import egr.generic.gdr.GDRValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** List of property values. */
final class _ListValue extends PropValue {

	private final List<PropValue> m_values;

	/**
	 * The list is copied before being wrapped, so later changes to the caller's list do not show
	 * here.
	 */
	_ListValue(List<PropValue> values) {
		assert values != null;
		m_values = Collections.unmodifiableList(new ArrayList<>(values));
	}

	/** The elements, separated by commas. */
	@Override
	public String toString() {
		// Example: elements 1 and 2 give "1,2"; an empty list gives "".
		final StringBuilder sb = new StringBuilder();
		for (PropValue value : m_values) {
			if (sb.length() != 0)
				sb.append(',');
			sb.append(value);
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object arg) {
		// Any object that is not a PropValue is unequal. Other PropValues go to the type-aware
		// overload below.
		return arg instanceof PropValue && equals((PropValue) arg);
	}

	@Override
	boolean equals(PropValue arg) {
		// Equal only to another list value whose elements are equal in the same order. This
		// matches hashCode, which uses the element list.
		return arg instanceof _ListValue && m_values.equals(((_ListValue) arg).m_values);
	}

	@Override
	public int hashCode() {
		return m_values.hashCode();
	}

	/** Element by element; a list that is a prefix of the other sorts first. */
	@Override
	public int compareTo(PropValue arg) {
		// Against a non-list the order comes from primaryOrderValue. Lists rank 3, so against a
		// number (2) the result is 1.
		if (!(arg instanceof _ListValue))
			return primaryOrderValue() - arg.primaryOrderValue();
		final List<PropValue> other = ((_ListValue) arg).m_values;
		// Only the common prefix is compared. Example: [1,3] against [1,2,9] stops at index 1 with
		// 3 above 2, so the result is positive.
		final int n = Math.min(m_values.size(), other.size());
		for (int i = 0; i < n; ++i) {
			final int c = m_values.get(i).compareTo(other.get(i));
			if (c != 0)
				return c;
		}
		// When the prefix matches, the shorter list sorts first. Example: [1,2] against [1,2,3]
		// gives 2 - 3 = -1.
		return m_values.size() - other.size();
	}

	@Override
	int _compare(PropValue arg, BooleanHolder bFlag) {
		// The flag tells whether both sides were lists, so the caller can tell a real comparison
		// from a mere type ranking.
		bFlag.value = arg instanceof _ListValue;
		return compareTo(arg);
	}

	@Override
	Type getType() {
		return Type.List;
	}

	@Override
	boolean isEmptyList() {
		return m_values.isEmpty();
	}

	@Override
	int getListSize() {
		return m_values.size();
	}

	@Override
	PropValue getListElement(int idx) {
		// Example: in a two-element list, indexes 0 and 1 return elements, while -1 or 2 return
		// UNDEFINED.
		return (idx >= 0 && idx < m_values.size()) ? m_values.get(idx) : PropValue.UNDEFINED;
	}

	@Override
	List<PropValue> getList() {
		return m_values;
	}

	/** The codes of the elements, separated by commas. */
	@Override
	String format(OCDProperty prop, CodeScheme codeScheme) {
		final StringBuilder sb = new StringBuilder();
		for (PropValue value : m_values) {
			if (sb.length() != 0)
				sb.append(',');
			sb.append(value.format(prop, codeScheme));
		}
		return sb.toString();
	}

	@Override
	protected int primaryOrderValue() {
		return 3;
	}

	@Override
	GDRValue toOFMLValue(OCDProperty prop) throws DataAccessException {
		// Order is kept. A DataAccessException from any element aborts the whole conversion.
		final List<GDRValue> values = new ArrayList<>(m_values.size());
		for (PropValue value : m_values)
			values.add(value.toOFMLValue(prop));
		return new GDRArray(values);
	}
}
