/*
 * Presents an array as a fixed-size list that reads through to it; AbstractList rejects add, set
 * and remove.
 */
package egr.ebase.db;

import java.util.AbstractList;

final class UnmodifiableArrayToListAdapter<T> extends AbstractList<T> {

	UnmodifiableArrayToListAdapter(final T[] array) {
		m_array = array;
	}

	@Override
	public T get(final int index) {
		return m_array[index];
	}

	@Override
	public int size() {
		return m_array.length;
	}

	private final T[] m_array;
}
