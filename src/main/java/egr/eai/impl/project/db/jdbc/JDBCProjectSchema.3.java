package egr.eai.impl.project.db.jdbc;
import egr.eai.impl.project.db.AddressData;
import egr.eai.impl.project.db.ContactData;
import egr.eai.impl.project.db.FilterTerm;
import egr.eai.impl.project.db.FilterTermSet;
import egr.eai.impl.project.db.PRDBDataException;
import egr.eai.impl.project.db.ProjectData;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.impl.project.db.SearchTerm;
import egr.eai.impl.project.db.SearchTermSet;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.ContactType;
import egr.eai.project.store.ProjectDatabaseException;
import egr.generic.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * JDBC implementation of ProjectSchema over the project_store tables. Every SQLException is
 * rethrown through m_projDb.newPRDBException, and unparsable column values are rethrown as
 * PRDBDataException.
 */
final class JDBCProjectSchema extends Schema implements ProjectSchema
{
	@Override
	public Collection<AddressData> lookupSetOfAddresses(int addrSetId,
		Set<AddressType> addrTypes) throws ProjectDatabaseException
	{
		StmtBuilder stmtBuilder = newStmtBuilder();
		// The column order here must match the ++i reads below. Adding a column means adding it in
		// both places.
		stmtBuilder.append(
			"SELECT a.id, a.proj_dbid, a.addr_type, a.addr_number, a.addr_id,"
			+ " a.title,"
			+ "       a.name1, a.name2, a.name3, a.name4, a.street, a.street2,"
			+ "       a.country_code, a.postal_code, a.location, a.district, a.region_code,"
			+ "       a.po_box, a.tax_code, a.tax_code_eu, a.tax_code_usa, a.comm_addrs,"
			+ "       a.contact_set_id "
			+ " FROM project_store.addr_set AS xs "
			+ " JOIN project_store.address  AS a "
			+ " ON (xs.addr_id = a.id) "
			+ " WHERE xs.id = ?");
		stmtBuilder.addArg(addrSetId);
		
		// The address-type condition is appended after the WHERE clause and before the terminator,
		// and any arguments it adds follow addrSetId.
		appendAddrTypeSelection(stmtBuilder, addrTypes);
		stmtBuilder.append(";");
		
		try(PreparedStatement ps = stmtBuilder.prepare(m_conn))
		{
			ResultSet rs = ps.executeQuery();
			
			List<AddressData> addrDataList = new ArrayList<>();
			
			while(rs.next())
			{
				AddressData addrData = new AddressData();
				// Parsing of type codes, address IDs and communication addresses signals bad
				// stored data with IllegalArgumentException. It is reported as a data error rather
				// than an SQL failure.
				try
				{
					int i = 0;
					addrData.id                 = rs.getInt(++i);
					addrData.proj_dbid          = rs.getInt(++i);
					addrData.addr_type          = AddressType.fromDBValue(rs.getShort(++i));
					addrData.addr_number        = getOptionalString(rs, ++i);
					addrData.addr_id            = addressIdFromString(rs.getString(++i));
					addrData.title              = getOptionalString(rs, ++i);
					addrData.name1              = getOptionalString(rs, ++i);
					addrData.name2              = getOptionalString(rs, ++i);
					addrData.name3              = getOptionalString(rs, ++i);
					addrData.name4              = getOptionalString(rs, ++i);
					addrData.street             = getOptionalString(rs, ++i);
					addrData.street2            = getOptionalString(rs, ++i);
					addrData.country_code       = getOptionalString(rs, ++i);
					addrData.postal_code        = getOptionalString(rs, ++i);
					addrData.location           = getOptionalString(rs, ++i);
					addrData.district           = getOptionalString(rs, ++i);
					addrData.region_code        = getOptionalString(rs, ++i);
					addrData.po_box             = getOptionalString(rs, ++i);
					addrData.tax_code           = getOptionalString(rs, ++i);
					addrData.tax_code_eu        = getOptionalString(rs, ++i);
					addrData.tax_code_usa       = getOptionalString(rs, ++i);
					addrData.comm_addrs         = parseCommunicationAddresses(rs, ++i);
					// Reading as Integer keeps a NULL contact set as null instead of 0.
					addrData.contact_set_id     = rs.getObject(++i, Integer.class);
				}
				catch(IllegalArgumentException x)
				{
					throw new PRDBDataException("invalid address data: " + x.getMessage());
				}
				
				addrDataList.add(addrData);
			}
			
			return addrDataList;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to lookup address data");
		}
	}
	
