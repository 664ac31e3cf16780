/*
 * Walks the archive's entry names one at a time, turns each into a path and yields only those the
 * filter accepts. hasNext looks ahead and buffers the found path in m_next, so the next call to
 * next returns it without advancing again. Iteration stops once the file system is closed.
 */
package egr.generic.io.arfs;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the entries of an archive's root directory, applying a filter.
 */
class DirStreamIterator implements Iterator<Path>
{
	final ArFileSystem fileSystem;
	final boolean mustResolve;
	final ArPath dir;
	final DirectoryStream.Filter filter;
	private final Iterator<String> m_entryIterator;
	private Path m_next;

	DirStreamIterator(ArFileSystem fileSystem, boolean mustResolve, ArPath dir, DirectoryStream.Filter filter)
	{
		this.fileSystem = fileSystem;
		this.mustResolve = mustResolve;
		this.dir = dir;
		this.filter = filter;
		m_entryIterator = fileSystem.m_entries.keySet().iterator();
	}

	@Override
	public boolean hasNext()
	{
		// getNext runs only when nothing is buffered, so repeated hasNext calls never skip
		// entries.
		return m_next != null || (m_next = getNext()) != null;
	}

	@Override
	public Path next()
	{
		Path retr = m_next;
		if(retr != null) m_next = null;
		else if((retr = getNext()) == null) throw new NoSuchElementException();

		return retr;
	}

	private Path getNext()
	{
		try
		{
			// make sure file system is still open
			if(!fileSystem.isOpen()) return null;

			while(m_entryIterator.hasNext())
			{
				String name = m_entryIterator.next();
				// Entry keys start with "/", so substring(1) strips it before resolving against
				// dir; "/a.o" resolves as "a.o".
				ArPath path = (mustResolve) ? dir.resolve(name.substring(1)) : new ArPath(fileSystem, name, false);
				if(filter.accept(path)) return path;
			}
		}
		catch(IOException ex)
		{
			// fail-fast semantics required by specification
			throw new DirectoryIteratorException(ex);
		}

		return null;
	}
}
