package egr.generic;

import java.util.Comparator;

/**
 * An immutable tuple of four elements.
 *
 * @param <T1>
 *            Data type of the first {@link #getFirst first} coordinate.
 * @param <T2>
 *            Data type of the {@link #getSecond second} coordinate.
 * @param <T3>
 *            Data type of the {@link #getThird third} coordinate.
 * @param <T4>
 *            Data type of the {@link #getFourth fourth} coordinate.
 */
public final class Quadruple<T1, T2, T3, T4> extends Tuple
{
	private final T1 m_first;
	private final T2 m_second;
	private final T3 m_third;
	private final T4 m_fourth;

	/**
	 * Constructs quadruple from its elements.
	 *
	 * @param first
	 *            First element of this tuple.
	 * @param second
	 *            Second element of this tuple.
	 * @param third
	 *            Third element of this tuple.
	 * @param fourth
	 *            Fourth element of the quadruple.
	 */
	public Quadruple(T1 first, T2 second, T3 third, T4 fourth)
	{
		m_first = first;
		m_second = second;
		m_third = third;
		m_fourth = fourth;
	}

	/**
	 * Retrieves a tuple coordinate. This method provides an index access to tuple elements.
	 * @param i Coordinate index.
	 * @return Element coordinate in this tuple.
	 * @throws IndexOutOfBoundsException i is less than zero, or >= arity.
	 */
	@Override
	public Object get(int i)
	{
		switch(i)
		{
		case 0: return m_first;
		case 1: return m_second;
		case 2: return m_third;
		case 3: return m_fourth;
		}

		// Any index outside 0 to 3 ends up here.
		throw new IndexOutOfBoundsException();
	}

	/**
	 * Returns tuple arity, which is four.
	 * @return Size of this tuple.
	 */
	@Override
	public int size()
	{
		return 4;
	}

	/**
	 * Returns the first coordinate of this tuple.
	 */
	public T1 getFirst()
	{
		return m_first;
	}

	/**
	 * Returns the second coordinate of this tuple.
	 */
	public T2 getSecond()
	{
		return m_second;
	}

	/**
	 * Returns the third coordinate of this tuple.
	 */
	public T3 getThird()
	{
		return m_third;
	}

	/**
	 * Returns the fourth coordinate of this tuple.
	 */
	public T4 getFourth()
	{
		return m_fourth;
	}

	/**
	 * Checks for equality with the <code>other</code> argument. Two instances are equal when the
	 * corresponding elements are equal or both null.
	 *
	 * @return Boolean value indicating whether equality exists or not.
	 */
	@Override
	public boolean equals(Object other)
	{
		if(this == other)
			return true;

		// The class is final, so instanceof keeps equality symmetric. Elements are compared with
		// equals, with null equal only to null.
		if(!(other instanceof Quadruple))
			return false;

		Quadruple that = (Quadruple)other;
		if(m_first == null ? that.m_first != null : !m_first.equals(that.m_first))
			return false;

		if(m_second == null ? that.m_second != null : !m_second.equals(that.m_second))
			return false;

		if(m_third == null ? that.m_third != null : !m_third.equals(that.m_third))
			return false;

		if(m_fourth == null ? that.m_fourth != null : !m_fourth.equals(that.m_fourth))
			return false;

		return true;
	}

	/**
	 * Returns the hash code of this tuple.
	 */
	@Override
	public int hashCode()
	{
		// With all elements null the hash is 7 * 43^4 = 23931607. Element hashes are folded in
		// order, and int overflow wraps.
		int hash = 7;

		hash = 43 * hash + (m_first != null ? m_first.hashCode() : 0);
		hash = 43 * hash + (m_second != null ? m_second.hashCode() : 0);
		hash = 43 * hash + (m_third != null ? m_third.hashCode() : 0);
		hash = 43 * hash + (m_fourth != null ? m_fourth.hashCode() : 0);

		return hash;
	}

	/**
	 * Returns a multi-leveled comparator for objects of this class.
	 * <br>
	 * The ordering is determined by comparing the first elements first; where these are equal,
	 * the second elements; then the third elements; and finally the fourth elements.
	 *
	 * @param <S>
	 *            Data type of the first element.
	 * @param <T>
	 *            Data type of the second element.
	 * @param <U>
	 *            Data type of the third element.
	 * @param <V>
	 *            Data type of the fourth element.
	 * @return Multi-leveled comparator.
	 */
	public static<S extends Comparable<? super S>, T extends Comparable<? super T>,
			U extends Comparable<? super U>, V extends Comparable<? super V>>
	Comparator<Quadruple<S, T, U, V>> comparator()
	{
		// Each call returns a new comparator instance.
		return new Comparator<Quadruple<S, T, U, V>>()
		{
			@Override
			public int compare(Quadruple<S, T, U, V> left, Quadruple<S, T, U, V> right)
			{
				// A null left element throws NullPointerException. Later elements are compared
				// only while all earlier ones are equal.
				int ret = left.getFirst().compareTo(right.getFirst());
				if(ret == 0)
					ret = left.getSecond().compareTo(right.getSecond());

				if(ret == 0)
					ret = left.getThird().compareTo(right.getThird());

				if(ret == 0)
					ret = left.getFourth().compareTo(right.getFourth());

				return ret;
			}
		};
	}
}
