/*
 * Base for a table opened through a GDbDatabase: it keeps the owning database and the table name.
 * Single-key lookup and delete are wrapped into one-element arrays and passed to the subclass's
 * array methods. Closing and the open check are handed to the database, which keeps track of
 * registered tables.
 */
package egr.generic.db;

import java.util.List;

public abstract class GDbTable
{
	private final GDbDatabase m_db;
	private final String m_name;

	// Protected constructor, to be called by subclasses.
	protected GDbTable(GDbDatabase db, String name)
	{
		assert db != null;
		assert name != null;

		m_db = db;
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	/**
	 * Closing only unregisters this table from its database; any further cleanup is left to
	 * overrides.
	 */
	public void closeTable() throws GDbException
	{
		m_db.unregisterTable(this);
	}

	public abstract int getFieldId(String fieldName) throws GDbException;

	public abstract GDbStructure getStructure() throws GDbException;

	public List<GDbRecord> lookupKey(GDbKey key) throws GDbException
	{
		return lookupKeys(new GDbKey[] { key });
	}

	public abstract List<GDbRecord> lookupKeys(GDbKey[] keys) throws GDbException;

	public abstract GDbCursor getCursor() throws GDbException;

	public abstract GDbRecord readNextRecord(GDbCursor cursor) throws GDbException;

	public abstract void insertRecords(List<GDbRecord> records) throws GDbException;

	public void deleteKey(GDbKey key) throws GDbException
	{
		deleteKeys(new GDbKey[] { key });
	}

	public abstract void deleteKeys(GDbKey[] keys) throws GDbException;

	public boolean isTableOpen()
	{
		return m_db.isTableOpen(this);
	}

	protected GDbDatabase getDatabase()
	{
		return m_db;
	}
}
