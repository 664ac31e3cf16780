/*
 * Gives access to one package's OFML data, stored as an "ofml.ebase" file and/or CSV tables in the
 * package's OFML directory, and reads the 'proginfo' and 'epdfproductdb' tables. The constructor
 * opens every available database into a shared list. Each table is looked up lazily across that
 * list and kept open after the first success. Each value read from it is computed once and then
 * served from fields, and a missing table is remembered so the search is not repeated. The manager
 * owns the instance: close() hands it back to the manager's cache, and the databases are closed
 * only when the cache evicts it.
 */
package egr.eai.impl.product.ofml;

import egr.eai.dsr.IPackage;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.product.ofml.IConfigDependentMediaData;
import egr.eai.product.ofml.IOFMLDatabase;
import egr.eai.product.ofml.OfmlDatabaseOpenException;
import egr.eai.util.CatalogId;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.generic.Triple;
import egr.generic.Tuple;
import egr.generic.db.GDbCursor;
import egr.generic.db.GDbDatabase;
import egr.generic.db.GDbException;
import egr.generic.db.GDbField;
import egr.generic.db.GDbFieldType;
import egr.generic.db.GDbKey;
import egr.generic.db.GDbRecord;
import egr.generic.db.GDbStatus;
import egr.generic.db.GDbStructure;
import egr.generic.db.GDbTable;
import egr.generic.io.Paths;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Instances are created only by the manager's cache and shared between all callers that acquire
 * the same catalog and package pair.
 */
final class OFMLDatabase implements IOFMLDatabase
{
    private final IApplication                                  m_app;
    private final OFMLDatabaseManager                           m_dbMng;
    private final CatalogId                                     m_catId;
    private final IPackage                                      m_pkg;
    private final Path                                          m_path;
    private final Charset                                       m_encoding;
    private final ArrayList<GDbDatabase>                        m_dbList;
    /**
     * Null until openProgInfoTable succeeds; the three field IDs below are valid only once it is
     * set.
     */
    private GDbTable                                            m_progInfoTable;
    private int                                                 m_progInfoTypeFieldId;
    private int                                                 m_progInfoArgsFieldId;
    private int                                                 m_progInfoValueFieldId;
    /**
     * Set when no database has 'proginfo' or opening it failed, so later calls return false at
     * once instead of searching again.
     */
    private boolean                                             m_progInfoTableMissing;
    private GDbTable                                            m_epdfProdDbTable;
    private int                                                 m_epdfProdDbTypeFieldId;
    private int                                                 m_epdfProdDbArgsFieldId;
    private int                                                 m_epdfProdDbValueFieldId;
    private boolean                                             m_epdfProdDbTableMissing;
    /**
     * Marks m_matPkgId as computed, so that a null result (no entry or a bad entry) is also
     * cached.
     */
    private boolean                                             m_matPkgIdValid;
    private PackageId                                           m_matPkgId;
    private boolean                                             m_epdfPropValPrefixValid;
    private String                                              m_epdfPropValPrefix;
    /**
     * Null means the table has not been read yet; an empty list means the table is unavailable.
     */
    private List<Triple<String, String, String>>                m_epdfProdDbOptions;
    private final IConfigDependentMediaData                     m_cfgDepMediaData;
    private static final GDbStructure                           s_progInfoStructure;
    private static final GDbStructure                           s_epdfProdDbStructure;
    
    static
    {
        // Requested layout of 'proginfo': three string columns. The field IDs are read back from
        // the opened table, not from this structure.
        final GDbStructure strct = s_progInfoStructure = new GDbStructure();
        strct.appendField(new GDbField("type",GDbFieldType.String));
        strct.appendField(new GDbField("args",GDbFieldType.String));
        strct.appendField(new GDbField("value",GDbFieldType.String));
    }
    
    OFMLDatabase(OFMLDatabaseManager dbMng,CatalogId catId,final IPackage pkg)
    throws OfmlDatabaseOpenException
    {
        assert dbMng != null && pkg != null;
        m_app = dbMng.getApp();
        m_dbMng = dbMng;
        m_catId = catId;
        m_pkg = pkg;
        m_path = pkg.getOfmlPath();
        Charset encoding = pkg.getEncoding();
        // Packages without a declared encoding are read as ISO-8859-1; the name is passed to every
        // database in openDatabase.
        m_encoding = encoding != null ? encoding : StandardCharsets.ISO_8859_1;
        m_dbList = new ArrayList<>(2);
        m_cfgDepMediaData = new ConfigDependentMediaData(m_app,this);
        // Must come last, because open() fills m_dbList and may throw OfmlDatabaseOpenException
        // out of the constructor.
        open();
    }
    
    /*
     * IOFMLDatabase members
     */
    
    @Override
    public void close() { m_dbMng.releaseDatabase(this); }
    
    /**
     * The object is created once in the constructor and receives this database, so every call
     * returns the same instance.
     */
    public IConfigDependentMediaData getConfigDependentMediaData() {
        return m_cfgDepMediaData;
    }
    
