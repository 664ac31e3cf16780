package egr.generic;

/**
 * An immutable tuple of possibly heterogeneous objects.
 * 
 * @see #size
 * @see #create
 */
public abstract class Tuple {
	/**
	 * Instantiates a tuple with no elements.
	 */
	protected Tuple() {
	}

	/**
	 * Gets an element of this tuple.
	 * 
	 * @param index
	 *            The element to access. The valid range is 0 to one less than
	 *            the returned value from <code>size()</code>
	 * @return The specified element
	 * @throws IndexOutOfBoundsException
	 *             <code>index</code> is negative or greater than or equal to
	 *             the returned value from <code>size()</code>
	 */
	public abstract Object get(int index);

	/**
	 * Returns the number of elements in this tuple.
	 * 
	 * @return The number of elements in this tuple
	 */
	public abstract int size();

	/**
	 * Creates a 2-tuple, containing the specified two elements.
	 * 
	 * @param e1
	 *            The first element. The element can be <code>null</code>
	 * @param e2
	 *            The second element. The element can be <code>null</code>
	 * @return A 2-tuple
	 */
	public static <T1, T2> Pair<T1, T2> create(T1 e1, T2 e2) {
		// Each create overload picks the tuple class by arity and stores the elements as given,
		// nulls included.
		return new Pair<>(e1, e2);
	}

	/**
	 * Creates a 3-tuple, containing the specified three elements.
	 * 
	 * @param e1
	 *            The first element. The element can be <code>null</code>
	 * @param e2
	 *            The second element. The element can be <code>null</code>
	 * @param e3
	 *            The third element. The element can be <code>null</code>
	 * @return A 3-tuple
	 */
	public static <T1, T2, T3> Triple<T1, T2, T3> create(T1 e1, T2 e2, T3 e3) {
		return new Triple<>(e1, e2, e3);
	}

	/**
	 * Creates a 4-tuple, containing the specified four elements.
	 * 
	 * @param e1
	 *            The first element. The element can be <code>null</code>
	 * @param e2
	 *            The second element. The element can be <code>null</code>
	 * @param e3
	 *            The third element. The element can be <code>null</code>
	 * @param e4
	 *            The fourth element. The element can be <code>null</code>
	 * @return A 4-tuple
	 */
	public static <T1, T2, T3, T4> Quadruple<T1, T2, T3, T4> create(T1 e1, T2 e2, T3 e3, T4 e4) {
		return new Quadruple<>(e1, e2, e3, e4);
	}

	/**
	 * Creates a 5-tuple, containing the specified five elements.
	 * 
	 * @param e1
	 *            The first element. The element can be <code>null</code>
	 * @param e2
	 *            The second element. The element can be <code>null</code>
	 * @param e3
	 *            The third element. The element can be <code>null</code>
	 * @param e4
	 *            The fourth element. The element can be <code>null</code>
	 * @param e5
	 *            The fifth element. The element can be <code>null</code>
	 * @return A 5-tuple
	 */
	public static <T1, T2, T3, T4, T5> Quintuple<T1, T2, T3, T4, T5> create(T1 e1, T2 e2, T3 e3, T4 e4, T5 e5) {
		return new Quintuple<>(e1, e2, e3, e4, e5);
	}

	/**
	 * Creates a 6-tuple, containing the specified six elements.
	 * 
	 * @param e1
	 *            The first element. The element can be <code>null</code>
	 * @param e2
	 *            The second element. The element can be <code>null</code>
	 * @param e3
	 *            The third element. The element can be <code>null</code>
	 * @param e4
	 *            The fourth element. The element can be <code>null</code>
	 * @param e5
	 *            The fifth element. The element can be <code>null</code>
	 * @param e6
	 *            The sixth element. The element can be <code>null</code>
	 * @return A 6-tuple
	 */
	public static <T1, T2, T3, T4, T5, T6> Sextuple<T1, T2, T3, T4, T5, T6> create(T1 e1, T2 e2, T3 e3, T4 e4, T5 e5, T6 e6) {
		return new Sextuple<>(e1, e2, e3, e4, e5, e6);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Class identity is required. Tuples of different classes are never equal, even when their
		// elements match.
		if (obj.getClass() != getClass()) {
			return false;
		}
		Tuple other = (Tuple) obj;
		int size = size();
		for (int i = 0; i < size; ++i) {
			Object obj1 = get(i);
			Object obj2 = other.get(i);
			// Null elements match only null elements. Otherwise the element's own equals decides.
			if (obj1 == null ? obj2 != null : !obj1.equals(obj2)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Each step computes hc = 43 * hc + element hash, with null counting as 0. For example, a
		// pair of nulls hashes to 7 * 43 * 43 = 12943.
		int hc = 7;
		int size = size();
		for (int i = 0; i < size; ++i) {
			Object obj = get(i);
			hc = 43 * hc + (obj != null ? obj.hashCode() : 0);
		}
		return hc;
	}

	/**
	 * Returns a string representing the tuple.
	 * 
	 * @return A string in the form <code>(a, b, c)</code>
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		int size = size();
		for (int i = 0; i < size; ++i) {
			if (i != 0) {
				sb.append(", ");
			}
			Object obj = get(i);
			// String.valueOf writes "null" for null elements, so ("a", null) prints as "(a,
			// null)".
			sb.append(String.valueOf(obj));
		}
		sb.append(')');
		return sb.toString();
	}
}
