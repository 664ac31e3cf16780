package egr.generic;

import java.util.Iterator;

/**
 * Decorates an iterator to prevent the contents of the underlying container
 * object from being modified. This class allows iteration but forbids removal.
 */
public final class UnmodifiableIterator<T> implements Iterator<T> {
	private final Iterator<T> m_iter;

	/**
	 * Instantiates an unmodifiable iterator. The iterator acts like the
	 * specified iterator, but the contents of the underlying container object
	 * cannot be changed through this iterator.
	 * 
	 * @param iter
	 *            The iterator functionality to use
	 */
	public UnmodifiableIterator(Iterator<T> iter) {
		if (iter == null) {
			throw new NullArgumentException("iter");
		}
		m_iter = iter;
	}

	@Override
	public boolean hasNext() {
		// Iteration is delegated unchanged. Only removal through this wrapper is blocked.
		return m_iter.hasNext();
	}

	@Override
	public T next() {
		return m_iter.next();
	}

	/**
	 * Throws an exception. This override intentionally throws an exception.
	 * 
	 * @throws UnsupportedOperationException
	 *             Intentionally thrown by this method implementation
	 */
	@Override
	public void remove() {
		// Always throws, whether or not next has been called, so the wrapped iterator's remove is
		// never reached.
		throw new UnsupportedOperationException();
	}
}