	@Override
	public int insertContact(ContactData contactData)
		throws ProjectDatabaseException
	{
		final String sql =
			"INSERT INTO project_store.contact "
			+ " (proj_dbid, contact_type, contact_number, title, first_name, last_name, "
			+ "  comm_addrs) "
			+ " VALUES (?, ?, ?, ?, ?, ?, ?);";
		// Names the column whose generated value getGeneratedKey reads back as the new contact ID.
		String[] keyColumns = {"id"};
		
		try(PreparedStatement ps = m_conn.prepareStatement(sql, keyColumns))
		{
			int i = 0;
			ps.setInt(++i, contactData.proj_dbid);
			ps.setShort(++i, contactData.contact_type.getDBValue());
			// Empty strings are stored as NULL, and getOptionalString handles NULL on the way
			// back.
			ps.setString(++i, emptyToNull(contactData.contact_number));
			ps.setString(++i, emptyToNull(contactData.title));
			ps.setString(++i, emptyToNull(contactData.first_name));
			ps.setString(++i, emptyToNull(contactData.last_name));
			ps.setString(++i, formatArray(contactData.comm_addrs, (addr) -> addr.toString()));
			
			if(ps.executeUpdate() != 1)
				throw new AssertionError();
			
			int contact_id = getGeneratedKey(Integer.class, ps);
			// The generated ID is also written into the passed object, so the caller's instance
			// becomes the stored contact.
			contactData.id = contact_id;
			return contact_id;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to insert new contact data");
		}
	}
	
	@Override
	public Collection<ContactData> lookupContacts(int projDbId)
		throws ProjectDatabaseException
	{
		final String sql =
			"SELECT id, contact_type, contact_number, title, first_name, last_name, comm_addrs "
			+ " FROM project_store.contact "
			+ " WHERE proj_dbid = ?;";
		
		try(PreparedStatement ps = m_conn.prepareStatement(sql))
		{
			ps.setInt(1, projDbId);
			ResultSet rs = ps.executeQuery();
			
			List<ContactData> contactDataList = new ArrayList<>();
			while(rs.next())
			{
				ContactData contactData = new ContactData();
				try
				{
					int i = 0;
					contactData.id              = rs.getInt(++i);
					// proj_dbid is not selected, since every row matches the queried ID.
					contactData.proj_dbid       = projDbId;
					contactData.contact_type    = ContactType.fromDBValue(rs.getShort(++i));
					contactData.contact_number  = getOptionalString(rs, ++i);
					contactData.title           = getOptionalString(rs, ++i);
					contactData.first_name      = getOptionalString(rs, ++i);
					contactData.last_name       = getOptionalString(rs, ++i);
					contactData.comm_addrs      = parseCommunicationAddresses(rs, ++i);
				}
				catch(IllegalArgumentException x)
				{
					throw new PRDBDataException("invalid contact data: " + x.getMessage());
				}
				
				contactDataList.add(contactData);
			}
			return contactDataList;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to lookup contact data");
		}
	}
	
