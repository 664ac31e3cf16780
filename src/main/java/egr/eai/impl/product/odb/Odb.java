/*
 * Gives access to one package's ODB database. open() must run before any read, and
 * evictedFromCache() closes the database again, after which reads fail with an ODBException. Both
 * reads go through lookup, which finds the records whose first column equals the name: by index
 * when the table has one, and by a full scan otherwise. read3DBlock turns every match into a block
 * entry, while readFunction takes the second column of the first match. The database handle is the
 * shared state, and open, eviction and lookup all synchronize on this object.
 */
package egr.eai.impl.product.odb;

import egr.eai.dsr.IPackage;
import egr.eai.fw.IApplication;
import egr.eai.product.odb.ODBException;
import egr.ebase.db.Database;
import egr.ebase.db.EBaseException;
import egr.ebase.db.ErrorCode;
import egr.ebase.db.Key;
import egr.ebase.db.Record;
import egr.ebase.db.Table;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The ODB of one package: the EBase file {@code odb/odb.ebase} in the package's product data,
 * with the table {@code odb3d} of the 3D block entries (the block name in the first column) and
 * the table {@code funcs} of the user functions (name and body).
 */
final class Odb
{
	private final IPackage m_pkg;
	/**
	 * Null before open() and after eviction, and lookup rejects reads in that state.
	 */
	private Database m_db;

	Odb(IApplication app, IPackage pkg)
	{
		assert app != null && pkg != null;
		m_pkg = pkg;
	}

	IPackage getPackage()
	{
		return m_pkg;
	}

	/**
	 * Opens the database file, in the package's encoding or ISO-8859-1 where it gives none.
	 */
	synchronized void open() throws ODBException
	{
		final Path file = m_pkg.getProductDataPath().resolve("odb").resolve("odb.ebase");
		final Charset encoding = m_pkg.getEncoding();
		try
		{
			m_db = Database.open(file, encoding != null ? encoding : StandardCharsets.ISO_8859_1, 0);
		}
		catch (final EBaseException e)
		{
			throw new ODBException(e, "can't open ODB file %s", file);
		}
	}

	/**
	 * Closes the database once the manager's cache has dropped it.
	 */
	synchronized void evictedFromCache()
	{
		if (m_db != null)
		{
			m_db.close();
			m_db = null;
		}
	}

	/**
	 * Reads the entries of a 3D block, in the order of the table.
	 */
	Odb3DBlock read3DBlock(String block) throws ODBException
	{
		final List<Record> records = lookup("odb3d", block);
		// An empty result is reported as a missing block rather than returned as an empty block.
		if (records.isEmpty())
			throw new ODBException("ODB block %s::%s not found", m_pkg.getPackageId(), block);
		final Odb3DBlock result = new Odb3DBlock();
		for (final Record record : records)
			result.addEntry(new Odb3DEntry(record));
		return result;
	}

	/**
	 * Reads the body of a user function.
	 */
	String readFunction(String name) throws ODBException
	{
		final List<Record> records = lookup("funcs", name);
		if (records.isEmpty())
			throw new ODBException("function %s not found in ODB %s", name, m_pkg.getPackageId());
		// Field 1 holds the function body. When a name has several records, only the first is
		// used.
		return records.get(0).getField(1).getStringValue();
	}

	/**
	 * The records of the table whose first column holds the name, by the table's index or, for a
	 * table without one, by reading the whole table.
	 */
	private synchronized List<Record> lookup(String tableName, String name) throws ODBException
	{
		if (m_db == null)
			throw new ODBException("ODB %s is closed", m_pkg.getPackageId());
		try
		{
			final Table table = m_db.getTable(tableName, 0);
			try
			{
				return table.lookupKey(new Key(0, name), 0);
			}
			catch (final EBaseException e)
			{
				// Only a missing index leads to the full scan. Any other error is rethrown here
				// and wrapped by the outer catch.
				if (e.getErrorCode() != ErrorCode.ErrNoIndex)
					throw e;
			}
			// Reads every record, from index 0 up to the count in the table description, and keeps
			// those whose first field equals the name exactly, with case counting.
			final List<Record> all = table.lookupRecords(0, table.getDescription().getNumberOfRecords(), 0);
			final ArrayList<Record> result = new ArrayList<>();
			for (final Record record : all)
				if (name.equals(record.getField(0).getStringValue()))
					result.add(record);
			return result;
		}
		catch (final EBaseException e)
		{
			throw new ODBException(e, "can't read table %s of ODB %s", tableName, m_pkg.getPackageId());
		}
	}
}
