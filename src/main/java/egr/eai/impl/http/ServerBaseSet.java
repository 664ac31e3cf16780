/*
 * Keeps a sorted set of ServerBase values and picks the one a request URI falls under. Readers
 * take the volatile array without locking. add0 builds a new array under the lock and publishes it
 * in one write, so readers only ever see a complete sorted array. Adding a base also adds its
 * alternative-port form when there is one.
 */
package egr.eai.impl.http;

import egr.eai.exceptions.ArgumentException;
import egr.eai.server.ServerBase;

import java.net.URI;

final class ServerBaseSet
{
	private volatile ServerBase[] m_serverBases;

	ServerBaseSet()
	{
		m_serverBases = new ServerBase[0];
	}
	
	boolean contains(final ServerBase serverBase)
	{
		return (lookup(m_serverBases, serverBase) >= 0);
	}

	void add(final ServerBase serverBase)
	{
		if (serverBase.getPath().isEmpty())
			throw new IllegalArgumentException("server base path must not be empty");
		
		// This check is lock-free; add0 repeats the lookup under the lock, so concurrent adds
		// insert a base only once.
		if (!contains(serverBase))
			add0(serverBase);
	}
	
	/**
	 * Starts at the position of the request's own base and scans forward while candidates differ
	 * only in path and compare at or below the request path. The last candidate whose path starts
	 * the request path wins. Returns null if no candidate fits or the URI cannot form a base.
	 */
	ServerBase forURI(final URI requestURI)
	{
		ServerBase serverBase;
		ServerBase best;
		
		try
		{
			best = null;
			serverBase = ServerBase.forURI(requestURI);
			final ServerBase[] serverBases = m_serverBases;
			int i = lookup(serverBases, serverBase);
			
			// A miss yields ~insertion point; flipping it recovers that index.
			if (i < 0)
				i ^= -1;
			
			final int len = serverBases.length;
			final String reqpath = requestURI.getPath();
			
			while (i < len)
			{
				final ServerBase candidate = serverBases[i];
				
				if (candidate.equalsExceptForPath(serverBase) && candidate.comparePath(reqpath) <= 0)
				{
					if (reqpath.startsWith(candidate.getPath()))
						best = candidate;
				}
				else
				{
					break;
				}
				
				++i;
			}
		}
		catch (final ArgumentException e)
		{
			best = null;
		}
		
		return best;
	}

	private synchronized void add0(final ServerBase serverBase)
	{
		// Never changed in place: insert copies the array.
		ServerBase[] serverBases = m_serverBases;
		
		int i = lookup(serverBases, serverBase);
		
		if (i < 0)
		{
			serverBases = insert(serverBases, ~i, serverBase);
			final ServerBase altStriped = serverBase.withAlternativePort();
			
			if (altStriped != null)
			{
				i = lookup(serverBases, altStriped);
				assert i < 0;
				serverBases = insert(serverBases, ~i, altStriped);
			}
			
			m_serverBases = serverBases;
		}
	}
	
	/**
	 * A miss returns ~insertion point, which is negative even for position 0.
	 */
	private static int lookup(final ServerBase[] serverBases, final ServerBase target)
	{
		int i = 0;
		int j = serverBases.length;
		int k;
		int cmp;
		
		while (i != j)
		{
			k = (i + j) >> 1;
			cmp = serverBases[k].compareTo(target);
			
			if (cmp == 0)
				return k;
			
			if (cmp < 0)
				i = k+1;
			else
				j = k;
		}
		
		return ~i;
	}
	
	private static ServerBase[] insert(final ServerBase[] serverBases, final int idx, final ServerBase newItem)
	{
		int i;
		final int oldlen = serverBases.length;
		final ServerBase[] newServerBases = new ServerBase[oldlen + 1];
		
		for (i=0; i<idx; ++i)
			newServerBases[i] = serverBases[i];
		
		newServerBases[i] = newItem;
		
		for (; i<oldlen; ++i)
			newServerBases[i+1] = serverBases[i];
		
		return newServerBases;
	}
}
