/*
 * Presents a NavigableSet in reverse order without copying it. Each query is forwarded to its
 * mirror operation on the backing set: first and last swap, lower and higher swap, and floor and
 * ceiling swap. Mutations pass straight through, so this view and the backing set share all state.
 * Range views ask the backing set for the mirrored range and then reverse that range with
 * descendingSet.
 */
package egr.generic;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.SortedSet;

final class DescendingNavigableSet<E> implements NavigableSet<E>
{
  private final NavigableSet<E> m_ascendingSet;

  DescendingNavigableSet(NavigableSet<E> ascendingSet)
  {
    // Keeps the reference only, so changes made through either side show up in both.
    m_ascendingSet = ascendingSet;
  }

  @Override
  public Iterator<E> iterator()
  {
    return m_ascendingSet.descendingIterator();
  }

  @Override
  public int size()
  {
    return m_ascendingSet.size();
  }

  @Override
  public boolean isEmpty()
  {
    return m_ascendingSet.isEmpty();
  }

  @Override
  public boolean contains(Object o)
  {
    return m_ascendingSet.contains(o);
  }

  @Override
  public Object[] toArray()
  {
    Object[] array = m_ascendingSet.toArray();
    reverse(array, 0, array.length);
    return array;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T[] toArray(T[] a)
  {
    // The backing set may fill a itself, with null after the last element when there is room.
    // Reversing only the first size() slots leaves that trailing null in place.
    Object[] array = m_ascendingSet.toArray(a);
    reverse(array, 0, m_ascendingSet.size());
    return (T[])array;
  }

  @Override
  public boolean add(E e)
  {
    return m_ascendingSet.add(e);
  }

  @Override
  public boolean remove(Object o)
  {
    return m_ascendingSet.remove(o);
  }

  @Override
  public boolean containsAll(Collection<?> c)
  {
    return m_ascendingSet.containsAll(c);
  }

  @Override
  public boolean addAll(Collection<? extends E> c)
  {
    return m_ascendingSet.addAll(c);
  }

  @Override
  public boolean removeAll(Collection<?> c)
  {
    return m_ascendingSet.removeAll(c);
  }

  @Override
  public boolean retainAll(Collection<?> c)
  {
    return m_ascendingSet.retainAll(c);
  }

  @Override
  public void clear()
  {
    m_ascendingSet.clear();
  }

  @Override
  public Comparator<? super E> comparator()
  {
    // A null comparator, meaning natural ordering, becomes reverse natural ordering.
    return Collections.reverseOrder(m_ascendingSet.comparator());
  }

  @Override
  public SortedSet<E> subSet(E fromElement, E toElement)
  {
    // As the SortedSet contract requires, this is half-open: fromElement is included and toElement
    // is excluded.
    return subSet(fromElement, true, toElement, false);
  }

  @Override
  public SortedSet<E> headSet(E toElement)
  {
    return headSet(toElement, false);
  }

  @Override
  public SortedSet<E> tailSet(E fromElement)
  {
    return tailSet(fromElement, true);
  }

  @Override
  public E first()
  {
    return m_ascendingSet.last();
  }

  @Override
  public E last()
  {
    return m_ascendingSet.first();
  }

  @Override
  public E lower(E e)
  {
    return m_ascendingSet.higher(e);
  }

  @Override
  public E floor(E e)
  {
    return m_ascendingSet.ceiling(e);
  }

  @Override
  public E ceiling(E e)
  {
    return m_ascendingSet.floor(e);
  }

  @Override
  public E higher(E e)
  {
    return m_ascendingSet.lower(e);
  }

  @Override
  public E pollFirst()
  {
    return m_ascendingSet.pollLast();
  }

  @Override
  public E pollLast()
  {
    return m_ascendingSet.pollFirst();
  }

  @Override
  public NavigableSet<E> descendingSet()
  {
    // Reversing twice gives back the backing set itself.
    return m_ascendingSet;
  }

  @Override
  public Iterator<E> descendingIterator()
  {
    return m_ascendingSet.iterator();
  }

  @Override
  public NavigableSet<E> subSet(E fromElement, boolean fromInclusive, E toElement, boolean toInclusive)
  {
    // In descending order the from bound is the high end, so the two bounds swap. For example,
    // with integers, subSet(9, true, 3, false) asks the backing set for (3, false, 9, true) and
    // yields 9 down to 4.
    return m_ascendingSet.subSet(toElement, toInclusive, fromElement, fromInclusive).descendingSet();
  }

  @Override
  public NavigableSet<E> headSet(E toElement, boolean inclusive)
  {
    // Elements that come before toElement in descending order are the larger ones, which is the
    // backing set's tailSet.
    return m_ascendingSet.tailSet(toElement, inclusive).descendingSet();
  }

  @Override
  public NavigableSet<E> tailSet(E fromElement, boolean inclusive)
  {
    return m_ascendingSet.headSet(fromElement, inclusive).descendingSet();
  }

  private static <T> void reverse(T[] array, int begin, int end)
  {
    // Turns the exclusive end into a last index. For five elements this swaps 0 with 4 and 1 with
    // 3, and leaves the middle element in place.
    end--;
    for (int i = begin; i < end; i++, end--)
    {
      T tmp = array[i];
      array[i] = array[end];
      array[end] = tmp;
    }
  }
}
