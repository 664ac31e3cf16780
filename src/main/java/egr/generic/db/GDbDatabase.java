package egr.generic.db;

import egr.generic.CType;

import java.net.URI;
import java.util.ArrayList;

/**
 * Represents a database. A database comprises a set of tables.
 * 
 * <p>Database objects can be used concurrently by different threads.</p>
 * 
 * @see GDbTable
 * @see GDbField
 * @see GDbKey
 * @see GDbRecord
 */
public abstract class GDbDatabase
{
	// ==================== Member Data ====================

    private final String m_name;
    /**
     * Guarded by synchronizing on the list itself. Every access below takes that lock.
     */
    private final ArrayList<GDbTable> m_tables = new ArrayList<GDbTable>();
    /**
     * Null until a subclass sets it. Access is not synchronized.
     */
    private GDbTransactionHandler m_transHandler;

	// ==================== Static Data ====================

    private static final ArrayList<DbFactory> s_dbFactories = new ArrayList<DbFactory>();
	
	// ==================== Static Initialization ====================
    
    static
    {
        // The built-in factories are registered when the class is loaded, before any openDatabase
        // call.
        registerDbFactory(new EBaseFactory());
        registerDbFactory(new CSVFactory());
    } // static
	
	// ==================== Construction ====================
	
	protected GDbDatabase(String name)
	{
	    assert name != null;
	    
		m_name = name;
	} // GDbDatabase
	
	
	public String getName()
	{
	    return m_name;
	} // getName
	
	
    static void registerDbFactory(DbFactory factory)
    {
        assert factory != null;
        
        synchronized(s_dbFactories)
        {
            s_dbFactories.add(factory);
        } // synchronized
    } // registerDbFactory
    
    
    public static GDbDatabase openDatabase(URI uri) throws GDbException
    {
        if(!uri.isAbsolute())
            throw new GDbException(GDbStatus.ErrInvDbLocator);

        // The scheme is non-null here because the URI was checked to be absolute. It is lowercased
        // using ASCII rules.
        String          typeId = CType.asciiToLower(uri.getScheme());
        DbFactory factory = null;
        
        synchronized(s_dbFactories)
        {
            for(DbFactory f: s_dbFactories)
            {
                // The first registered factory with a matching id wins. A later duplicate is never
                // reached.
                if(f.getDbTypeId().equals(typeId))
                {
                    factory = f;
                    break;
                } // if
            } // for
        
            if(factory == null)
                throw new GDbException(GDbStatus.ErrInvDbTypeId);
        } // synchronized
        
        // The factory is called outside the lock, so a slow open does not block other lookups.
        return factory.openDatabase(uri);
    } // openDatabase
	
	// ==================== Public Methods ====================
	
	/**
	 * Closes this database. All tables that have been opened
	 * will be closed.
	 * 
	 * @throws GDbException on error
	 */
	public void closeDatabase() throws GDbException
	{
        // Only tables are closed here. Subclasses release their own resources after this call.
        closeTables();
	} // closeDatabase
	
	
	public abstract GDbTable openTable(String name, GDbStructure structure) throws GDbException;
	
	
	public abstract GDbTable createTable(String name, GDbStructure structure) throws GDbException;
	
    
    public abstract void deleteTable(String name) throws GDbException;
    
    
    public void closeTables() throws GDbException
    {
        GDbException error = null;
        ArrayList<GDbTable> tables;
        
        // work on a copy, closing a table may modify the list of open tables
        synchronized(m_tables)
        {
            // Closing a table can modify m_tables, so the loop works on a copy.
            tables = new ArrayList<GDbTable>(m_tables);
        } // synchronized

        for(GDbTable table: tables)
        {
            try
            {
                table.closeTable();
            } // try
            catch(GDbException ex)
            {
                // Every table is still attempted. Only the first error is rethrown, and later ones
                // are dropped.
                if(error == null)
                    error = ex;
            } // catch
        } //for
   
        if(error != null)
            throw error;
    } // closeTables

    
    public void setEncoding(String encoding) throws GDbException
    {
        throw new GDbException(GDbStatus.ErrCodeSetConvNotSupported);
    } // setEncoding


	public GDbTransactionHandler getTransactionHandler()
	{
		return m_transHandler;
	} // getTransactionHandler
	
	
	// ==================== Internal Methods ====================
	
	boolean isTableOpen(GDbTable table)
	{
	    synchronized(m_tables)
	    {
	        return m_tables.contains(table);
	    } // synchronized
	} // isTableOpen
	
	
	protected void setTransactionHandler(GDbTransactionHandler transHandler)
	{
		m_transHandler = transHandler;
	} // setTransactionHandler


	protected GDbTable registerTable(GDbTable table)
	{
	    assert table != null;
	    
	    synchronized(m_tables)
	    {
	        m_tables.add(table);
	    } // synchronized
	        
	    return table;
	} // registerTable


	void unregisterTable(GDbTable table)
    {
        synchronized(m_tables)
        {
            // Removes only the first equal entry.
            m_tables.remove(table);
        } // synchronized
    } // unregisterTable
	
} // GDbDatabase
