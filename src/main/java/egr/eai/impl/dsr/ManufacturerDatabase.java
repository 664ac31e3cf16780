/*
 * Provides manufacturer and concern lookups from a datastore database that is built from a
 * manufacturers.ebase file in the application's etc directory. The constructor obtains the
 * database through the OFML data cache's data store, handing it an Importer, and then resolves
 * table and column handles into an MDBSchema. If there is no etc directory, no file, no data cache
 * service, or a failed import, both the database and the schema stay null, and every lookup
 * returns null. Each query runs in its own transaction and maps rows into small immutable
 * ManufacturerData or ConcernData objects. The Importer supplies the schema text read from a
 * classpath resource, an origin URI and the source attributes. It then copies the ebase Concerns
 * and Manufacturers records into the store in batches of 16.
 */
package egr.eai.impl.dsr;

import egr.eai.dsr.IConcernData;
import egr.eai.dsr.IManufacturerData;
import egr.eai.dsr.IManufacturerDatabase;
import egr.eai.dsr.IManufacturerInfo;
import egr.eai.dsr.ManufacturerDataAccessException;
import egr.eai.dsr.ManufacturerDatabaseException;
import egr.eai.dsr.ManufacturerDatabaseFactory;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.DataStoreException;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.fw.datastore.IDatabase;
import egr.eai.fw.datastore.IDatabaseImporter;
import egr.eai.fw.datastore.IResultSet;
import egr.eai.fw.datastore.ITransaction;
import egr.eai.fw.datastore.ImportSourceAttributes;
import egr.eai.fw.datastore.Schema;
import egr.eai.fw.datastore.SchemaException;
import egr.eai.fw.datastore.Table;
import egr.eai.product.ofml.IOFMLDataCache;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;
import egr.ebase.db.Database;
import egr.ebase.db.EBaseException;
import egr.ebase.db.TableDescription;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.SortedArraySet;
import egr.generic.Strings;
import egr.generic.io.Paths;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances are created only through the nested Factory. All fields are final, so an instance
 * whose database could not be opened answers null for its whole lifetime.
 */