    @Override public PackageId getMaterialPackage()
    {
        if(m_matPkgIdValid)
            return m_matPkgId;
        // Set before the lookup, so a failed or invalid lookup is not retried and returns null
        // from then on.
        m_matPkgIdValid = true;
        m_matPkgId = null;
        if(openProgInfoTable())
        {
            try
            {
                final GDbKey k = new GDbKey(m_progInfoTypeFieldId,"@MatPackage");
                final List<GDbRecord> recs = m_progInfoTable.lookupKey(k);
                final Iterator<GDbRecord> rec = recs.iterator();
                // Only the first record with type '@MatPackage' is used; any others are ignored.
                if(rec.hasNext())
                {
                    final String id = rec.next().getStringField(m_progInfoValueFieldId);
                    // An empty value means no material package, and the result stays null without
                    // a warning.
                    if(!id.isEmpty())
                    {
                        try
                        {
                            final PackageId pkgId = PackageId.parse(id,PackageId.VersionDetail.Any);
                            // The partial ID is resolved in this database's catalog. For example,
                            // an ID given without a full version resolves to whichever installed
                            // package the package manager picks for m_catId.
                            m_matPkgId = m_dbMng.getPackageManager()
                                .resolvePartialPackageId(pkgId,m_catId).getPackageId();
                        }
                        catch(ParseException e)
                        {
                            log().warn("'proginfo' table of OFML database of package '%s' " +
                                "specifies invalid material package ID '%s",m_pkg.getPackageId(),id);
                        }
                        catch(PackageNotFoundException e)
                        {
                            log().warn("'proginfo' table of OFML database of package '%s' " +
                                "specifies unknown or ambigous material package '%s",m_pkg.getPackageId(),id);
                        }
                    }
                }
            }
            catch(GDbException e) { log().err(e,"failed to lookup key '@MatPackage' in table 'proginfo' in %s",m_path); }
        }
        return m_matPkgId;
    }
    
    @Override
    public String getEPDFPropValPrefix()
    {
        if(m_epdfPropValPrefixValid)
            return m_epdfPropValPrefix;
        // The value is null when the table or the '@EPDFPropValPrefix' row is missing, or the
        // lookup fails; that null is cached as well.
        String val = null;
        if(openProgInfoTable())
        {
            try
            {
                final GDbKey k = new GDbKey(m_progInfoTypeFieldId,"@EPDFPropValPrefix");
                final List<GDbRecord> recs = m_progInfoTable.lookupKey(k);
                if(!recs.isEmpty())
                    val = recs.get(0).getStringField(m_progInfoValueFieldId);
            }
            catch(GDbException e) { log().err(e,"failed to lookup key '@EPDFPropValPrefix' in table 'proginfo' in %s",m_path); }
        }
        m_epdfPropValPrefixValid = true;
        return m_epdfPropValPrefix = val;
    }
    
    @Override
    public List<Triple<String,String,String>> readEPDFProductDbOptions()
    {
        // Reads the whole table once. Later calls return a read-only view of the same list.
        if(m_epdfProdDbOptions == null)
        {
            if(!openEPDFProductDbTable())
            {
                m_epdfProdDbOptions = Collections.emptyList();
            }
            else
            {
                final ArrayList<Triple<String,String,String>> opts = new ArrayList<>();
                try
                {
                    final GDbTable tbl = m_epdfProdDbTable;
                    final GDbCursor c = tbl.getCursor();
                    GDbRecord r;
                    // Walks the table from the cursor's start until readNextRecord returns null;
                    // each row becomes a (type, args, value) triple.
                    while((r = tbl.readNextRecord(c)) != null)
                    {
                        final String type = r.getStringField(m_epdfProdDbTypeFieldId);
                        final String args = r.getStringField(m_epdfProdDbArgsFieldId);
                        final String value = r.getStringField(m_epdfProdDbValueFieldId);
                        opts.add(Tuple.create(type,args,value));
                    }
                }
                catch(GDbException e) { log().err(e,"error reading table 'epdfproductdb' in '%s': %s",m_path,
                    e.getStatus().getErrorMessage()); }
                // If reading failed part-way, the rows read before the error are kept and cached;
                // they are not discarded.
                m_epdfProdDbOptions = opts;
            }
        }
        return Collections.unmodifiableList(m_epdfProdDbOptions);
    }
    
    /**
     * Returns the package's OFML directory that both databases were opened from.
     */
    Path getPath() { return m_path; }
    
    /**
     * Read-only view of the opened databases, ebase first when present, then CSV.
     */
    List<GDbDatabase> getDatabases() { return Collections.unmodifiableList(m_dbList); }
    
    /**
     * Called by the manager's cache when this entry is removed; it closes the underlying
     * databases.
     */
    void evictedFromCache() { closeImpl(); }
    
    /*
     * private members
     */
    
    private ILogger log() { return Logger.get(m_app,LOG_FACILITY.get()); }
    
