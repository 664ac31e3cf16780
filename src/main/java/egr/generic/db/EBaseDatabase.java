/*
 * Adapts an eBase database file to the generic GDbDatabase API. An absolute URI with the ebase
 * scheme and an optional encoding query is turned into a file path and opened, and the resulting
 * Database stays held for the object's lifetime. Tables are opened by name, optionally validated
 * against an expected GDbStructure, wrapped in EBaseTable and registered with the base class, so
 * closeDatabase closes them before the eBase database itself. eBase error codes are translated to
 * GDbStatus values at each call, and table creation and deletion are rejected.
 */
package egr.generic.db;

import egr.ebase.db.Database;
import egr.ebase.db.EBaseException;
import egr.ebase.db.FieldDescription;
import egr.ebase.db.IndexType;
import egr.ebase.db.Table;
import egr.ebase.db.TableDescription;
import egr.ebase.db.ValueType;
import egr.generic.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

final class EBaseDatabase extends GDbDatabase
{
	// ==================== Member Data ========================================
	
	private final Database	m_ebDb;
	
	// ==================== Construction ====================
	
	private EBaseDatabase(URI uri, Database ebDb)
	{
		// The full locator string becomes the database name returned by getName.
		super(uri.toString());
		
		assert ebDb != null;
		
		m_ebDb = ebDb;
	} // EBaseDatabase
	
	
	static GDbDatabase openEBaseDatabase(URI uri) throws GDbException
	{
		// A relative URI is rejected before getScheme is called, so the scheme test never sees a
		// null scheme.
		if(!uri.isAbsolute() || !uri.getScheme().equals("ebase"))
			throw new GDbException(GDbStatus.ErrInvDbLocator);
		
		if(uri.getPath().isEmpty())
			throw new GDbException(GDbStatus.ErrInvDbLocator);
		
		Charset charset = null;
		String  query   = uri.getQuery();
		// The query is split on ';' and only entries starting with "encoding=" are read; other
		// entries are ignored, and when several appear the last one wins. For example,
		// "encoding=UTF-8;x=1" sets charset to UTF-8, while with no such entry charset stays null
		// and is passed on as is.
		if(!Strings.gIsNullOrEmpty(query))
		{
			for(String entry: Strings.gSplit(query, ';', true))
			{
				if(entry.startsWith("encoding="))
				{
					// 9 is the length of "encoding=", so the substring is the charset name alone.
					String encoding = entry.substring(9);
					
					try
					{
						charset = Charset.forName(encoding);
					} // try
					catch(Exception ex)
					{
						String msg = String.format("encoding '%s' not supported", encoding);
						// Unknown and illegal charset names both end here, with the name in the
						// message.
						throw new GDbException(GDbStatus.ErrCodeSetConvNotSupported, msg, ex);
					} // catch
				} // if
			} //for
		} // if
		
		Path path;
		
		try
		{
			// Rebuilds the locator as a file URI with the same host and path, so ebase:/data/x.db
			// gives file:/data/x.db and a host becomes the file URI's authority. Paths.get then
			// resolves it through the matching file system provider.
			path = Paths.get(new URI("file", uri.getHost(), uri.getPath(), null));
		} // try
		catch(URISyntaxException ex)
		{
			throw new GDbException(GDbStatus.ErrInternal, "can't convert URI to Path", ex);
		} // catch
		catch(IllegalArgumentException ex)
		{
			throw new GDbException(GDbStatus.ErrInternal, "can't convert URI to Path", ex);
		} // catch
		catch(FileSystemNotFoundException ex)
		{
			throw new GDbException(GDbStatus.ErrInternal, "can't convert URI to Path", ex);
		} // catch
		
		try
		{
			Database ebDb = Database.open(path, charset, 0);
			
			return new EBaseDatabase(uri, ebDb);
		} // try
		catch(EBaseException ex)
		{
			// ErrOpen and ErrInvPath become ErrCantOpenFile without the eBase exception attached
			// as cause, while the other codes keep it.
			switch(ex.getErrorCode())
			{
				case ErrRead:
					throw new GDbException(GDbStatus.ErrIO, ex);
				
				case ErrOpen:
				case ErrInvPath:
					throw new GDbException(GDbStatus.ErrCantOpenFile);
				
				default:
					throw new GDbException(GDbStatus.ErrUnknown, ex);
			} // switch
		} // catch
	} // openEBaseDatabase
	