	@Override
	public Integer insertContactSet(int proj_dbid, Map<Integer, ContactType> contacts)
		throws ProjectDatabaseException
	{
		int size = contacts.size();
		// An empty map inserts nothing and yields null, matching what lookupContactSet returns for
		// an empty set.
		if(size == 0)
			return null; // empty contact set
		
		// sort contacts for consistent hashing
		Integer[] contactIdArray = contacts.keySet().toArray(new Integer[size]);
		Arrays.sort(contactIdArray);
		
		// compute hash
		int contact_id_hash = 0;
		for(int c_id : contactIdArray)
			contact_id_hash = contact_id_hash * 31 + c_id;
		
		final String hashInsertSql =
			"INSERT INTO project_store.contact_set_id "
			+ " (proj_dbid, contact_id_hash) "
			+ " VALUES (?, ?);";
		String[] keyColumns = {"id"};
		final int setId;
		// The hash row is inserted first, because its generated ID is the set ID that every member
		// row references.
		try(PreparedStatement ps = m_conn.prepareStatement(hashInsertSql, keyColumns))
		{
			int i = 0;
			ps.setInt(++i, proj_dbid);
			ps.setInt(++i, contact_id_hash);
			
			if(ps.executeUpdate() != 1)
				throw new AssertionError();
			
			setId = getGeneratedKey(Integer.class, ps);
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to insert contact set ID");
		}
		
		final String contactSetSql =
			"INSERT INTO project_store.contact_set "
			+ " (id, contact_id, contact_type) "
			+ " VALUES (?, ?, ?);";
		
		try(PreparedStatement ps = m_conn.prepareStatement(contactSetSql))
		{
			for(Entry<Integer, ContactType> contactEntry : contacts.entrySet())
			{
				int contact_id = contactEntry.getKey();
				ContactType contact_type = contactEntry.getValue();
				
				int j = 0;
				ps.setInt(++j, setId);
				ps.setInt(++j, contact_id);
				ps.setShort(++j, contact_type.getDBValue());
				ps.addBatch();
			}
			
			executeInsertBatch(ps, size);
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to insert contact set");
		}
		
		return setId;
	}
	
	@Override
	public Integer lookupContactSet(int proj_dbid, Set<Integer> contacts)
		throws ProjectDatabaseException
	{
		int size = contacts.size();
		if(size == 0)
			return null; // empty contact set
		
		// sort contacts for consistent hashing
		Integer[] contactIdArray = contacts.toArray(new Integer[size]);
		Arrays.sort(contactIdArray);
		
		// compute hash
		int contact_id_hash = 0;
		for(int c_id : contactIdArray)
			contact_id_hash = contact_id_hash * 31 + c_id;
		
		final String sql =
			"SELECT s.id, s.contact_id "
			+ " FROM project_store.contact_set_id AS i "
			+ " JOIN project_store.contact_set    AS s ON (i.id = s.id) "
			+ " WHERE i.proj_dbid = ? AND i.contact_id_hash = ? "
			+ " ORDER BY s.id, s.contact_id;";
		
		try(PreparedStatement ps = m_conn.prepareStatement(sql))
		{
			{
				int i = 0;
				ps.setInt(++i, proj_dbid);
				ps.setInt(++i, contact_id_hash);
			}
			
			ResultSet rs = ps.executeQuery();
			
			Integer lastContactSetId = null;
			int matchingContactCount = -1;
			
			while(rs.next())
			{
				int i = 0;
				int contactSetId = rs.getInt(++i);
				int contactId = rs.getInt(++i);
				
				// Rows arrive ordered by set ID and then contact ID, so each candidate set is
				// compared member by member against the sorted array. The count is -1 for a
				// rejected set, and otherwise the number of leading members that matched so far.
				if((lastContactSetId == null) || (lastContactSetId.intValue() != contactSetId))
				{
					// A new set ID starts here, so a fully matched previous set is final.
					// lastContactSetId still holds that set's ID.
					if(matchingContactCount == size)
						break; // matching contact set found
					
					// start of new contact set
					lastContactSetId = contactSetId;
					matchingContactCount = 0;
				}
				
				// check whether contactId matches (the next contact id of the set-to-find)
				if(matchingContactCount >= 0 && matchingContactCount < size)
				{
					if(contactIdArray[matchingContactCount] == contactId)
						++matchingContactCount;
					else
						// contact IDs don't match, reject whole set
						matchingContactCount = -1;
				}
			}
			
			// This covers a match on the last set in the result, where no later row triggers the
			// break.
			return (matchingContactCount == size) ? lastContactSetId : null;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to lookup contact set");
		}
	}
	