    /**
     * The order matters: the ebase file is added before the CSV directory, so the table searches
     * prefer ebase tables. If neither exists, the list stays empty without an error, and every
     * table then reports as missing.
     */
    private void open() throws OfmlDatabaseOpenException
    {
        final Path dir = m_path;
        final Path ebasePath = dir.resolve("ofml.ebase");
        boolean success = false;
        try
        {
            if(Files.isRegularFile(ebasePath))
                m_dbList.add(openDatabase("ebase",ebasePath));
            if(Files.isDirectory(dir))
                m_dbList.add(openDatabase("csv",dir));
            success = true;
        }
        finally {
            // If opening the CSV database throws after the ebase one succeeded, this closes the
            // ebase database before the exception leaves the constructor.
            if(!success)
                closeImpl();
        }
    }
    
    /**
     * Each database is closed in turn. A failure is logged and does not stop the others from
     * closing.
     */
    private void closeImpl()
    {
        m_progInfoTable = null;
        m_progInfoTableMissing = false;
        m_matPkgId = null;
        for(GDbDatabase db : m_dbList)
        {
            try { db.closeDatabase(); }
            catch(GDbException e) { log().errp(e,"failed to close %s",db.getName()); }
        }
    }
    
    private GDbDatabase openDatabase(final String type,final Path path) throws OfmlDatabaseOpenException
    {
        // The URI scheme is the database type ("ebase" or "csv"), and host and path come from the
        // file URI. For example, an ISO-8859-1 package gets the query "encoding=ISO-8859-1".
        final URI uri = Paths.gPathToURI(path);
        final String query = "encoding=" + m_encoding.name();
        try { return GDbDatabase.openDatabase(new URI(type,null,uri.getHost(),-1,uri.getPath(),query,null)); }
        catch(GDbException|URISyntaxException e) { throw new OfmlDatabaseOpenException(e,"failed to open OFML database"); }
    }
    
    private boolean openProgInfoTable()
    {
        GDbTable tbl = null;
        GDbStructure strct = null;
        if(m_progInfoTable != null)
            return true;
        if(m_progInfoTableMissing)
            return false;
        // Databases are tried in list order. The first one that has the table wins, so an ebase
        // 'proginfo' hides a CSV one.
        for(GDbDatabase db : m_dbList)
        {
            try
            {
                tbl = db.openTable("proginfo",s_progInfoStructure);
                strct = tbl.getStructure();
                break; // found
            }
            catch(GDbException e)
            {
                // ErrInvTableName only means that this database lacks the table. Any other error
                // ends the search and marks the table missing for good.
                if(e.getStatus() != GDbStatus.ErrInvTableName)
                {
                    log().err(e,"failed to open table 'proginfo' in %s",m_path);
                    m_progInfoTableMissing = true;
                    return false;
                }
                continue; // not in this database, try the next one
            }
        }
        // strct stays null when no database had the table, including when m_dbList is empty.
        if(strct == null)
        {
            m_progInfoTableMissing = true;
            return false;
        }
        m_progInfoTable = tbl;
        // The field IDs come from the structure the opened table reports, so later getStringField
        // calls use that table's actual positions.
        m_progInfoTypeFieldId = strct.getFieldId("type");
        m_progInfoArgsFieldId = strct.getFieldId("args");
        m_progInfoValueFieldId = strct.getFieldId("value");
        return true;
    }
    
    /**
     * Works the same way as openProgInfoTable, but for 'epdfproductdb' and its own cache fields.
     */
    private boolean openEPDFProductDbTable()
    {
        GDbTable tbl = null;
        GDbStructure strct = null;
        if(m_epdfProdDbTable != null)
            return true;
        if(m_epdfProdDbTableMissing)
            return false;
        for(GDbDatabase db : m_dbList)
        {
            try
            {
                tbl = db.openTable("epdfproductdb",s_epdfProdDbStructure);
                strct = tbl.getStructure();
                break; // found
            }
            catch(GDbException e)
            {
                if(e.getStatus() != GDbStatus.ErrInvTableName)
                {
                    log().err(e,"failed to open table 'epdfproductdb' in %s",m_path);
                    m_epdfProdDbTableMissing = true;
                    return false;
                }
                continue; // not in this database, try the next one
            }
        }
        if(strct == null)
        {
            m_epdfProdDbTableMissing = true;
            return false;
        }
        m_epdfProdDbTable = tbl;
        m_epdfProdDbTypeFieldId = strct.getFieldId("type");
        m_epdfProdDbArgsFieldId = strct.getFieldId("args");
        m_epdfProdDbValueFieldId = strct.getFieldId("value");
        return true;
    }
    
    static
    {
        // Same three-string-column layout as 'proginfo'; the table is read by
        // readEPDFProductDbOptions.
        final GDbStructure strct = s_epdfProdDbStructure = new GDbStructure();
        strct.appendField(new GDbField("type",GDbFieldType.String));
        strct.appendField(new GDbField("args",GDbFieldType.String));
        strct.appendField(new GDbField("value",GDbFieldType.String));
    }
}