	// ==================== Inherited Methods ====================
	
    @Override
    public void closeDatabase() throws GDbException
    {
    	try
    	{
    		// The finally block closes the eBase database even when closing a registered table
    		// throws; closeTables tries every table and rethrows only the first failure.
    		super.closeDatabase();
    	} // try
    	finally
    	{
    		m_ebDb.close();
    	} // finally 
    } // closeDatabase
    
    
    @Override
	public GDbTable openTable(String name, GDbStructure structure) throws GDbException
    {
    	try
    	{
    		// GDbExceptions from checkTableStructure pass through unchanged; only eBase errors
    		// reach the switch below.
    		Table ebTable = m_ebDb.getTable(name, 0);
    		
    		// A null structure skips validation and opens the table whatever its fields are.
    		if(structure != null)
    			checkTableStructure(structure, ebTable);
    		
    		// Registering puts the table in the base class list, which is how closeTables and
    		// closeDatabase find it later.
    		return registerTable(new EBaseTable(this, name, ebTable));
    	} // try
    	catch(EBaseException ex)
    	{
    		switch(ex.getErrorCode())
    		{
    			case ErrInvTableName:
    				throw new GDbException(GDbStatus.ErrInvTableName, ex);
    			
    			case ErrRead:
    				throw new GDbException(GDbStatus.ErrIO, ex);
    			
   				default:
   					throw new GDbException(GDbStatus.ErrUnknown, ex);
    		} // switch
    	} // catch
    } // openTable


	@Override
    public GDbTable createTable(String name, GDbStructure structure) throws GDbException
    {
		// eBase tables can only be opened here; every create or delete call throws.
		throw new GDbException(GDbStatus.ErrCreateTableNotSupported);
    } // createTable
	
	
	@Override
	public void deleteTable(String name) throws GDbException
	{
		throw new GDbException(GDbStatus.ErrDeleteTableNotSupported);
	} // deleteTable
	
	// ==================== Internal Methods ====================
	
	private void checkTableStructure(GDbStructure expStructure, Table ebTable) throws GDbException
	{
		// Each expected field must exist in the table under the same case-sensitive name and with
		// the mapped value type. Table fields that are absent from the expected structure are
		// ignored.
		TableDescription  desc   = ebTable.getDescription();
		List<FieldDescription> fields = desc.getFields();
		
		for(int i = 0, n = expStructure.getNumFields(); i < n; i++)
		{
			GDbField field = expStructure.getField(i);
			String   name  = field.getName();
			ValueType type;
			
			// Only Int, UInt, Float and String expected types can be checked; BLOB or Undef fails
			// with ErrInvFieldType.
			switch(field.getType())
			{
				case Int:	type = ValueType.Int; break;
				case UInt:	type = ValueType.UInt; break;
				case Float:	type = ValueType.Float; break;
				case String: 	type = ValueType.String; break;
				
				case BLOB:
				case Undef:
				default:
					throw new GDbException(GDbStatus.ErrInvFieldType);
			} // switch

			boolean found = false;

			for(FieldDescription fieldDesc: fields)
			{
				if(!name.equals(fieldDesc.getName()))
					continue;
				
				if(fieldDesc.getValueType() != type)
				{
					String msg = String.format("field '%s' of table '%s' has wrong type (expected '%s', got '%s')",
							name, ebTable.getName(), type.toString(), fieldDesc.getValueType().toString());
					throw new GDbException(GDbStatus.ErrFieldTypeMismatch, msg);
				} // if
				
				// A key field without an index is rejected only when the table holds records, so
				// an empty table passes.
				if(field.isKey() && fieldDesc.getIndexType() == IndexType.None &&
					desc.getNumberOfRecords() != 0)
				{
					String msg = String.format("index missing for key field '%s' of table '%s'",
							name, ebTable.getName());
					throw new GDbException(GDbStatus.ErrNoIndex, msg);
				} // if
				
				found = true;
				break;
			} // for
			
			// Example: expecting "id" when the table only has "ID" ends here with ErrInvFieldName,
			// because names are compared with equals.
			if(!found)
			{
				String msg = String.format("field '%s' not found for table '%s'", name, ebTable.getName());
				throw new GDbException(GDbStatus.ErrInvFieldName, msg);
			} // if
		} // for
	} // checkTableStructure
	
} // EBaseDatabase
