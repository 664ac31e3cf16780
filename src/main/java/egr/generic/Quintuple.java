package egr.generic;

import java.util.Comparator;

/**
 * An immutable tuple of five elements.
 *
 * @param <T1>
 *            Data type of the first {@link #getFirst first} coordinate.
 * @param <T2>
 *            Data type of the {@link #getSecond second} coordinate.
 * @param <T3>
 *            Data type of the {@link #getThird third} coordinate.
 * @param <T4>
 *            Data type of the {@link #getFourth fourth} coordinate.
 * @param <T5>
 *            Data type of the {@link #getFifth fifth} coordinate.
 */
public final class Quintuple<T1, T2, T3, T4, T5> extends Tuple
{
	private final T1 m_first;
	private final T2 m_second;
	private final T3 m_third;
	private final T4 m_fourth;
	private final T5 m_fifth;

	/**
	 * Constructs quintuple from its elements.
	 *
	 * @param first
	 *            First element of this tuple.
	 * @param second
	 *            Second element of this tuple.
	 * @param third
	 *            Third element of this tuple.
	 * @param fourth
	 *            Fourth element of the quintuple.
	 * @param fifth
	 *            Fifth element of this tuple.
	 */
	public Quintuple(T1 first, T2 second, T3 third, T4 fourth, T5 fifth)
	{
		m_first = first;
		m_second = second;
		m_third = third;
		m_fourth = fourth;
		m_fifth = fifth;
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
		case 4: return m_fifth;
		}

		// Any index outside 0 to 4 ends up here.
		throw new IndexOutOfBoundsException();
	}

	/**
	 * Returns tuple arity, which is five.
	 * @return Size of this tuple.
	 */
	@Override
	public int size()
	{
		return 5;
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
	 * Returns the fifth coordinate of this tuple.
	 */
	public T5 getFifth()
	{
		return m_fifth;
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
		if(!(other instanceof Quintuple))
			return false;

		Quintuple that = (Quintuple)other;
		if(m_first == null ? that.m_first != null : !m_first.equals(that.m_first))
			return false;

		if(m_second == null ? that.m_second != null : !m_second.equals(that.m_second))
			return false;

		if(m_third == null ? that.m_third != null : !m_third.equals(that.m_third))
			return false;

		if(m_fourth == null ? that.m_fourth != null : !m_fourth.equals(that.m_fourth))
			return false;

		if(m_fifth == null ? that.m_fifth != null : !m_fifth.equals(that.m_fifth))
			return false;

		return true;
	}

	/**
	 * Returns the hash code of this tuple.
	 */
	@Override
	public int hashCode()
	{
		// With all elements null the hash is 7 * 43^5 = 1029059101, which still fits in an int.
		// Element hashes are folded in order, and overflow wraps.
		int hash = 7;

		hash = 43 * hash + (m_first != null ? m_first.hashCode() : 0);
		hash = 43 * hash + (m_second != null ? m_second.hashCode() : 0);
		hash = 43 * hash + (m_third != null ? m_third.hashCode() : 0);
		hash = 43 * hash + (m_fourth != null ? m_fourth.hashCode() : 0);
		hash = 43 * hash + (m_fifth != null ? m_fifth.hashCode() : 0);

		return hash;
	}
	/**
	 * Returns a multi-leveled comparator for objects of this class.
	 * <br>
	 * The ordering is determined by comparing the first elements first; where these are equal,
	 * the second elements; then the third, the fourth, and finally the fifth elements.
	 *
	 * @param <S>
	 *            Data type of the first element.
	 * @param <T>
	 *            Data type of the second element.
	 * @param <U>
	 *            Data type of the third element.
	 * @param <V>
	 *            Data type of the fourth element.
	 * @param <W>
	 *            Data type of the fifth element.
	 * @return Multi-leveled comparator.
	 */
	public static<S extends Comparable<? super S>, T extends Comparable<? super T>,
		U extends Comparable<? super U>, V extends Comparable<? super V>,
		W extends Comparable<? super W>>
	Comparator<Quintuple<S, T, U, V, W>> comparator()
	{
		// Each call returns a new comparator instance.
		return new Comparator<Quintuple<S, T, U, V, W>>()
		{
			@Override
			public int compare(Quintuple<S, T, U, V, W> left, Quintuple<S, T, U, V, W> right)
			{
				// A null left element throws NullPointerException. The fifth elements are compared
				// only when the first four are all equal.
				int ret = left.getFirst().compareTo(right.getFirst());
				if(ret == 0)
					ret = left.getSecond().compareTo(right.getSecond());

				if(ret == 0)
					ret = left.getThird().compareTo(right.getThird());

				if(ret == 0)
					ret = left.getFourth().compareTo(right.getFourth());

				if(ret == 0)
					ret = left.getFifth().compareTo(right.getFifth());

				return ret;
			}
		};
	}
}
