/*
 * Routes incoming RPC requests to registered programs, looked up by UUID or by name depending on
 * the selector, and falls back to other handlers in the order they were added. Programs live in a
 * ProgTable holding an entry array filled from index zero plus two open hash indexes of short slot
 * numbers, one keyed by name and one by id. dispatch reports programNotAvailable to the transport
 * only after the local table and every fallback handler have declined.
 */
package egr.generic.rpc;

import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.Util;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncodingException;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RequestHandler {

	public CustomProgram addProgram (String name, UUID id) {
		CustomProgram program = new CustomProgram(name, id);
		// Returns null instead of the new program when its name or its id is already registered,
		// so the existing entry is never replaced.
		return m_table.add(program) ? program : null;
	}

	public Program getProgram (String name) {
		ProgEntry entry = m_table.get(name);
		return entry != null ? entry.program : null;
	}

	public Collection<Program> getPrograms () {
		return m_table.getPrograms();
	}

	public boolean addEndpoint (Endpoint endpoint) {
		// All-or-nothing: if any program of the endpoint clashes with a registered one or with
		// another in the same batch, none is added and false is returned.
		return m_table.addAll(endpoint.getPrograms());
	}

	public void addFallbackHandler (RequestHandler fallbackHandler) {
		if (fallbackHandler == null)
			throw new NullArgumentException("fallbackHandler");
		m_fallbackRequestHandlers.add(fallbackHandler);
	}

	void dispatch (Transport transport, GDRDecoder decoder, boolean idSupplied, RPCSelector selector)
			throws GDREncodingException, GDRDecodingException {
		if (!tryDispatch(transport, decoder, idSupplied, selector))
			transport.programNotAvailable(decoder, idSupplied);
	}

	private boolean tryDispatch (Transport transport, GDRDecoder decoder, boolean idSupplied, RPCSelector selector)
			throws GDREncodingException, GDRDecodingException {
		final ProgTable table = m_table;
		ProgEntry entry =
			selector.isBinarySelector() ? table.get(selector.getProgramId()) : table.get(selector.getProgramName());
		if (entry != null) {
			entry.program.dispatch(transport, decoder, idSupplied, selector);
			return true;
		}
		// Fallbacks are tried in insertion order, each checking its own table and then its own
		// fallbacks; the first that accepts ends the search. The copy-on-write list lets dispatch
		// iterate while handlers are being added.
		for (RequestHandler rhand : m_fallbackRequestHandlers)
			if (rhand.tryDispatch(transport, decoder, idSupplied, selector))
				return true;
		return false;
	}

	private final ProgTable m_table = new ProgTable();

	private final List<RequestHandler> m_fallbackRequestHandlers = new CopyOnWriteArrayList<>();

	private static final class ProgEntry {

		ProgEntry (Program program) {
			this.program = program;
			m_name = program.getName();
			m_id = program.getId();
			// Combines name and id, e.g. a name hash of 1 and an id hash of 2 give (145 + 1) * 29
			// + 2 = 4236.
			int hash = (145 + m_name.hashCode());
			hash = hash * 29 + m_id.hashCode();
			m_hash = hash;
		}

		@Override
		public int hashCode () {
			return m_hash;
		}

		@Override
		public boolean equals (Object o) {
			if (o instanceof ProgEntry) {
				ProgEntry entry = (ProgEntry)o;
				// The cached hashes are compared first as a cheap reject before the string and
				// UUID comparisons.
				return m_hash == entry.m_hash && m_id.equals(entry.m_id) && m_name.equals(entry.m_name);
			}
			return false;
		}

		String name () {
			return m_name;
		}

		UUID id () {
			return m_id;
		}

		boolean nameEquals (String name) {
			return m_name.equals(name);
		}

		boolean idEquals (UUID id) {
			return m_id.equals(id);
		}

		final Program program;

		final String m_name;

		final UUID m_id;

		final int m_hash;
	}

	private static final class ProgTable {

		ProgTable () {
			final int size = 8;
			ProgEntry[] entries = new ProgEntry[size];
			int hashTableSize = Util.gHashTableSize(size);
			short[] byName = new short[hashTableSize];
			short[] byId = new short[hashTableSize];
			// -1 marks an empty slot in both indexes; any other value is a position in m_entries.
			Arrays.fill(byName, (short)-1);
			Arrays.fill(byId, (short)-1);
			m_entries = entries;
			m_byName = byName;
			m_byId = byId;
		}

		boolean add (Program program) {
			return add(new ProgEntry(program));
		}

		boolean add (ProgEntry entry) {
			ProgEntry[] entries = m_entries;
			short[] byName = m_byName;
			short[] byId = m_byId;
			String name = entry.m_name;
			UUID id = entry.m_id;
			int byNameIndex = Util.gHashLookup(byName, name, entries, ProgEntry::nameEquals);
			int byIdIndex = Util.gHashLookup(byId, id, entries, ProgEntry::idEquals);
			// A clash on either key alone rejects the entry, so names and ids each stay unique.
			if (byNameIndex >= 0 || byIdIndex >= 0)
				return false;
			int size = m_size;
			// When the entry array is full it doubles and both indexes are rebuilt from it, which
			// moves slots, so the free slots from the earlier lookups are stale and are looked up
			// again.
			if (size == entries.length) {
				entries = Arrays.copyOf(entries, size << 1);
				m_entries = entries;
				byName = Util.gMakeHashIndex(entries, ProgEntry::name, ProgEntry::nameEquals);
				m_byName = byName;
				byId = Util.gMakeHashIndex(entries, ProgEntry::id, ProgEntry::idEquals);
				m_byId = byId;
				byNameIndex = Util.gHashLookup(byName, name, entries, ProgEntry::nameEquals);
				byIdIndex = Util.gHashLookup(byId, id, entries, ProgEntry::idEquals);
				assert byNameIndex < 0 && byIdIndex < 0;
			}
			entries[size] = entry;
			// a failed lookup returns the complement of the free hash slot
			byName[~byNameIndex] = (short)size;
			byId[~byIdIndex] = (short)size;
			m_size = size + 1;
			return true;
		}

		boolean addAll (Collection<Program> programs) {
			ProgEntry[] inserts = new ProgEntry[programs.size()];
			int count = 0;
			ProgEntry[] entries = m_entries;
			short[] byName = m_byName;
			short[] byId = m_byId;
			for (Program program : programs) {
				ProgEntry entry = new ProgEntry(program);
				int byNameIndex = Util.gHashLookup(byName, entry.m_name, entries, ProgEntry::nameEquals);
				int byIdIndex = Util.gHashLookup(byId, entry.m_id, entries, ProgEntry::idEquals);
				// Checks against earlier programs of the same batch, which are not in the indexes
				// yet.
				for (int i = 0; i < count; i++)
					if (inserts[i].nameEquals(entry.m_name) || inserts[i].idEquals(entry.m_id))
						return false;
				if (byNameIndex < 0 && byIdIndex < 0)
					inserts[count++] = entry;
				else
					return false;
			}
			// Inserting only after every program has passed both checks keeps a failed call from
			// adding part of the batch.
			for (ProgEntry entry : inserts)
				if (!add(entry))
					throw new AssertionError("failed to add program entry");
			return true;
		}

		ProgEntry get (String name) {
			short[] byName = m_byName;
			ProgEntry[] entries = m_entries;
			int byNameIndex = Util.gHashLookup(byName, name, entries, ProgEntry::nameEquals);
			return byNameIndex >= 0 ? entries[byName[byNameIndex]] : null;
		}

		ProgEntry get (UUID id) {
			short[] byId = m_byId;
			ProgEntry[] entries = m_entries;
			int byIdIndex = Util.gHashLookup(byId, id, entries, ProgEntry::idEquals);
			return byIdIndex >= 0 ? entries[byId[byIdIndex]] : null;
		}

		Collection<Program> getPrograms () {
			Program[] programs = new Program[m_size];
			int index = 0;
			// Entries are filled from index zero without gaps, so the first null ends the used
			// part.
			for (ProgEntry entry : m_entries)
				if (entry != null)
					programs[index++] = entry.program;
				else
					break;
			assert index == programs.length;
			return Immutable.wrap(programs);
		}

		private ProgEntry[] m_entries;

		private int m_size;

		private short[] m_byName;

		private short[] m_byId;
	}
}