final class ManufacturerDatabase
  implements IManufacturerDatabase
{
  /** manufacturer database schema. */
  static final String SCHEMA = getSchema();

  private final IApplication m_app;
  /**
   * Null when openDatabase found no directory, file or data cache service, or when the import
   * failed.
   */
  private final IDatabase m_db;
  /**
   * Null exactly when m_db is null; the lookup methods test this field, not m_db, to decide
   * whether they can query.
   */
  private final MDBSchema m_schema;

  /**
   * Construct an ManufacturerDatabase instance.
   */
  private ManufacturerDatabase (IApplication app) {
    if (app == null) {
      throw new NullArgumentException("app");
    }
    m_app = app;

    m_db = openDatabase(app);
    if (m_db == null) {
      m_schema = null;
    }
    else {
      try {
        // The importer hands the store the SCHEMA text, so the manufacturer and concern tables are
        // expected to resolve; a SchemaException is therefore turned into an AssertionError
        // instead of a checked exception.
        m_schema = new MDBSchema(m_db.getSchema());
      }
      catch (SchemaException shouldntHappen) {
        throw new AssertionError(shouldntHappen);
      }
    }
  }

  @Override
  public IManufacturerInfo getManufacturerInfo (String key, int flags) {
    // Flag bit 0x10 is rejected; any other flag combination yields null.
    if ((flags & 0x10) != 0) {
      throw new UnsupportedOperationException();
    }
    
    return null;
  }

  /**
   * Not supported.
   */
  public List<String> getManufacturerIds () {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public ManufacturerData getManufacturerData (String id, boolean manuId)
    throws ManufacturerDatabaseException  {
    // A null schema means no database is available, so the lookup answers null rather than
    // throwing.
    MDBSchema schema = m_schema;
      if (schema == null) {
        return null;
    }
    MDBSchema.ManufacturerTable mt = schema.manufacturer;
    // With manuId true the id is matched against comm_id, otherwise against ofml_id; only the
    // first matching row is used.
    Column<String> searchCol = manuId ? mt.comm_id_COL : mt.ofml_id_COL;
    // Try-with-resources closes the result set before the transaction, in reverse order of
    // declaration.
    try (ITransaction tx = m_db.beginTransaction();
         IResultSet rs = tx.lookup(mt.TBL, searchCol, id)
    ) {
      if (rs.next()) {
        String ofmlId = rs.getValue(mt.ofml_id_COL);
        String commId = rs.getValue(mt.comm_id_COL);
        String name = rs.getValue(mt.name_COL);
        String concern = rs.getValue(mt.concern_COL);
        // A stored concern of "-" is turned into an empty string, so a row with concern "-" yields
        // getConcern() equal to "".
        if (concern.equals("-")) {
          concern = "";
        }

        return new ManufacturerData(ofmlId, commId, name, concern);
      }
    }
    catch (DataStoreException e) {
      // Store failures surface as ManufacturerDataAccessException; no partial result is returned.
      throw new ManufacturerDataAccessException(e, "manufacturer database access failed");
    }

    return null;
  }
  
  @Override
  public ConcernData getConcernData (String id)
    throws ManufacturerDatabaseException
  {
    MDBSchema schema = m_schema;
    if (schema == null) {
      return null;
    }
    MDBSchema.ConcernTable ct = schema.concern;
    MDBSchema.ManufacturerTable mt = schema.manufacturer;

    // Both lookups share one transaction, so the concern name and its manufacturer list are read
    // together.
    try (ITransaction tx = m_db.beginTransaction()) {
      String name;
      try (IResultSet rs = tx.lookup(ct.TBL, ct.id_COL, id)) {
        if (rs.next()) {
          name = rs.getValue(ct.name_COL);
        }
        else {
          // An unknown concern id returns null without querying the manufacturer table.
          return null;
        }
      }

      List<String> manus = new ArrayList<>();
      // Collects the ofml_id of every manufacturer row whose concern column equals id; the list
      // may be empty for a concern with no members.
      try (IResultSet rs = tx.lookup(mt.TBL, mt.concern_COL, id)) {
        while (rs.next()) {
          manus.add(rs.getValue(mt.ofml_id_COL));
        }
      }
      
      return new ConcernData(id, name, manus);
    }
    catch (DataStoreException e) {
      throw new ManufacturerDataAccessException(e, "manufacturer database access failed");
    }
  }
  
  /*
   * Opens the manufacturers.ebase file and return the associated database.
   * The embedded *.ebase file is imported, if not already done so.
   * Returns null if the etc directory or the manufacturers.ebase file in it
   * does not exist.
   */
  private static IDatabase openDatabase (IApplication app) {
    Path etcDir = app.getEtcDir();
    if (etcDir == null) {
      return null;
    }
    
    Path ebPath = etcDir.resolve("manufacturers.ebase");
    if (! Files.isRegularFile(ebPath)) {
      return null;
    }
    
    try {
      // When the application offers no data cache, getAppService throws
      // ServiceNotSupportedException, which is caught below and yields null without any
      // notification.
      IOFMLDataCache dataCache = app.getAppService(IOFMLDataCache.class);
      // The Importer constructor can throw IOException while converting the path or reading its
      // attributes; that is handled by the catch below.
      return dataCache.getDataStore().openDatabase(new Importer(app, ebPath));
    }
    catch (ServiceNotSupportedException ignored) {
      return null;
    }
    catch (IOException | DataStoreException exception) {
      // I/O and datastore failures are reported to the user and then fall through to return null,
      // so callers see the same result as for a missing file.
      Notification.error(Logger.get(app, LOG_FACILITY.get()), exception,
                         i18n("Import of manufacturer database failed."));
    }
    return null;
  }
  
  private static String getSchema ()  {
    final String SCHEMA_RES = "manufacturer.schema";
    // Loaded once, in the static initializer of SCHEMA, from a resource next to this class.
    try (InputStream in = ManufacturerDatabase.class.getResourceAsStream(SCHEMA_RES)) {
      InputStreamReader ir = new InputStreamReader(in, StandardCharsets.UTF_8); 
      BufferedReader reader = new BufferedReader(ir);
      StringBuilder schema = new StringBuilder();
      String line;
      // Reads line by line, so every line ending becomes '\n' and the text always ends with a
      // newline.
      while ((line = reader.readLine()) != null) {
        schema.append(line).append('\n');
      }
      
      return schema.toString();
    }
    catch (IOException wontHappen) {
      // Because this runs while SCHEMA is initialized, the AssertionError makes class
      // initialization fail.
      throw new AssertionError(wontHappen);
    }
  }

  /**
   * Rebuilds the URI with query appended after any existing query, using ';' as the separator. For
   * example, "file:/a?x=1" plus "version=1" gives "file:/a?x=1;version=1", and a URI with no query
   * gets just "?version=1".
   */
  private static URI addQuery (URI uri, String query) {
    final String scheme = uri.getScheme();
    final String authority = uri.getAuthority();
    final String path = uri.getPath();
    String q = uri.getQuery();
    final String fragment = uri.getFragment();
    if (Strings.gIsNullOrEmpty(q)) {
      q = query;
    }
    else {
      q = q + ';' + query;
    }
    
    try {
      return new URI(scheme, authority, path, q, fragment);
    }
    catch (URISyntaxException e) {
      throw new AssertionError(e);  // shouldn't happen
    }
  }

  private static MsgStr i18n (String msgfmt) {
    return Translator.i18n(ManufacturerDatabase.class, msgfmt);
  }
  
  /**
   * Resolves table and column handles once per Schema, so queries and imports can use fields
   * instead of repeated name lookups.
   */
  private static final class MDBSchema {
    final ManufacturerTable manufacturer;
    final ConcernTable concern;
    
    MDBSchema (Schema schema)
      throws SchemaException
    {
      // Any SchemaException from resolving the two tables propagates to the caller.
      this.manufacturer = new ManufacturerTable(schema);
      this.concern = new ConcernTable(schema);
    }
    
    static final class ManufacturerTable {
      final Table TBL;
      final Column<String> ofml_id_COL;
      final Column<String> comm_id_COL;
      final Column<String> name_COL;
      final Column<String> concern_COL;

      private ManufacturerTable (Schema schema)
        throws SchemaException
      {
        TBL = schema.getTable("manufacturer");
        ofml_id_COL = TBL.getColumn("ofml_id", String.class);
        comm_id_COL = TBL.getColumn("comm_id", String.class);
        name_COL = TBL.getColumn("name", String.class);
        concern_COL = TBL.getColumn("concern", String.class);
      }
    }
    
    static final class ConcernTable {
      final Table TBL;
      final Column<String> id_COL;
      final Column<String> name_COL;

      private ConcernTable (Schema schema)
        throws SchemaException
      {
        TBL = schema.getTable("concern");
        id_COL = TBL.getColumn("id", String.class);
        name_COL = TBL.getColumn("name", String.class);
      }
    }
  }

  private static final class ManufacturerData
    implements IManufacturerData
  {
    private final String m_ofmlId; 
    private final String m_commId; 
    private final String m_name;
    private final String m_concern;
  
    ManufacturerData (String ofmlId, String commId, String name, String concern)
    {
      // These checks run only with assertions enabled. getManufacturerData passes raw column
      // values apart from the "-" concern mapping.
      assert ofmlId != null;
      assert commId != null;
      assert name != null;
      assert concern != null;
      m_ofmlId = ofmlId;
      m_commId = commId;
      m_name = name;
      m_concern = concern;
    }

    public String getManufacturer () {
      return m_ofmlId;
    }

    @Override
    public String getManufacturerId () {
      return m_commId;
    }

    @Override
    public String getName (LanguageList langs) {
      // The language list is ignored; the same stored name is returned for every language.
      return m_name;
    }

    @Override
    public String getConcern () {
      return m_concern;
    }
    
  }

  private static final class ConcernData
    implements IConcernData
  {
    private final String m_concern; 
    private final String m_name; 
    private final SortedArraySet<String> m_manus;

    ConcernData (String concern, String name, Collection<String> manus) {
      assert concern != null;
      assert name != null;
      m_concern = concern;
      m_name = name;
      // Manufacturer ids are kept in a SortedArraySet, and getManufacturers exposes them only as
      // an unmodifiable view.
      m_manus = new SortedArraySet<String>(manus);
    }
    
    public String getConcern () {
      return m_concern;
    }

    public String getName (LanguageList langs) {
      return m_name;
    }

    public Set<String> getManufacturers () {
      return Collections.unmodifiableSet(m_manus);
    }
    
  }

  /**
   * A factory for ManufacturerDatabase instances.
   */
  public static final class Factory
    extends ManufacturerDatabaseFactory
  {
    /**
     * Always returns a new instance, even one whose database could not be opened.
     */
    protected IManufacturerDatabase _newInstance (IApplication app) {
      return new ManufacturerDatabase(app);
    }
  
  }
  
  /**
   * A database importer for manufacturers ebase.
   */
  private static final class Importer
    implements IDatabaseImporter
  {
    private final IApplication m_app;
    private final Path m_ebPath;
    /**
     * Key of the single import source returned by getSources.
     */
    private final URI m_ebURI;
    /**
     * The same URI with "version=1" added to its query, reported as the database origin.
     */
    private final URI m_origin;
    private final ImportSourceAttributes m_attrs;
    
    /**
     * Construct an Importer instance.
     */
    Importer (IApplication app, Path ebPath)
      throws IOException
    {
      assert app != null;
      assert ebPath != null;
      
      m_app = app;
      m_ebPath = ebPath;
      m_ebURI = Paths.gPathToURI(ebPath);
      // For example, a path whose URI is file:/etc/manufacturers.ebase gives an origin of
      // file:/etc/manufacturers.ebase?version=1.
      m_origin = addQuery(m_ebURI, "version=1");
      m_attrs = ImportSourceAttributes.of(ebPath);
    }

    public URI getOrigin () {
      return m_origin;
    }

    public String getSchema () {
      return SCHEMA;
    }

    public Map<URI, ImportSourceAttributes> getSources () {
      return Collections.singletonMap(m_ebURI, m_attrs);
    }

    @SuppressWarnings("resource")
    public boolean importDatabase (Schema schema, ITransaction tx)
      throws DataStoreException
    {
      // Handles are bound to the schema the store passes in, because the outer instance's m_schema
      // does not exist yet while the import runs.
      final MDBSchema mdbSchema = new MDBSchema(schema); 

      // The ebase file is opened as UTF-8 and closed once both tables have been copied.
      try (Database db = Database.open(m_ebPath, StandardCharsets.UTF_8, 0)) {
        final egr.ebase.db.Table concerns = db.getTable("Concerns", 0);
        final egr.ebase.db.Table manus = db.getTable("Manufacturers", 0);

        // Both tables are inserted through the same transaction tx, concerns first.
        importConcernTable(concerns, mdbSchema.concern, tx);
        importManufacturerTable(manus, mdbSchema.manufacturer, tx);
      }
      catch (EBaseException exception) {
        Notification.error(log(), exception, i18n("Import of manufacturer database failed."));
        return false;
      }
      
      return true;
    }
    
    private ILogger log () {
      return Logger.get(m_app, LOG_FACILITY.get());
    }

    private void importConcernTable (egr.ebase.db.Table concerns, MDBSchema.ConcernTable concernTbl, ITransaction tx)
      throws EBaseException, DataStoreException
    {
      // Records are fetched in blocks of MAX. For example, 40 records are read as blocks starting
      // at 0, 16 and 32 with counts 16, 16 and 8.
      final int MAX = 16;
      final TableDescription desc = concerns.getDescription();
      final int idIdx = desc.getFieldIndex("concern");
      final int nameIdx = desc.getFieldIndex("concern-name");
      
      // One FieldSet is reused for every row; each put replaces the previous row's value for that
      // column, and every row sets both columns before insert.
      final FieldSet fs = new FieldSet(2);
      for (int i = 0, nrOfRecords = desc.getNumberOfRecords(); i < nrOfRecords; i += MAX) {
        final int n = Math.min(nrOfRecords - i, MAX);
        final List<egr.ebase.db.Record> records = concerns.lookupRecords(i, n, 0);
        for (egr.ebase.db.Record record : records) {
          final String id = record.getField(idIdx).getStringValue();
          final String name = record.getField(nameIdx).getStringValue();
          fs.put(concernTbl.id_COL, id);
          // Only the name is passed through gReplaceNonXMLCharacters; the id is stored unchanged.
          fs.put(concernTbl.name_COL, Strings.gReplaceNonXMLCharacters(name));
          tx.insert(concernTbl.TBL, fs);
        }
      }
    }

    private void importManufacturerTable (egr.ebase.db.Table manus, MDBSchema.ManufacturerTable manuTbl, ITransaction tx)
      throws EBaseException, DataStoreException
    {
      final int MAX = 16;
      final TableDescription desc = manus.getDescription();
      // The ebase fields man, man-id, man-name and concern-id map to the columns ofml_id, comm_id,
      // name and concern.
      final int ofmlIdIdx = desc.getFieldIndex("man");
      final int commIdIdx = desc.getFieldIndex("man-id");
      final int nameIdx = desc.getFieldIndex("man-name");
      final int concernIdx = desc.getFieldIndex("concern-id");
      
      // Reused across rows like the concern FieldSet; all four columns are overwritten for each
      // record.
      final FieldSet fs = new FieldSet(4);
      for (int i = 0, nrOfRecords = desc.getNumberOfRecords(); i < nrOfRecords; i += MAX) {
        final int n = Math.min(nrOfRecords - i, MAX);
        final List<egr.ebase.db.Record> records = manus.lookupRecords(i, n, 0);
        for (egr.ebase.db.Record record : records) {
          final String ofmlId = record.getField(ofmlIdIdx).getStringValue();
          final String commId = record.getField(commIdIdx).getStringValue();
          final String name = record.getField(nameIdx).getStringValue();
          final String concernId = record.getField(concernIdx).getStringValue();
          fs.put(manuTbl.ofml_id_COL, ofmlId);
          fs.put(manuTbl.comm_id_COL, commId);
          fs.put(manuTbl.name_COL, Strings.gReplaceNonXMLCharacters(name));
          // The concern id is stored unchanged, so a "-" here is what getManufacturerData later
          // turns into an empty concern.
          fs.put(manuTbl.concern_COL, concernId);
          tx.insert(manuTbl.TBL, fs);
        }
      }
    }

  }
}
