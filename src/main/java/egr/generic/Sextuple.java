/*
 * Holds six values of independent types, fixed at construction, and exposes them through typed
 * getters and as a six-element sequence by position. equals and hashCode both work field by field
 * and allow nulls, so equal sextuples hash alike. comparator orders sextuples lexicographically.
 */
package egr.generic;

/**
 * Represents a set of six values that have possibly different types.
 */
public final class Sextuple<T1, T2, T3, T4, T5, T6> extends Tuple
{

  // Instance fields
  private final T1 m_first;
  private final T2 m_second;
  private final T3 m_third;
  private final T4 m_fourth;
  private final T5 m_fifth;
  private final T6 m_sixth;


  /**
   * Initializes a new instance of the class with the specified values.
   */
  public Sextuple (
    T1 first,
    T2 second,
    T3 third,
    T4 fourth,
    T5 fifth,
    T6 sixth)
  {
    m_first = first;
    m_second = second;
    m_third = third;
    m_fourth = fourth;
    m_fifth = fifth;
    m_sixth = sixth;
  }


  // List implementation
  @Override
  public Object get (
    int index)
  { switch (index)
    {
      // Indexes 0 to 5 map to first through sixth; any other index, including a negative one,
      // falls through to the exception below.
      case 0:
          return m_first;

      case 1:
          return m_second;

      case 2:
          return m_third;

      case 3:
          return m_fourth;

      case 4:
          return m_fifth;

      case 5:
          return m_sixth;
    }

    throw new IndexOutOfBoundsException();
  }

  @Override
  public int size ()
  {
    return 6;
  }


  // Additional operations
  /**
   * Returns the first value of the set.
   */
  public T1 getFirst ()
  {
    return m_first;
  }

  /**
   * Returns the second value of the set.
   */
  public T2 getSecond ()
  {
    return m_second;
  }

  /**
   * Returns the third value of the set.
   */
  public T3 getThird ()
  {
    return m_third;
  }

  /**
   * Returns the fourth value of the set.
   */
  public T4 getFourth ()
  {
    return m_fourth;
  }

  /**
   * Returns the fifth value of the set.
   */
  public T5 getFifth ()
  {
    return m_fifth;
  }

  /**
   * Returns the sixth value of the set.
   */
  public T6 getSixth ()
  {
    return m_sixth;
  }

  // Overrides
  @Override
  public boolean equals (
    Object obj)
  {
    if (this == obj)
      return true;
    // Any Sextuple qualifies whatever its type arguments. Each field is then compared with equals,
    // where two nulls count as equal and a null against a value as unequal.
    if (obj instanceof Sextuple == false)
      return false;

    Sextuple that = (Sextuple)obj;
    if (m_first == null ? that.m_first != null : m_first.equals(that.m_first) == false)
      return false;
    if (m_second == null ? that.m_second != null : m_second.equals(that.m_second) == false)
      return false;
    if (m_third == null ? that.m_third != null : m_third.equals(that.m_third) == false)
      return false;
    if (m_fourth == null ? that.m_fourth != null : m_fourth.equals(that.m_fourth) == false)
      return false;
    if (m_fifth == null ? that.m_fifth != null : m_fifth.equals(that.m_fifth) == false)
      return false;
    if (m_sixth == null ? that.m_sixth != null : m_sixth.equals(that.m_sixth) == false)
      return false;

    return true;
  }

  @Override
  public int hashCode ()
  {
    // Each field is folded in as 43 * hash + its hash, with null counting as 0, and the int
    // arithmetic wraps. Six null fields give 7 * 43^6 reduced to 32 bits, which is 1299868383.
    int hash = 7;
    hash = 43 * hash + (m_first != null ? m_first.hashCode() : 0);
    hash = 43 * hash + (m_second != null ? m_second.hashCode() : 0);
    hash = 43 * hash + (m_third != null ? m_third.hashCode() : 0);
    hash = 43 * hash + (m_fourth != null ? m_fourth.hashCode() : 0);
    hash = 43 * hash + (m_fifth != null ? m_fifth.hashCode() : 0);
    hash = 43 * hash + (m_sixth != null ? m_sixth.hashCode() : 0);
    return hash;
  }


  // Functions
  /**
   * Creates and returns a comparator that compares two sextuple instances by their first, second, third, fourth, fifth and sixth values.
   */
  public static <S extends Comparable<? super S>, T extends Comparable<? super T>, U extends Comparable<? super U>, V extends Comparable<? super V>, W extends Comparable<? super W>, X extends Comparable<? super X>> java.util.Comparator<Sextuple<S, T, U, V, W, X>> comparator ()
  {
    return new java.util.Comparator<Sextuple<S, T, U, V, W, X>>()
    {
      @Override
      public int compare (
        Sextuple<S, T, U, V, W, X> left,
        Sextuple<S, T, U, V, W, X> right)
      {
        // The first differing pair decides: firsts of 1 and 2 give a negative result without
        // looking further, and 0 comes back only if all six pairs compare equal. A null value in
        // left throws NullPointerException when it is reached.
        int result = left.getFirst().compareTo(right.getFirst());
        if (result == 0)
          result = left.getSecond().compareTo(right.getSecond());
        if (result == 0)
          result = left.getThird().compareTo(right.getThird());
        if (result == 0)
          result = left.getFourth().compareTo(right.getFourth());
        if (result == 0)
          result = left.getFifth().compareTo(right.getFifth());
        if (result == 0)
          result = left.getSixth().compareTo(right.getSixth());

        return result;
      }
    };
  }

}
