package egr.generic;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;
import java.util.SortedSet;

/**
 * AbstractSortedSet provides a basic implementation of SortedSet.
 * 
 * When compared with another SortedSet that uses the same comparator, 
 * equality and subset status are decided by walking both sets in order 
 * in a single pass, instead of looking up each element separately as 
 * AbstractSet does.
 *
 * @param <E> The SortedSet element type.
 */
public abstract class AbstractSortedSet<E> extends AbstractSet<E> implements SortedSet<E> 
{
	protected AbstractSortedSet() 
	{
	}

	/**
	 * Compares this sorted set for equality with the specified object.
	 * When the other object is also a SortedSet:
	 * <ul>
	 * <li> sets of different sizes are not equal;
	 * <li> if both sets use the same comparator, they are equal when corresponding
	 * elements compare as equal;
	 * <li> a ClassCastException or NullPointerException during that comparison
	 * makes the sets unequal.
	 * </ul> 
	 * Else, this method behaves the same manner as {@link AbstractSet#equals(Object)}.
	 * 
	 * @param   o the object to be compared with this sorted set for equality.
     * @return  true if the specified object is equal to this sorted set.
	 * @see     AbstractSet#equals(Object)
	 * @see		SortedSet
	 */
    @Override
    public boolean equals(Object o) 
    {
    	if (this == o) return true;
    	if (o instanceof SortedSet<?> s) 
		{
			if (size() != s.size()) 
			{
				return false;
			}
			var c = comparator();
			// Two null comparators both mean natural ordering. Different comparators fall through
			// to the lookup-based AbstractSet check.
			if (Objects.equals(c, s.comparator()))
			{
				try 
				{
					var itr1 = iterator();
					var itr2 = s.iterator();
					while (itr1.hasNext()) 
					{
						// itr2 cannot run out first because the sizes were checked equal above.
						if (compare(c, itr1.next(), itr2.next()) != 0) 
						{
							return false;
						}
					}
					return true;
				} 
				catch (ClassCastException | NullPointerException e) 
				{
					return false;
				}
			}
    	}
		return super.equals(o);
    }

    /**
     * Returns hash code value for this sorted set. 
     * Behaves the same manner as {@link AbstractSet#hashCode()}
     * @return the hash code value for this sorted set
	 * @see     AbstractSet#hashCode()
     */
    @Override
    public int hashCode() 
    {
    	// Kept identical to AbstractSet so a sorted set and an equal unsorted set give the same
    	// hash.
    	return super.hashCode();
    }
    
    /**
     * Returns true if this sorted set contains all the elements in the specified collection.
     * <p><b>Note</b> the in-order walk is only used when the specified collection is a
     * {@link SortedSet} with the same comparator; otherwise
     * {@link AbstractSet#containsAll(Collection)} is used.
     * @param  c collection to be checked for containment in this sorted set
     * @return true if this sorted set contains all the elements in the specified collection
     * @see    Collection#containsAll(Collection)
     */
    @Override
    public boolean containsAll(Collection<?> c) 
    {
    	if (this == c) return true;
    	if (c instanceof SortedSet<?> s) 
    	{
        	var comparator = comparator();
        	if (Objects.equals(comparator, s.comparator())) 
        	{
        		// Under one ordering, a set with fewer elements cannot hold every distinct element
        		// of a larger one.
        		if (size() < s.size()) return false;
        		// One iterator is shared by every lookup, since both sets run in the same order.
        		// Each search resumes where the previous one stopped, so the whole check is a
        		// single pass.
        		var i = iterator();
        		// allMatch stops at the first miss. That miss is the only lookup that consumes an
        		// element past its target, so no later lookup needs it.
        		return s.stream().allMatch(e -> contains(comparator, i, e));
        	}
    	}
    	return super.containsAll(c);
    }

    /**
     * Returns true if the remaining elements of the given iterator contain the specified element.
     * This method advances the iterator until the current element is at or has passed
     * where a match is expected.
     * 
     * @param c the comparator of this sorted set, or null for natural ordering.
     * @param i an iterator over the elements of this sorted set, in order.
     * @param o an object to be checked for containment in this sorted set
     * @return true if an element comparing equal to the specified object was found
     * @see    SortedSet#containsAll(Collection)
     */
    protected boolean contains(Comparator<? super E> c, @SuppressWarnings("unchecked") Iterator<E> i, Object o) 
    {
    	while (i.hasNext()) 
    	{
    		var comp = compare(c, i.next(), o);
    		if (comp == 0) return true;
    		// A positive result means this set has already passed o in its order, so o cannot
    		// appear further on.
    		if (comp > 0) break;
    	}
    	return false;
    }

    /**
     * Compares two elements with a comparator.
     * If a comparator is not given, {@link Comparable#compareTo(Object)} is assumed.
     * @param <E> element type
     * @param c a given comparator
     * @param e1 a comparator must accept this element
     * @param e2 a comparator must accept this element
     * @return a negative integer, zero, or a positive integer if this object is
     * less than, equal to, or greater than the specified object.
     * 
     */
    private static <E> int compare(Comparator<? super E> c, E e1, Object e2) 
    {
    	if (c == null) 
    	{
    		// With natural ordering, e1 must be Comparable or this throws ClassCastException.
    		return ((Comparable<Object>)e1).compareTo(e2);
    	}
		return c.compare(e1, (E)e2);
	}
}
