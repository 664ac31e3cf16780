/*
 * Keeps a set of distinct objects, compared by identity, as a last-in-first-out queue. Each
 * element lives in two structures at once: a chained hash table for lookup, and a circular doubly
 * linked list whose head is the most recently offered element. offer puts a new element at the
 * head, or moves an element that is already present to the head. poll and peek work from the head.
 * A modification counter shared with QueueIterator makes iteration fail fast after any mutation
 * that does not go through the iterator.
 */
package egr.generic;

import java.util.AbstractQueue;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class DependencyStack<T> extends AbstractQueue<T>
{
	/**
	 * The length stays a power of two so that slot can mask the hash instead of dividing. It
	 * starts at 16 and expand doubles it.
	 */
	private Entry<T>[] m_table = newTable(16);
	private int m_size;
	/**
	 * Most recently offered entry. Because the list is circular, head.prev is the oldest entry. It
	 * is null exactly when the queue is empty.
	 */
	private Entry<T> m_head;
	/**
	 * Every mutating call increments this, including an offer of an element already present and a
	 * remove that finds nothing.
	 */
	private int m_modCnt;

	@Override
	public int size()
	{
		return m_size;
	}

	@Override
	public boolean contains(Object elem)
	{
		Entry<T>[] table = m_table;
		// Only the same reference matches, so two equal but distinct objects count as separate
		// elements.
		for (Entry<T> cur = table[slot(table, hash(elem))]; cur != null; cur = cur.hlink)
		{
			if (cur.elem == elem)
				return true;
		}
		return false;
	}

	@Override
	public Iterator<T> iterator()
	{
		return new QueueIterator();
	}

	@Override
	public boolean add(T elem) throws NullPointerException
	{
		return offer(elem);
	}

	@Override
	public boolean remove(Object elem)
	{
		m_modCnt++;
		Entry<T>[] table = m_table;
		int slot = slot(table, hash(elem));
		Entry<T> cur = table[slot];
		if (cur != null)
		{
			if (cur.elem == elem)
			{
				// The match is first in its chain, so the slot itself is pointed past it.
				table[slot] = cur.hlink;
				return unlinkEntry(cur);
			}

			Entry<T> prev = cur;
			while ((cur = cur.hlink) != null)
			{
				if (cur.elem == elem)
				{
					prev.hlink = cur.hlink;
					return unlinkEntry(cur);
				}
				prev = cur;
			}
		}
		return false;
	}

	@Override
	public void clear()
	{
		m_modCnt++;
		m_table = newTable(16);
		m_size = 0;
		m_head = null;
	}

	@Override
	public boolean offer(T elem) throws NullPointerException
	{
		m_modCnt++;
		if (elem == null)
			throw new NullPointerException();
		Entry<T>[] table = m_table;
		int hash = hash(elem);
		int slot = slot(table, hash);
		for (Entry<T> cur = table[slot]; cur != null; cur = cur.hlink)
		{
			if (cur.elem == elem)
			{
				// Re-offering promotes the element to the head without changing size, and returns
				// false.
				moveToHead(cur);
				return false;
			}
		}
		// The table grows when the load reaches one entry per slot. For example, the 17th element
		// in a 16-slot table doubles it to 32, and the slot is recomputed from the same hash.
		if (m_size == table.length)
			slot = slot(m_table = table = expand(), hash);
		insertEntry(table, slot, new Entry<>(elem, hash));
		return true;
	}

	@Override
	public T poll()
	{
		m_modCnt++;
		Entry<T> cur = m_head;
		if (cur == null)
			return null;
		// If the head is the only entry, its next is itself, so the queue becomes empty.
		if ((m_head = cur.next) == cur)
			m_head = null;
		return removeEntry(cur);
	}

	@Override
	public T peek()
	{
		Entry<T> head = m_head;
		return head != null ? head.elem : null;
	}

	// Requires: m_table != null, entry != null;
	// Modifies: all left.
	private T removeEntry(Entry<T> entry)
	{
		Entry<T>[] table = m_table;
		int slot = slot(table, entry.hash);
		Entry<T> cur = table[slot];
		if (cur == entry)
			table[slot] = entry.hlink;
		else
		{
			// This walk relies on the entry being in this chain; if it were absent, cur would
			// become null.
			for (;;)
			{
				Entry<T> next = cur.hlink;
				if (next == entry)
					break;
				cur = next;
			}
			cur.hlink = entry.hlink;
		}
		unlinkEntry(entry);
		return entry.elem;
	}

	// Requires: table != null, hash == hash(entry.elem),
	//           hash & (table.length - 1) == slot, entry.elem !in table;
	// Modifies: all right.
	private void insertEntry(Entry<T>[] table, int slot, Entry<T> entry)
	{
		// The entry goes at the front of its hash chain and becomes the list head. Splicing it in
		// before the old head places it just after the oldest entry in circular order.
		entry.hlink = table[slot];
		table[slot] = entry;
		Entry<T> head = m_head;
		if (head == null)
			entry.prev = entry.next = entry;
		else
		{
			(entry.prev = head.prev).next = entry;
			entry.next = head;
			head.prev = entry;
		}
		m_head = entry;
		m_size++;
	}

	// Requires: entry != null, entry !in table;
	// Modifies: m_head, all left, entry.prev, entry.next.
	boolean unlinkEntry(Entry<T> entry)
	{
		// Advance the head when the head entry itself is removed.
		if (entry == m_head)
			m_head = entry.next != entry ? entry.next : null;
		// Splices the entry out of the circular list. With a single entry, both neighbours are the
		// entry itself.
		entry.next.prev = entry.prev;
		entry.prev.next = entry.next;
		entry.prev = entry.next = null;
		m_size--;
		return true;
	}

	// Requires: entry != null;
	// Modifies: all left.
	void moveToHead(Entry<T> entry)
	{
		Entry<T> head = m_head;
		// Unlinks the entry from its position and re-splices it just before the old head, the same
		// way insertEntry does.
		if (head != entry)
		{
			entry.next.prev = entry.prev;
			entry.prev.next = entry.next;
			(entry.prev = head.prev).next = entry;
			entry.next = head;
			head.prev = entry;
			m_head = entry;
		}
	}

	// Requires: m_table != null, m_size == m_table.length;
	// Modifies: m_table, all left.
	// Effects: Rehashes the table.
	@SuppressWarnings("unchecked")
	private Entry<T>[] expand()
	{
		// Because m_size equals the old length, this doubles the table and keeps a power-of-two
		// length.
		Entry<T>[] table = newTable(m_size << 1);
		@SuppressWarnings("null")
		Entry<T> head = m_head;
		Entry<T> cur = head;
		// Walks the circular list once from the head, pushing each entry onto its new chain. The
		// list order does not change.
		do
		{
			int slot = slot(table, cur.hash);
			cur.hlink = table[slot];
			table[slot] = cur;
		}
		while ((cur = cur.next) != head);
		return m_table = table;
	}

	private static int hash(Object o)
	{
		return System.identityHashCode(o);
	}

	private int slot(Entry<T>[] table, int hash)
	{
		// For example, hash 0x2A with length 16 gives slot 10.
		return hash & (table.length - 1);
	}

	@SuppressWarnings("unchecked")
	private Entry<T>[] newTable(int size)
	{
		assert Algorithm.gIsPowerOf2(size);
		return Util.gNewReferenceArrayInstance(Entry.class, size);
	}

	private static final class Entry<T>
	{
		final T elem;
		final int hash;
		Entry<T> hlink;
		Entry<T> prev;
		Entry<T> next;

		Entry(T elem, int hash)
		{
			this.elem = elem;
			this.hash = hash;
		}
	}

	private final class QueueIterator implements Iterator<T>
	{
		/**
		 * Starts at the head and follows next until the walk wraps back around to the head.
		 */
		private Entry<T> m_next = m_head;
		private Entry<T> m_lastReturned;
		private int m_iterModCnt = m_modCnt;

		@Override
		public boolean hasNext()
		{
			if (m_iterModCnt != m_modCnt)
				throw new ConcurrentModificationException();
			return m_next != null;
		}

		@Override
		public T next()
		{
			if (m_iterModCnt != m_modCnt)
				throw new ConcurrentModificationException();
			Entry<T> next = m_next;
			if (next == null)
				throw new NoSuchElementException();
			// The field m_head is re-read on each step, so iteration still ends correctly after
			// remove() has advanced the head.
			if ((m_next = next.next) == m_head)
				m_next = null;
			m_lastReturned = next;
			return next.elem;
		}

		@Override
		public void remove()
		{
			if (m_iterModCnt != m_modCnt)
				throw new ConcurrentModificationException();
			Entry<T> lastReturned = m_lastReturned;
			if (lastReturned == null)
				throw new IllegalStateException();
			// Moves the iterator's own count forward with the shared one, so this removal does not
			// trip later checks.
			m_iterModCnt = ++m_modCnt;
			removeEntry(lastReturned);
			m_lastReturned = null;
		}
	}
}