	@Override
	public Map<Integer, Collection<ContactData>> lookupAddressSetContacts(int addrSetId,
		Set<AddressType> addrTypes) throws ProjectDatabaseException
	{
		StmtBuilder stmtBuilder = newStmtBuilder();
		stmtBuilder.append(
			"SELECT cs.id, c.id, c.proj_dbid, c.contact_type, c.contact_number, c.title,\n"
			+ "       c.first_name, c.last_name, c.comm_addrs\n"
			+ "  FROM (SELECT DISTINCT a.contact_set_id AS contact_set_id\n"
			+ "          FROM project_store.addr_set    AS xs\n"
			+ "          JOIN project_store.address     AS a  ON (xs.addr_id = a.id)\n"
			+ "          WHERE xs.id = ?"
		);
		stmtBuilder.addArg(addrSetId);
		
		appendAddrTypeSelection(stmtBuilder, addrTypes);
		stmtBuilder.append(
			") AS a\n"
			+ "  JOIN project_store.contact_set AS cs ON (a.contact_set_id = cs.id)\n"
			+ "  JOIN project_store.contact     AS c  ON (cs.contact_id = c.id)\n"
			+ "  ORDER BY cs.id;"
		);
		
		try(PreparedStatement ps = stmtBuilder.prepare(m_conn))
		{
			ResultSet rs = ps.executeQuery();
			
			Map<Integer, Collection<ContactData>> result = new HashMap<>();
			
			Integer prevContactSetId = null;
			Collection<ContactData> contacts = null;
			
			while(rs.next())
			{
				int colIdx = 0;
				int contactSetId = rs.getInt(++colIdx);
				
				// ORDER BY cs.id keeps each set's rows together, so a list is created only when
				// the set ID changes. Unordered rows would create a second list for the same ID,
				// and put would discard the first.
				if(prevContactSetId == null || prevContactSetId.intValue() != contactSetId)
				{
					prevContactSetId = contactSetId;
					contacts = new ArrayList<>();
					result.put(prevContactSetId, contacts);
				}
				else
					assert contacts != null;
				
				ContactData contactData = new ContactData();
				try
				{
					contactData.id                = rs.getInt(++colIdx);
					contactData.proj_dbid         = rs.getInt(++colIdx);
					contactData.contact_type      = ContactType.fromDBValue(rs.getShort(++colIdx));
					contactData.contact_number    = getOptionalString(rs, ++colIdx);
					contactData.title             = getOptionalString(rs, ++colIdx);
					contactData.first_name        = getOptionalString(rs, ++colIdx);
					contactData.last_name         = getOptionalString(rs, ++colIdx);
					contactData.comm_addrs        = parseCommunicationAddresses(rs, ++colIdx);
				}
				catch(IllegalArgumentException x)
				{
					throw new PRDBDataException("invalid contact data: " + x.getMessage());
				}
				
				assert contacts != null;
				contacts.add(contactData);
			}
			
			return result;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to lookup contacts of address set");
		}
	}
	
