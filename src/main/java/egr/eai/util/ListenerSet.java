package egr.eai.util;

import egr.eai.fw.ILogger;
import egr.generic.NullArgumentException;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Consumer;

//-------------------------------- PUBLIC SECTION ---------------------------------------------------

/**
 * A mostly lock-free, thread-safe Set implementation of an object supporting the "listener pattern",
 * where multiple listeners may be registered for the invocation of an observable event.
 * Listeners are stored in insertion order. The implementation is optimized for the typical scenario
 * where an event is observed much more frequently than changes occur to its set of respective listeners.
 *
 * <p><b>Note:</b> {@link #add(Object)} does not accept null elements.</p>
 */
public final class ListenerSet<E> implements Set<E>
	{
	//-------------------------------- nested type section ----------------------------------------------

	//-------------------------------- constants section ------------------------------------------------

	//-------------------------------- class variables section --------------------------------------------

	private static final Object[] EMPTY = new Object[0];

	//-------------------------------- constructors section -----------------------------------------------

	//-------------------------------- public methods section ---------------------------------------------

	@Override
	public int size()
		{
		// Reads the current array without locking; the result may be stale once a concurrent add
		// or remove publishes a new array.
		return m_listeners.length;
		} // size

	@Override
	public boolean isEmpty()
		{
		return m_listeners.length == 0;
		} // isEmpty

	@Override
	public boolean contains(Object o)
		{
		return contains(m_listeners, o);
		} // contains

	@Override
	public Iterator<E> iterator()
		{
		// Iterates a snapshot, so later changes are not seen and never cause
		// ConcurrentModificationException.
		return new Iter<>(m_listeners);
		} // iterator

	@Override
	public Object[] toArray()
		{
		// Cloned so callers cannot alter the published array.
		return m_listeners.clone();
		} // toArray

	@Override
	@SuppressWarnings("unchecked") // safe as the cast as the array has been allocated with the component type of a
	public <T> T[] toArray(T[] a)
		{
		// The field is read once, so length and contents come from one snapshot. If a has spare
		// room, the slot after the last element is set to null, as the Set contract requires.
		final Object[] listeners = m_listeners;
		final int size = listeners.length;

		if (a.length < size)
			{
			a = (T[])Array.newInstance(a.getClass().getComponentType(), size);
			}

		for (int i = 0; i < size; ++i)
			{
			a[i] = (T)listeners[i];
			}

		if (a.length > size)
			{
			a[size] = null;
			}

		return a;
		} // toArray

	@Override
	public synchronized boolean add(E e)
		{
		// Copy-on-write: synchronized serializes writers, and a published array is never modified.
		// Readers see only complete arrays through the volatile field. Membership is by identity
		// (==), not equals.
		if (e == null) throw new NullArgumentException("e");

		Object[] listeners = m_listeners;
		final int oldSize = listeners.length;
		Object[] copy = new Object[oldSize + 1];

		for (int i = 0; i < oldSize; ++i)
			{
			Object o = listeners[i];
			// Already present: the partial copy is discarded and nothing changes.
			if (o == e) return false;
			copy[i] = o;
			}

		copy[oldSize] = e;
		m_listeners = copy;
		return true;
		} // add

	@Override
	public synchronized boolean remove(Object o)
		{
		// Identity match; since add rejects duplicates, at most one entry is removed. remove(null)
		// returns false.
		Object[] listeners = m_listeners;
		final int size = listeners.length;

		for (int i = 0; i < size; ++i)
			{
			if (listeners[i] == o)
				{
				Object[] tmp = new Object[size - 1];
				System.arraycopy(listeners, 0, tmp, 0, i);
				System.arraycopy(listeners, i + 1, tmp, i, size - (i + 1));
				m_listeners = tmp;
				return true;
				}
			}

		return false;
		} // remove

	@Override
	public boolean containsAll(Collection<?> c)
		{
		Object[] listeners = m_listeners;

		for (Object o : c)
			{
			if (!contains(listeners, o)) return false;
			}

		return true;
		} // containsAll

	@Override
	public synchronized boolean addAll(Collection<? extends E> c)
		{
		// Elements of c are compared by identity with existing listeners and with those already
		// taken from c, so repeats in c are added once.
		final int sz = c.size();
		if (sz == 0) return false;

		Object[] listeners = m_listeners;
		final int oldSize = listeners.length;
		int size = oldSize;

		Object[] copy = Arrays.copyOf(listeners, size + sz);

	outer:
		for (Object o : c)
			{
			for (int i = 0; i < size; ++i)
				{
				if (copy[i] == o)	continue outer;
				}
			copy[size++] = o;
			}

		if (size == oldSize) return false;
		// copy was sized for every element of c; trim it when some were skipped.
		if (size < copy.length)
			{
			copy = Arrays.copyOf(copy, size);
			}

		m_listeners = copy;
		return true;
		} // addAll

	@Override
	public synchronized boolean retainAll(Collection<?> c)
		{
		Object[] listeners = m_listeners;
		final int size = listeners.length;

		// Has any been found?
		boolean found[] = new boolean[size];

		// Find all entries which may be retained
		final int retained = findAll(listeners, c, found);
		if (retained == size) return false;

		// Construct the new array with the desired entries
		Object[] relisteners;

		if (retained == 0)
			{
			// All entries to be removed so use a pre-allocated empty array
			relisteners = EMPTY;
			}
		else
			{
			relisteners = new Object[retained];
			int pos = 0;
			for (int i = 0; i < size; ++i)
				{
				if (found[i])
					{
					relisteners[pos++] = listeners[i];
					}
				}
			assert pos == relisteners.length;
			}

		// Set the reduced listener array
		m_listeners = relisteners;
		return true;
		} // retainAll

	@Override
	public synchronized boolean removeAll(Collection<?> c)
		{
		Object[] listeners = m_listeners;
		final int size = listeners.length;

		// Has any been found?
		boolean found[] = new boolean[size];

		// Find how many entries are to be removed
		final int retained = findAll(listeners, c, found);
		// Here retained counts the listeners found in c, which are the ones to drop; zero means no
		// change.
		if (retained == 0) return false;

		// Construct the new array with the desired entries
		Object[] relisteners;

		if (retained == size)
			{
			// All entries to be removed so use a pre-allocated empty array
			relisteners = EMPTY;
			}
		else
			{
			relisteners = new Object[size - retained];
			int pos = 0;
			for (int i = 0; i < size; ++i)
				{
				if (!found[i])
					{
					relisteners[pos++] = listeners[i];
					}
				}
			assert pos == relisteners.length;
			}

		// Set the reduced listener array
		m_listeners = relisteners;
		return true;
		} // removeAll

	@Override
	public void clear()
		{
		// Replaced without locking. The shared EMPTY array can be reused because a zero-length
		// array has no slots to modify.
		m_listeners = EMPTY;
		} // clear

	@SuppressWarnings("unchecked") // the component type for this class is Object; the phrase Object[] only means any non-array object type
	public void invoke(final ILogger log, Consumer<E> consumer)
		{
		// Iterates the array current at entry, so listeners added or removed during notification
		// don't affect this run. Errors other than AssertionError propagate and end the loop.
		for (Object o : m_listeners)
			{
			try	{ consumer.accept((E)o); }
			// catch exceptions so as to ensure notification of all listeners
			catch (RuntimeException | AssertionError e)
				{
				log.debug(e);
				}
			}
		} // invoke

	//-------------------------------- package methods section --------------------------------------------

	//-------------------------------- protected methods section ------------------------------------------

	//-------------------------------- private methods section ------------------------------------------

	private static boolean contains(Object[] listeners, Object o)
		{
		for (Object e : listeners)
			{
			if (e == o)
				{
				return true;
				}
			}

		return false;
		} // contains

	private static int findAll(Object[] listeners, Collection<?> c, boolean found[])
		{
		// For each element of c, marks the first unmarked identical listener, so a listener is
		// counted at most once however often it occurs in c.
		final int size = listeners.length;
		int retained = 0;

		assert found.length == size;

	outer:
		for (Object e : c)
			{
			for (int i = 0; i < size; ++i)
				{
				// Only search for the first non-found object
				if (listeners[i] == e && !found[i])
					{
					found[i] = true;
					++retained;
					continue outer;
					}
				}
			}

		return retained;
		} // findAll

	//-------------------------------- private classes, records section -----------------------------------

	private static final class Iter<T> implements Iterator<T>
		{
		/**
		 * The snapshot array is never modified, so iteration needs no locking.
		 */
		private final Object[] m_listeners;
		private int m_next;

		Iter(Object[] listeners)
			{
			m_listeners = listeners;
			m_next = 0;
			} // Iter

		@Override
		public boolean hasNext()
			{
			return m_next < m_listeners.length;
			} // hasNext

		@SuppressWarnings("unchecked") // the component type for this class is Object; the phrase Object[] only means any non-array object type
		@Override
		public T next()
			{
			// Running past the end turns the bounds exception into NoSuchElementException, as
			// Iterator requires.
			try
				{
				final Object o = m_listeners[m_next];
				++m_next;
				return (T)o;
				}
			catch (ArrayIndexOutOfBoundsException e)
				{
				throw new NoSuchElementException();
				}
			} // next

		@Override
		public void remove()
			{
			throw new UnsupportedOperationException();
			} // remove

		} // Iter

	//-------------------------------- properties section ---------------------------------------------------

	//-------------------------------- class variables section -------------------------------------------------

	//-------------------------------- class initializer section -----------------------------------------------

	//-------------------------------- instance variables section ---------------------------------------------

	private volatile Object[] m_listeners;

	//-------------------------------------------------------------------------

	{
	// Initialize the listeners
	m_listeners = EMPTY;
	}

	} // ListenerSet
