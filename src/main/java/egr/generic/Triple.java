package egr.generic;

import java.util.Comparator;

/**
 * An immutable 3-tuple of possibly heterogeneous objects.
 * 
 * @see Tuple
 */
public final class Triple<T1, T2, T3> extends Tuple {
	/**
	 * The references are final, but immutability extends only as far as the elements themselves.
	 */
	private final T1 m_first;
	private final T2 m_second;
	private final T3 m_third;

	/**
	 * Instantiates a triple object containing the specified elements.
	 * 
	 * @param first
	 *            An object. The reference type <code>T1</code> can exclude
	 *            <code>null</code>
	 * @param second
	 *            An object. The reference type <code>T2</code> can exclude
	 *            <code>null</code>
	 * @param third
	 *            An object. The reference type <code>T3</code> can exclude
	 *            <code>null</code>
	 */
	public Triple(T1 first, T2 second, T3 third) {
		m_first = first;
		m_second = second;
		m_third = third;
	}

	/**
	 * Indexes 0 to 2 map to the three elements. Any other index throws.
	 */
	@Override
	public Object get(int index) {
		switch (index) {
			case 0:
				return m_first;
			case 1:
				return m_second;
			case 2:
				return m_third;
		}
		throw new IndexOutOfBoundsException();
	}

	@Override
	public int size() {
		return 3;
	}

	/**
	 * Returns the element that was passed to the first parameter of this
	 * triple's constructor.
	 * 
	 * @return The first element of this triple
	 */
	public T1 getFirst() {
		return m_first;
	}

	/**
	 * Returns the element that was passed to the second parameter of this
	 * triple's constructor.
	 * 
	 * @return The second element of this triple
	 */
	public T2 getSecond() {
		return m_second;
	}

	/**
	 * Returns the element that was passed to the third parameter of this
	 * triple's constructor.
	 * 
	 * @return The third element of this triple
	 */
	public T3 getThird() {
		return m_third;
	}

	/**
	 * Triple is final, so the instanceof test accepts exactly Triples. A null element equals only
	 * a null element.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Triple)) {
			return false;
		}
		Triple<?, ?, ?> other = (Triple<?, ?, ?>) obj;
		if (m_first == null ? other.m_first != null : !m_first.equals(other.m_first)) {
			return false;
		}
		if (m_second == null ? other.m_second != null : !m_second.equals(other.m_second)) {
			return false;
		}
		if (m_third == null ? other.m_third != null : !m_third.equals(other.m_third)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// This uses the same seed and multiplier as Tuple.hashCode, so a Triple hashes the same
		// either way.
		int hash = 7;
		hash = 43 * hash + (m_first != null ? m_first.hashCode() : 0);
		hash = 43 * hash + (m_second != null ? m_second.hashCode() : 0);
		hash = 43 * hash + (m_third != null ? m_third.hashCode() : 0);
		return hash;
	}

	/**
	 * Returns a comparator that sorts triples by their first element, then by
	 * second element, then by third element.
	 * 
	 * @return A comparator
	 */
	public static <S extends Comparable<? super S>, T extends Comparable<? super T>, U extends Comparable<? super U>> Comparator<Triple<S, T, U>> comparator() {
		// Later elements are compared only on ties. A null triple, or a null element of obj1 that
		// gets compared, throws NullPointerException.
		return new Comparator<Triple<S, T, U>>() {
			@Override
			public int compare(Triple<S, T, U> obj1, Triple<S, T, U> obj2) {
				int x = obj1.getFirst().compareTo(obj2.getFirst());
				if (x == 0) {
					x = obj1.getSecond().compareTo(obj2.getSecond());
				}
				if (x == 0) {
					x = obj1.getThird().compareTo(obj2.getThird());
				}
				return x;
			}
		};
	}
}