	@Override
	public UUID acquireProjectLock(int projDbId, String lockUser, Duration expirationTime,
		UUID oldLockId, boolean force)
		throws ProjectDatabaseException
	{
		UUID newId = UUID.randomUUID();
		
		StmtBuilder stmtBuilder = newStmtBuilder();
		stmtBuilder.append(
				"UPDATE project_store.project\n"
				+ "   SET lock_id       = ?,\n"
				+ "       lock_user     = ?,\n"
				+ "       lock_time     = CURRENT_TIMESTAMP,\n"
				+ "       lock_exp_time = CURRENT_TIMESTAMP + CAST(? AS INTERVAL SECOND)\n")
			.addArg(newId).addArg(lockUser).addArg(expirationTime);
		stmtBuilder.append(" WHERE dbid = ?").addArg(projDbId);
		
		if(!force)
		{
			// require old lock or no lock set
			stmtBuilder.append(" AND (");
			// This is true when lock_exp_time is NULL (never locked or released) or already past.
			// An expired lock can therefore be taken over by anyone.
			stmtBuilder.append("lock_exp_time > CURRENT_TIMESTAMP IS NOT TRUE");
			// With a nil old lock ID, only a free or expired lock is acquired. Otherwise the
			// caller's own still-valid lock can also be replaced by a new ID.
			if(!Util.gIsNilUUID(oldLockId))
				stmtBuilder.append(" OR lock_id = ? IS TRUE").addArg(oldLockId);
			
			stmtBuilder.append(")");
		}
		stmtBuilder.append(";");
		
		try(PreparedStatement ps = stmtBuilder.prepare(m_conn))
		{
			// The nil UUID means no row changed, either because the project is missing or because
			// another holder has a valid lock. Callers must use the returned ID for refresh and
			// release, since each call creates a fresh one.
			return (ps.executeUpdate() == 1) ? newId : Util.NIL_UUID;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to acquire project lock");
		}
	}
	
	@Override
	public boolean refreshProjectLock(int projDbId, UUID lockId, Duration expirationTime)
		throws ProjectDatabaseException
	{
		StmtBuilder stmtBuilder = newStmtBuilder();
		stmtBuilder.append(
			"UPDATE project_store.project "
			+ "  SET lock_exp_time = CURRENT_TIMESTAMP + CAST(? AS INTERVAL SECOND)"
			+ " WHERE dbid = ? AND lock_id = ? AND lock_exp_time > CURRENT_TIMESTAMP;");
		stmtBuilder.addArg(expirationTime).addArg(projDbId).addArg(lockId);
		
		try(PreparedStatement ps = stmtBuilder.prepare(m_conn))
		{
			return (ps.executeUpdate() == 1);
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to check project lock");
		}
	}
	
	@Override
	public boolean releaseProjectLock(int projDbId, UUID lockId)
		throws ProjectDatabaseException
	{
		final String sql =
			"UPDATE project_store.project "
			+ "  SET lock_id       = NULL,"
			+ "       lock_user     = NULL,"
			+ "       lock_time     = NULL,"
			+ "       lock_exp_time = NULL"
			+ " WHERE dbid = ? AND lock_id = ?;";
		
		try(PreparedStatement ps = m_conn.prepareStatement(sql))
		{
			ps.setInt(1, projDbId);
			ps.setObject(2, lockId);
			return (ps.executeUpdate() == 1);
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to release project lock");
		}
	}
	
	@Override
	public boolean isProjectLocked(short ddomId, UUID projId, Optional<String> projGroup)
		throws ProjectDatabaseException
	{
		StmtBuilder stmtBuilder = newStmtBuilder();
		// Without a group, the project matches in any group.
		stmtBuilder.append("SELECT TRUE FROM project_store.project WHERE ddom_id = ? AND proj_id = ?");
		stmtBuilder.addArg(ddomId).addArg(projId);
		if(projGroup.isPresent())
			stmtBuilder.append(" AND proj_group = ?").addArg(projGroup.get());
		stmtBuilder.append(" AND lock_exp_time > CURRENT_TIMESTAMP;");
		
		try(PreparedStatement ps = stmtBuilder.prepare(m_conn))
		{
			ResultSet rs = ps.executeQuery();
			if(!rs.next())
				return false; // project not found or not locked
			
			// More than one matching project is treated as an error, not as locked.
			expectNoMoreRows(rs);
			return true;
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to check lock status");
		}
	}
	
	@Override
	public void updateFilterIndex(ProjectData projData, FilterTermSet filterTerms)
		throws ProjectDatabaseException
	{
		// Both index tables are cleared before inserting, so the call replaces the project's
		// filter terms rather than adding to them. An empty term set leaves both tables empty for
		// this project.
		deleteFromIndex("filter_index_txt", projData.dbid);
		deleteFromIndex("filter_index_num", projData.dbid);
		
		try
		{
			Iterator<FilterTerm> stringTermIter = filterTerms.stringTermIterator();
			// Checking before the do/while means no statement is prepared and no empty batch is
			// executed when there are no terms.
			if(stringTermIter.hasNext())
			{
				final String sql =
					"INSERT INTO project_store.filter_index_txt "
					+ " (ddom_id, attr_type, addr_type, contact_type, field_value, "
					+ "  field_value_lc, proj_dbid) "
					+ " VALUES (?, ?, ?, ?, ?, ?, ?);";
				
				try(PreparedStatement ps = m_conn.prepareStatement(sql))
				{
					int size = 0;
					do
					{
						FilterTerm term = stringTermIter.next();
						
						AddressType addrType = term.getAddressType();
						ContactType contactType = term.getContactType();
						String fieldValue = term.getStringValue();
						
						int i = 0;
						ps.setShort(++i, projData.ddom_id);
						ps.setShort(++i, term.getAttribute().getDBValue());
						// A typed SQL NULL is sent for terms without an address or contact type.
						ps.setObject(++i, (addrType != null) ? addrType.getDBValue() : null, Types.SMALLINT);
						ps.setObject(++i, (contactType != null) ? contactType.getDBValue() : null, Types.SMALLINT);
						ps.setString(++i, fieldValue);
						// The case-normalized copy is stored beside the raw value.
						ps.setString(++i, normalizeCase(fieldValue));
						ps.setInt(++i, projData.dbid);
						ps.addBatch();
						
						++size;
					} while(stringTermIter.hasNext());
					
					executeInsertBatch(ps, size);
				}
			}
			
			Iterator<FilterTerm> intTermIter = filterTerms.numericTermIterator();
			if(intTermIter.hasNext())
			{
				final String sql =
					"INSERT INTO project_store.filter_index_num "
					+ " (ddom_id, attr_type, field_value, proj_dbid) "
					+ " VALUES (?, ?, ?, ?);";
				
				try(PreparedStatement ps = m_conn.prepareStatement(sql))
				{
					int size = 0;
					do
					{
						FilterTerm term = intTermIter.next();
						
						// Numeric terms carry no address or contact type, and filter_index_num has
						// no columns for them.
						assert term.getAddressType() == null;
						assert term.getContactType() == null;
						
						int i = 0;
						ps.setShort(++i, projData.ddom_id);
						ps.setShort(++i, term.getAttribute().getDBValue());
						ps.setLong(++i, term.getNumericValue());
						ps.setInt(++i, projData.dbid);
						ps.addBatch();
						
						++size;
					} while(intTermIter.hasNext());
					
					executeInsertBatch(ps, size);
				}
			}
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to insert new filter terms");
		}
	}
	
	@Override
	public void updateSearchIndex(ProjectData projData, SearchTermSet terms)
		throws ProjectDatabaseException
	{
		// The delete comes before the empty check, so an empty term set still removes the old
		// search entries.
		deleteFromIndex("search_index", projData.dbid);
		
		if(terms.isEmpty())
			return;
		
		final String sql = 
			"INSERT INTO project_store.search_index "
			+ " (ddom_id, term, addr_type, proj_dbid) "
			+ " VALUES (?, ?, ?, ?);";
		
		try(PreparedStatement stmt = m_conn.prepareStatement(sql))
		{
			for(SearchTerm term : terms)
			{
				AddressType addrType = term.getAddressType();
				
				int i = 0;
				stmt.setShort(++i, projData.ddom_id);
				stmt.setString(++i, term.getIndexValue());
				stmt.setObject(++i, (addrType != null) ? addrType.getDBValue() : null, Types.SMALLINT);
				stmt.setInt(++i, projData.dbid);
				stmt.addBatch();
			}
			
			executeInsertBatch(stmt, terms.size());
		}
		catch(SQLException e)
		{
			throw m_projDb.newPRDBException(e, "failed to insert new search terms");
		}
	}
}
