package egr.eai.impl.product.ocd;

import egr.eai.dsr.IPackage;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.product.PropId;
import egr.eai.product.ocd.DataAccessException;
import egr.eai.product.ocd.DataNotFoundException;
import egr.eai.product.ocd.InvalidDataException;
import egr.eai.product.ocd.MissingFieldException;
import egr.eai.product.ocd.MissingTableException;
import egr.eai.product.ofml.IOFMLDatabase;
import egr.eai.product.ofml.IOFMLDatabaseManager;
import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Value;
import egr.eai.types.Version;
import egr.eai.util.CatalogId;
import egr.eai.util.IDCheck;
import egr.eai.util.PackageId;
import egr.epr.ieee754.Decimal64;
import egr.generic.Algorithm;
import egr.generic.CType;
import egr.generic.DateTime;
import egr.generic.Strings;
import egr.generic.Triple;
import egr.generic.Util;
import egr.generic.db.GDbDatabase;
import egr.generic.db.GDbException;
import egr.generic.db.GDbField;
import egr.generic.db.GDbFieldType;
import egr.generic.db.GDbKey;
import egr.generic.db.GDbRecord;
import egr.generic.db.GDbStatus;
import egr.generic.db.GDbStructure;
import egr.generic.db.GDbTable;

import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

//=====================================================================================================================
//  class OCDGDbProductDb
//=====================================================================================================================

/**
 *  A {@link OCDProductDb} implementation based on the GDB database API.
 */
class OCDGDbProductDb extends OCDProductDb
{
  //---------------------------------------------------------------------------------------------------------------
  //  constructor
  //---------------------------------------------------------------------------------------------------------------

  /**
   *  Constructor.
   *
   *  @param  prodDbMgr     the product DB manager that created this object
   *  @param  catId         the catalog ID
   *  @param  pkg           the EPDF package
   *
   *  @throws DataAccessException
   *    if the product database can't be accessed.
   */
  OCDGDbProductDb(OCDProductDbManager prodDbMgr, CatalogId catId, IPackage pkg) throws DataAccessException
  {
    super(prodDbMgr, catId, pkg);

    // initialize() must come after super(). It uses m_tableLock, the table maps and
    // m_availableTableMask, whose field initializers run only after the superclass constructor
    // returns.
    initialize();
  }


  //---------------------------------------------------------------------------------------------------------------
  //  initialize
  //---------------------------------------------------------------------------------------------------------------

  /**
   *  Initializes this product database object.
   *
   *  @throws DataAccessException
   */
  private void initialize() throws DataAccessException
  {
    // Retrieve OCD version, existing tables and the variant condition variable from the version table.

    VersionTable  vt  = openVersionTable();
    try
    {
      Version  ocdVer = vt.getOCDVersion();

      if (ocdVer == null)
        throw new InvalidDataException("OCD version unknown");

      // Only format versions 2.0, 2.1 and 4.0 are accepted. VersionTable keeps only major and
      // minor, so a 2.1.x file compares equal to 2.1. Every 3.x database is rejected here, so the
      // ">= 3.0" and ">= 3.5" column checks in the table classes in practice separate 2.x from
      // 4.0.
      if (!(ocdVer.compare(2, 0) == 0 || ocdVer.compare(2, 1) == 0 || ocdVer.compare(4,0) == 0))
        throw new DataAccessException("OCD version %s not supported", ocdVer);

      setOCDVersion(ocdVer);


      List<String>  tables  = vt.getTables();

      // An empty tables field leaves m_availableTableMask at REQUIRED_TABLES_MASK.
      if (!tables.isEmpty())
        initAvailableTableMask(tables);

      // This is empty before OCD 3.5 or when the stored name isn't a C identifier.
      setVarCondVar(vt.getVarCondVar());
    }
    finally
    {
      // Closing here discards the version table object built before setOCDVersion() ran, so its
      // optional columns were chosen from getOCDVersion() at that earlier point. The first later
      // openVersionTable() constructs a new object whose column list is chosen again. The finally
      // block makes sure this also happens when the version check throws.
      closeVersionTable();
    }


    // fetch options defined for this product database

    fetchOptions();
  }


  //---------------------------------------------------------------------------------------------------------------
  //  OCDProductDb implementation
  //---------------------------------------------------------------------------------------------------------------

  @Override
  List<String>  getArticles(String mnfrId, String serId) throws DataAccessException
  {
    return openArticleTable().readArticleIds(mnfrId, serId);
  }


  @Override
  boolean  hasPropertyMap() throws DataAccessException
  {
    // Opening has the side effect of caching the table, or its absence, for later calls.
    return (openPropertyMapTable() != null);
  }


  @Override
  RelCoding  getRelCoding()
  {
    RelCoding  relCoding  = null;

    try
    {
      // After initialize() closed the version table, the first call here reopens it and keeps it
      // cached. The version record is read again on that new object.
      relCoding = openVersionTable().getRelCoding();
    }
    catch (DataAccessException ex)
    {
      log().errp(ex.toString());
    }

    // Only a null coding, meaning no record was read, becomes OCD_2. Undefined is returned as it
    // is.
    return (relCoding != null ? relCoding : RelCoding.OCD_2);
  }


  @Override
  void  fetchPropertyClasses(OCDArticle a) throws DataAccessException
  {
    PropClassTable  pct = openPropClassTable();
    if (pct == null)
      return;

    pct.read(a);
  }


  @Override
  void  fetchBaseValues(OCDArticle a) throws DataAccessException
  {
    ArtBaseTable  bvt = openArtBaseTable();
    if (bvt == null)
      return;

    bvt.read(a);
  }


  @Override
  void  fetchPropertyValues(OCDProperty p) throws DataAccessException
  {
    PropertyValueTable  pvt = openPropertyValueTable();
    if (pvt == null)
      return;

    pvt.read(p);
  }


  @Override
  List<String>  getArtShortText(String textNr, String lang)
  {
    return getText_N(TABLE_NAME_ARTSHORTTEXT, ART_SHORT_TEXT_TABLE_BIT, textNr, lang);
  }


  @Override
  List<String>  getArtLongText(String textNr, String lang)
  {
    return getText_N(TABLE_NAME_ARTLONGTEXT, ART_LONG_TEXT_TABLE_BIT, textNr, lang);
  }


  @Override
  String  getPropClassText(String textNr, String lang)
  {
    return getText_1(TABLE_NAME_PROPCLASSTEXT, PROP_CLASS_TEXT_TABLE_BIT, textNr, lang);
  }


  @Override
  String  getPropertyText(String textNr, String lang)
  {
    return getText_1(TABLE_NAME_PROPERTYTEXT, PROPERTY_TEXT_TABLE_BIT, textNr, lang);
  }


  @Override
  String  getPropValueText_1(String textNr, String lang)
  {
    return getText_1(TABLE_NAME_PROPVALUETEXT, PROP_VALUE_TEXT_TABLE_BIT, textNr, lang);
  }


  @Override
  List<String>  getPropValueText_N(String textNr, String lang)
  {
    return getText_N(TABLE_NAME_PROPVALUETEXT, PROP_VALUE_TEXT_TABLE_BIT, textNr, lang);
  }


  @Override
  String  getOptPropValueText(String textNr, String lang)
  {
    return getText_1(TABLE_NAME_OPT_PROP_VALUE_TEXT, OPT_PROP_VALUE_TEXT_TABLE_BIT, textNr, lang);
  }


  @Override
  List<String>  getPriceText(String textNr, String lang)
  {
    return getText_N(TABLE_NAME_PRICETEXT, PRICE_TEXT_TABLE_BIT, textNr, lang);
  }


  @Override
  void  fetchOptionsFromOFMLDb(EnumMap<OCDOptionKey, String> newOptions)
  {
    IOFMLDatabaseManager dbm = getProductDbManager().getOFMLDatabaseManager();
    if (dbm == null)
      return;

    String  symPrefix = null;

    // Every program-info package is visited. A package that fails is logged and doesn't stop the
    // loop, and later packages overwrite earlier options with the same key.
    for (PackageId pkgId : getProgInfoPackageIds())
    {
      CatalogId  catId = getCatalogId();

      // try-with-resources skips close() for a null resource, so a null database can simply be
      // skipped with continue.
      try (IOFMLDatabase db = dbm.acquireDatabase(catId, pkgId))
      {
        if (db == null)
          continue;

        String  prefix = db.getEPDFPropValPrefix();
        if (prefix != null)
          symPrefix = prefix;

        processEPDFProductDbOptions(db.readEPDFProductDbOptions(), newOptions);
      }
      catch (PackageNotFoundException | DatabaseException ex)
      {
        log().errp(ex, "failed to acquire OFML database for catalog %s, package %s", catId, pkgId);
      }
    }

    // The prefix is stored after the loop, so a non-null EPDF prefix overrides any @SymbolPrefix
    // option read in the loop. The last package that has a prefix wins.
    if (symPrefix != null)
      newOptions.put(OCDOptionKey.SymbolPrefix, symPrefix);
  }


  @Override
  OCDArticle  fetchArticle(final String mnfrId, final String serId, final String artId)
  throws DataAccessException, DataNotFoundException
  {
    // Empty manufacturer and series IDs pass these checks and act as wildcards in
    // ArticleTable.read(). A non-empty ID must pass the IDCheck test. Rejections are reported as
    // DataNotFoundException, just like an unknown key.
    if (!(mnfrId.isEmpty() || IDCheck.isValidManufacturerId(mnfrId)))
      throw new DataNotFoundException("key '%s/%s/%s' rejected (invalid manufacturer ID)", mnfrId, serId, artId);

    if (!(serId.isEmpty() || IDCheck.isValidSeriesId(serId)))
      throw new DataNotFoundException("key '%s/%s/%s' rejected (invalid series ID)", mnfrId, serId, artId);

    if (artId.isEmpty())
      throw new DataNotFoundException("key '%s/%s/%s' rejected (empty article ID)", mnfrId, serId, artId);


    ArticleTable  at = openArticleTable();
    OCDArticle    a  = new OCDArticle(this, mnfrId, serId, artId);

    // Warnings are logged. In case of errors DataNotFoundException is thrown and must be handled by caller.

    at.read(a);



    return a;
  }


  @Override
  OCDPropertyClass  fetchProperties(final String propClass) throws DataAccessException
  {
    OCDPropertyClass  pc = new OCDPropertyClass(this, propClass);
    PropertyTable     pt = openPropertyTable();

    // Without a property table the class comes back empty, and neither the optional-property pass
    // nor fixMandatoryFlag() runs.
    if (pt == null)
      return pc;

    pt.read(pc);

    // This pass must follow the Property pass, because it changes flags of the properties appended
    // there.
    OptPropertyTable  opt = openOptPropertyTable();
    if (opt != null)
      opt.read(pc);

    pc.fixMandatoryFlag();

    return pc;
  }


  @Override
  OCDRelationObj  fetchRelationObj(int relObjId, RelType type, RelDomain domain) throws DataAccessException
  {
    RelationObjTable  ot = openRelationObjTable();
    if (ot == null)
      return null;

    RelationTable     t = openRelationTable();
    if (t == null)
      return null;


    OCDRelationObj    ro = new OCDRelationObj(this, relObjId, type, domain);

    for (String relName : ot.read(ro))
    {
      OCDRelation relation = new OCDRelation(this, relName);

      try
      {
        t.read(relation);
        ro._addRelation(relation);
      }
      catch (DataNotFoundException ex)
      {
        // A name listed in ocd_relationobj but missing from ocd_relation is logged at info level
        // and skipped. The other relations are still added.
        log().info(ex, "failed to read relation %s", relation.getName());
      }
    }

    // The result is null both when a table is missing and when no listed relation could be read.
    return (ro.hasRelations() ? ro : null);
  }


  @Override
  PropertyMap  fetchPropertyMap(String lan) throws DataAccessException
  {
    PropertyMapTable  pmt = openPropertyMapTable();
    if (pmt == null)
      return null;

    return pmt.read(lan);
  }


  @Override
  PropertyMap  fetchPropertyMap(OCDArticle a) throws DataAccessException
  {
    PropertyMapTable  pmt = openPropertyMapTable();
    if (pmt == null)
      return null;

    return pmt.read(a);
  }


  @Override
  CodeScheme  fetchCodeScheme(String csId) throws DataAccessException, DataNotFoundException
  {
    CodeSchemeTable cst = openCodeSchemeTable();
    // Without a code scheme table every scheme ID resolves to the default scheme. With the table,
    // an unknown ID throws DataNotFoundException.
    if (cst == null)
      return getDefaultCodeScheme();

    return cst.read(csId);
  }


  @Override
  int[]  fetchFromValueSet(String tname, String v, List<PropValue> p) throws DataAccessException
  {
    boolean       hasNumber;

    ValueSetTable vst = openValueSetTable(tname);

    // A single non-numeric candidate uses the keyed lookup on name and upper-cased value. Several
    // candidates, or any numeric one, read all rows for the name and filter them in memory.
    if (p.size() == 1 && !p.get(0).isNumber())
      return vst.lookupStrKey(v, p.get(0));

    hasNumber = false;

    for (PropValue pv : p)
    {
      if (pv.isNumber())
      {
        hasNumber = true;
        break;
      }
    }

    return (hasNumber ? vst.lookupNumKeys(v, p) : vst.lookupStrKeys(v, p));
  }


  @Override
  void  fetchFromValueSet(String tableName, int line, String propName, Property p, List<PropValue> values)
  throws DataAccessException
  {
    ValueSetTable vst = openValueSetTable(tableName);
    vst.lookup(line, propName, p, values);
  }


  @Override
  void  fetchFromValueSet(String tableName, int line, String propName, Property p, StringHashSet values)
  throws DataAccessException
  {
    ValueSetTable vst = openValueSetTable(tableName);
    vst.lookup(line, propName, p, values);
  }


  @Override
  List<OCDPrice>  fetchPrices(String artId, String varCond, PriceType ptype, PriceLevel plev)
  throws DataAccessException
  {
    PriceTable  pt = openPriceTable();

    if (pt == null)
      return Collections.emptyList();

    List<OCDPrice>  list = pt.read(artId, varCond, ptype, plev);
    if (!list.isEmpty())
      return list;

    // The retry happens only when upper-casing changes the condition, so an upper-case condition
    // isn't looked up twice.
    String  uvarCond = Strings.gToUpper(varCond);
    if (uvarCond.equals(varCond))
      return Collections.emptyList();

    return pt.read(artId, uvarCond, ptype, plev);
  }


  @Override
  List<String>  fetchTableKeys(String tname) throws DataAccessException
  {
    // The key table is created on every call and not cached. It is optional, so a missing "_tdf"
    // table gives an empty list rather than an exception.
    ValueSetKeyTable  ktb = new ValueSetKeyTable(this, openDatabase(), tname);
    if (!ktb.open())
      return Collections.emptyList();

    return ktb.read();
  }


  @Override
  String  fetchPropInfo(PropId pid, String propKey, String info, String category) throws DataAccessException
  {
    PropInfoTable pit = openPropInfoTable();
    if (pit == null)
      return "";

    // first, try entry with specified property name and property class

    String  text  = pit.read(pid.propClass(), pid.propName(), "", info, category);

    if (!text.isEmpty())
      return text;


    // second, try general entry with specified property key

    text = pit.read("", "", propKey, info, category);

    if (!text.isEmpty())
      return text;


    // third, try general entry with specified info ID

    return pit.read("", "", "", info, category);
  }


  //---------------------------------------------------------------------------------------------------------------
  //  text util
  //---------------------------------------------------------------------------------------------------------------

  /**
   *  Returns the text line with the lowest line number for the specified text number and language. In case of a
   *  missing text or language an empty text is returned.
   *
   *  @param  tableName     the table name ('ocd_artshorttext', 'ocd_artlongtext' etc.)
   *  @param  tableBit      the bit for this text table
   *  @param  textNr        the text number
   *  @param  language      the language
   *
   *  @return
   *    The text. An empty string if the text number is valid, but a missing language is requested.
   */
  private String  getText_1(String tableName, int tableBit, String textNr, String language)
  {
    try
    {
      TextTable  t = openTextTable(tableName, tableBit);
      if (t == null)
        return "";

      return t.getText_1(textNr, language);
    }
    catch (DataAccessException ex)
    {
      log().warn(ex, "failed to read text_1 from table '%s', ID '%s', language '%s'", tableName, textNr, language);
      return "";
    }
  }


  /**
   *  Returns all text objects with the specified text number and language.
   *
   *  @param  tableName     the table name ('ocd_artshorttext', 'ocd_artlongtext' etc.)
   *  @param  tableBit      the bit for this text table
   *  @param  textNr        the text number
   *  @param  language      the language
   *
   *  @return
   *    The texts in the order specified in the database.
   */
  private List<String>  getText_N(String tableName, int tableBit, String textNr, String language)
  {
    try
    {
      TextTable  t = openTextTable(tableName, tableBit);
      if (t == null)
        return Collections.emptyList();

      return t.getText_N(textNr, language);
    }
    catch (DataAccessException ex)
    {
      log().warn(ex, "failed to read text_N from table '%s', ID '%s', language '%s'", tableName, textNr, language);
      return Collections.emptyList();
    }
  }


  //---------------------------------------------------------------------------------------------------------------
  //  table names
  //---------------------------------------------------------------------------------------------------------------

  private static final String  TABLE_NAME_ARTSHORTTEXT          = "ocd_artshorttext";
  private static final String  TABLE_NAME_ARTLONGTEXT           = "ocd_artlongtext";
  private static final String  TABLE_NAME_PROPCLASSTEXT         = "ocd_propclasstext";
  private static final String  TABLE_NAME_PROPERTYTEXT          = "ocd_propertytext";
  private static final String  TABLE_NAME_PROPVALUETEXT         = "ocd_propvaluetext";
  private static final String  TABLE_NAME_OPT_PROP_VALUE_TEXT   = "optpropvalue_txt";
  private static final String  TABLE_NAME_PRICETEXT             = "ocd_pricetext";


  //---------------------------------------------------------------------------------------------------------------
  //  table opener
  //---------------------------------------------------------------------------------------------------------------

  /**
   *  Initializes the available table mask.
   *
   *  @param  list          the list of table names from the version table
   */
  private void  initAvailableTableMask(List<String> list)
  {
    int tableMask = 0;

    for (String tname : list)
    {
      Integer tableBit = s_tableBits.get(tname);

      if (tableBit == null)
      {
        log().warn("invalid table name '%s' in version table of '%s'", tname, getPackageId());
        // One unknown name abandons the whole list. The method returns before assigning, so
        // m_availableTableMask stays at REQUIRED_TABLES_MASK, even for the names already
        // processed.
        return;
      } else
      {
        tableMask |= tableBit;
      }
    }

    // The listed set replaces the default mask instead of extending it, so a required table that
    // isn't listed becomes optional. Article, version and article short text are always kept.
    // Example: "article, price" gives 0x0001 | 0x0100, which is widened to 0x10301. A list holding
    // only names mapped to 0 leaves the mask unchanged.
    if (tableMask != 0)
      m_availableTableMask = tableMask | ARTICLE_TABLE_BIT | VERSION_TABLE_BIT | ART_SHORT_TEXT_TABLE_BIT;
  }


  /**
   *  Opens a database required by a table.
   *
   *  @return
   *    the database object
   *
   *  @throws DataAccessException
   *    if the database can't be opened.
   */
  private GDbDatabase  openDatabase() throws DataAccessException
  {
    // The database is opened once per object and shared by all tables. The table openers call this
    // while already holding m_tableLock, and Java monitors are reentrant for the same thread.
    synchronized (m_tableLock)
    {
      if (m_db != null)
        return m_db;

      URI uri = getProductDatabaseURI();
      // A null URI throws on every call, because m_db stays null.
      if (uri == null)
        throw new DataAccessException("can't open product database for '%s' (empty database URI)", getPackageId());

      try
      {
        m_db = GDbDatabase.openDatabase(uri);
      }
      catch (GDbException ex)
      {
        throw new DataAccessException(ex, "can't open product database '%s': %s", uri, ex.getStatus().getErrorMessage());
      }

      return m_db;
    }
  }


  /**
   *  Returns the article table.
   *
   *  @throws DataAccessException
   *    if the table can't be opened.
   */
  private ArticleTable  openArticleTable() throws DataAccessException
  {
    synchronized (m_tableLock)
    {
      if (m_articleTable != null)
        return m_articleTable;

      // The Article table is mandatory, so open() either succeeds or throws.

      ArticleTable  t = new ArticleTable(this, openDatabase());
      boolean       rc;

      rc = t.open();
      assert rc;

      return (m_articleTable = t);
    }
  }


  /**
   *  Returns the PropClass table.
   *
   *  @throws DataAccessException
   *    if the table can't be opened.
   */
  private PropClassTable  openPropClassTable() throws DataAccessException
  {
    // A table is optional exactly when the version table didn't list it. Only optional misses are
    // remembered in m_missingOptTableMask, so the table isn't looked for again. A missing required
    // table makes open() throw on every call. The same pattern holds for the other table openers
    // below.
    final boolean optional = ((m_availableTableMask & PROP_CLASS_TABLE_BIT) == 0);

    synchronized (m_tableLock)
    {
      if (m_propClassTable != null)
        return m_propClassTable;

      if (optional && ((m_missingOptTableMask & PROP_CLASS_TABLE_BIT) != 0))
        return null; // previous optional open attempt failed

      PropClassTable  t = new PropClassTable(this, openDatabase(), optional);

      if (!t.open())
      {
        // open() returns false only for an optional table whose name the database rejects. A
        // required table throws instead.
        assert optional;
        m_missingOptTableMask |= PROP_CLASS_TABLE_BIT;
        return null;
      }

      m_propClassTable = t;
      return t;
    }
  }


  /**
   *  Returns the Property table.
   *
   *  @throws DataAccessException
   *    if the table can't be opened.
   */
  private PropertyTable  openPropertyTable() throws DataAccessException
  {
    final boolean optional = ((m_availableTableMask & PROPERTY_TABLE_BIT) == 0);

    synchronized (m_tableLock)
    {
      if (m_propertyTable != null)
        return m_propertyTable;

      if (optional && ((m_missingOptTableMask & PROPERTY_TABLE_BIT) != 0))
        return null; // previous optional open attempt failed

      PropertyTable  t = new PropertyTable(this, openDatabase(), optional);

      if (!t.open())
      {
        assert optional;
        m_missingOptTableMask |= PROPERTY_TABLE_BIT;
        return null;
      }

      m_propertyTable = t;
      return t;
    }
  }


  /**
   *  Returns the OptProperty table.
   *
   *  @throws DataAccessException
   *    if the table can't be opened.
   */
  private OptPropertyTable  openOptPropertyTable() throws DataAccessException
  {
    final boolean optional = ((m_availableTableMask & OPT_PROPERTY_TABLE_BIT) == 0);

    synchronized (m_tableLock)
    {
      if (m_optPropertyTable != null)
        return m_optPropertyTable;

      if (optional && ((m_missingOptTableMask & OPT_PROPERTY_TABLE_BIT) != 0))
        return null; // previous optional open attempt failed

      GDbDatabase       db = openDatabase();
      OptPropertyTable  t  = new OptPropertyTable(this, db, optional);

      if (!t.open())
      {
        assert optional;
        m_missingOptTableMask |= OPT_PROPERTY_TABLE_BIT;
        return null;
      }

      m_optPropertyTable = t;
      return t;
    }
  }


  /**
   *  Returns the ArtBase table.
   *
   *  @throws DataAccessException
   *    if the table can't be opened.
   */
  private ArtBaseTable  openArtBaseTable() throws DataAccessException
  {
    final boolean optional = ((m_availableTableMask & ART_BASE_TABLE_BIT) == 0);

    synchronized (m_tableLock)
    {
      if (m_artBaseTable != null)
        return m_artBaseTable;

      if (optional & ((m_missingOptTableMask & ART_BASE_TABLE_BIT) != 0))
        return null; // previous optional open attempt failed

      ArtBaseTable  t = new ArtBaseTable(this, openDatabase(), optional);

      if (!t.open())
      {
        assert optional;
        m_missingOptTableMask |= ART_BASE_TABLE_BIT;
        return null;
      }

      m_artBaseTable = t;
      return t;
    }
  }


  /**
   *  Returns the PropertyValue table.
   *
   *  @throws DataAccessException
   *    if the table can't be opened.
   */
  private PropertyValueTable  openPropertyValueTable() throws DataAccessException
  {
    final boolean optional = ((m_availableTableMask & PROPERTY_VALUE_TABLE_BIT) == 0);

    synchronized (m_tableLock)
    {
      if (m_propertyValueTable != null)
        return m_propertyValueTable;

      if (optional && ((m_missingOptTableMask & PROPERTY_VALUE_TABLE_BIT) != 0))
        return null; // previous optional open attempt failed

      GDbDatabase         db = openDatabase();
      PropertyValueTable  t  = new PropertyValueTable(this, db, optional);

      if (!t.open())
      {
        assert optional;
        m_missingOptTableMask |= PROPERTY_VALUE_TABLE_BIT;
        return null;
      }

      m_propertyValueTable = t;
      return t;
    }
  }


  /**
   *  Returns the RelationObj table.
   *
   *  @throws DataAccessException
   *    if the table can't be opened.
   */
  private RelationObjTable  openRelationObjTable() throws DataAccessException
  {
    final boolean optional = ((m_availableTableMask & RELATION_OBJ_TABLE_BIT) == 0);

    synchronized (m_tableLock)
    {
      if (m_relationObjTable != null)
        return m_relationObjTable;

      if (optional && ((m_missingOptTableMask & RELATION_OBJ_TABLE_BIT) != 0))
        return null; // previous optional open attempt failed

      GDbDatabase       db = openDatabase();
      RelationObjTable  t  = new RelationObjTable(this, db, optional);

      if (!t.open())
      {
        assert optional;
        m_missingOptTableMask |= RELATION_OBJ_TABLE_BIT;
        return null;
      }

      m_relationObjTable = t;
      return t;
    }
  }


  /**
   *  Returns the Relation table.
   *
   *  @throws DataAccessException
   *    if the table can't be opened.
   */
  private RelationTable  openRelationTable() throws DataAccessException
  {
    final boolean optional = ((m_availableTableMask & RELATION_TABLE_BIT) == 0);

    synchronized (m_tableLock)
    {
      if (m_relationTable != null)
        return m_relationTable;

      if (optional && ((m_missingOptTableMask & RELATION_TABLE_BIT) != 0))
        return null; // previous optional open attempt failed

      RelationTable  t = new RelationTable(this, openDatabase(), optional);

      if (!t.open())
      {
        assert optional;
        m_missingOptTableMask |= RELATION_TABLE_BIT;
        return null;
      }

      m_relationTable = t;
      return t;
    }
  }


  /**
   *  Returns the Price table.
   *
   *  @throws DataAccessException
   *    if the table can't be opened.
   */
  private PriceTable  openPriceTable() throws DataAccessException
  {
    final boolean optional = ((m_availableTableMask & PRICE_TABLE_BIT) == 0);

    synchronized (m_tableLock)
    {
      if (m_priceTable != null)
        return m_priceTable;

      if (optional && ((m_missingOptTableMask & PRICE_TABLE_BIT) != 0))
        return null; // previous optional open attempt failed

      PriceTable  t = new PriceTable(this, openDatabase(), optional);

      if (!t.open())
      {
        assert optional;
        m_missingOptTableMask |= PRICE_TABLE_BIT;
        return null;
      }

      m_priceTable = t;
      return t;
    }
  }


  /**
   *  Returns the Version table.
   *
   *  @throws DataAccessException
   *    if the table can't be opened.
   */
  private VersionTable  openVersionTable() throws DataAccessException
  {
    synchronized (m_tableLock)
    {
      if (m_versionTable != null)
        return m_versionTable;

      VersionTable  t = new VersionTable(this, openDatabase());
      // The return value is ignored because the version table is constructed as required, so
      // open() either returns true or throws.
      t.open();

      return (m_versionTable = t);
    }
  }


  /**
   *  Closes the version table. Called by initialize() after the OCD version was read from that table.
   */
  private void  closeVersionTable()
  {
    synchronized (m_tableLock)
    {
      if (m_versionTable == null)
        return;

      m_versionTable.close();
      m_versionTable = null;
    }
  }


  /**
   *  Returns the PropertyMap table.
   *
   *  @throws DataAccessException
   *    if the table can't be opened.
   */
  private PropertyMapTable  openPropertyMapTable() throws DataAccessException
  {
    synchronized (m_tableLock)
    {
      if (m_propertyMapTable != null)
        return m_propertyMapTable;

      // property_map isn't in the available mask. It is always opened as optional, so its absence
      // is cached after the first attempt.
      if ((m_missingOptTableMask & PROPERTY_MAP_TABLE_BIT) != 0)
        return null; // previous optional open attempt failed

      PropertyMapTable  t = new PropertyMapTable(this, openDatabase());

      if (!t.open())
      {
        m_missingOptTableMask |= PROPERTY_MAP_TABLE_BIT;
        return null;
      }

      m_propertyMapTable = t;
      return t;
    }
  }


  /**
   *  Returns the CodeScheme table.
   *
   *  @throws DataAccessException
   *    if the table can't be opened.
   */
  private CodeSchemeTable  openCodeSchemeTable() throws DataAccessException
  {
    final boolean optional = ((m_availableTableMask & CODE_SCHEME_TABLE_BIT) == 0);

    synchronized (m_tableLock)
    {
      if (m_codeSchemeTable != null)
        return m_codeSchemeTable;

      if (optional && ((m_missingOptTableMask & CODE_SCHEME_TABLE_BIT) != 0))
        return null; // previous optional open attempt failed

      CodeSchemeTable  t = new CodeSchemeTable(this, openDatabase(), optional);

      if (!t.open())
      {
        assert optional;
        m_missingOptTableMask |= CODE_SCHEME_TABLE_BIT;
        return null;
      }

      m_codeSchemeTable = t;
      return t;
    }
  }


  /**
   *  Returns the PropInfo table.
   *
   *  @throws DataAccessException
   *    if the table can't be opened.
   */
  private PropInfoTable  openPropInfoTable() throws DataAccessException
  {
    synchronized (m_tableLock)
    {
      if (m_propInfoTable != null)
        return m_propInfoTable;

      // propinfo is handled like property_map: always optional, and its absence is cached after
      // the first try.
      if ((m_missingOptTableMask & PROP_INFO_TABLE_BIT) != 0)
        return null; // previous optional open attempt failed

      PropInfoTable t = new PropInfoTable(this, openDatabase());

      if (!t.open())
      {
        m_missingOptTableMask |= PROP_INFO_TABLE_BIT;
        return null;
      }

      m_propInfoTable = t;
      return t;
    }
  }


  /**
   *  Returns the text table with the specified name (ocd_artshorttext, ocd_artlongtext, ocd_propclasstext etc.).
   *
   *  @param  tableName     the table name
   *  @param  tableBit      the bit of the text table to be opened
   *
   *  @return
   *    the table, null if an optional table is missing
   *
   *  @throws DataAccessException
   *    if the table can't be opened.
   */
  private TextTable  openTextTable(String tableName, int tableBit) throws DataAccessException
  {
    // Text tables are cached by name, but their absence is cached by bit. ocd_propvaluetext serves
    // both getPropValueText_1() and getPropValueText_N() through the same name and bit.
    final boolean optional = ((m_availableTableMask & tableBit) == 0);

    synchronized (m_tableLock)
    {
      TextTable  t = m_textTables.get(tableName);
      if (t != null)
        return t;


      if (optional && ((m_missingOptTableMask & tableBit) != 0))
        return null; // previous optional open attempt failed

      t = new TextTable(this, openDatabase(), tableName, optional);
      if (!t.open())
      {
        assert optional;
        m_missingOptTableMask |= tableBit;
        return null;
      }

      m_textTables.put(tableName, t);

      return t;
    }
  }


  /**
   *  Returns the table with the specified table name.
   *
   *  @param  tableName     name of the table
   *
   *  @throws DataAccessException
   *    if the table can't be opened (or already failed to open once).
   */
  private ValueSetTable  openValueSetTable(String tableName) throws DataAccessException
  {
    synchronized (m_tableLock)
    {
      ValueSetTable vst = m_valueSetTables.get(tableName);
      if (vst != null)
        return vst;

      // A key mapped to null records an earlier attempt that failed before the table was opened.
      // Such a name is reported as missing instead of being opened again.
      if (m_valueSetTables.containsKey(tableName))
        throw new MissingTableException("ValueSet table '%s' of '%s' couldn't be opened (didn't try again)",
          tableName, getPackageId());


      try
      {
        ValueSetTable t = new ValueSetTable(this, openDatabase(), tableName);
        boolean rc = t.open();
        // The value set table is constructed as required, so open() either returns true or throws.
        assert rc;

        return (vst = t);
      }
      finally
      {
        // This runs on success and on exceptions alike, so each value set name gets at most one
        // open attempt per product database object.
        m_valueSetTables.put(tableName, vst); // next open attempt will be rejected
      }
    }
  }


  /**
   *  Processes and merges options from an EPDF product database.
   *
   *  @param  options       the options read from the EPDF product database (name, unused, value)
   *  @param  newOptions    receives the processed options
   */
  private void  processEPDFProductDbOptions(List<Triple<String,String,String>> options,
    EnumMap<OCDOptionKey, String> newOptions)
  {
    for (var option : options)
    {
      String        name  = option.getFirst();
      String        value = option.getThird();
      OCDOptionKey  key;

      switch (name)
      {
        case "@IgnoreCase"                -> key = OCDOptionKey.IgnoreCase;
        case "@NoOptionalRestrictable"    -> key = OCDOptionKey.NoOptionalRestrictable;
        case "@PreselectRestrictable"     -> key = OCDOptionKey.PreselectRestrictable;
        case "@SymbolEscapeMode"          -> key = OCDOptionKey.SymbolEscapeMode;
        case "@SymbolPrefix"              -> key = OCDOptionKey.SymbolPrefix;
        case "@ObligatoryPropCheck"       -> key = OCDOptionKey.ObligatoryPropCheck;
        case "@CompleteEAN"               -> key = OCDOptionKey.FinalArtNrIsComplete;
        case "@VarCondMode"               -> key = OCDOptionKey.VarCondMode;
        case "@MultiplyPricingFactors"    -> key = OCDOptionKey.MultiplyPricingFactors;
        case "@AllowWrongPropClassRefs"   -> key = OCDOptionKey.AllowWrongPropClassRefs;
        case "@VarCodeType"               -> key = OCDOptionKey.VarCodeType;
        case "@SpecSeparator"             -> key = OCDOptionKey.VarCodeSep;
        case "@VarCodeValueSep"           -> key = OCDOptionKey.VarCodeValueSep;
        case "@VarCodeMode"               -> key = OCDOptionKey.VarCodeVisibility;
        case "@InvalidVarCodeChar"        -> key = OCDOptionKey.VarCodeInvisibleChar;
        case "@VoidValVarCodeChar"        -> key = OCDOptionKey.VarCodeUnselectChar;
        case "@FixVarCodeValLen"          ->
                                             {
                                             // A non-zero length flag becomes "0" and zero becomes
                                             // "1". A value that doesn't parse is passed through
                                             // unchanged.
                                             try
                                             {
                                               value = ((Strings.gParseInt(value) != 0) ? "0" : "1"); // meaning reversed here
                                             }
                                             catch (ParseException ex) {}
                                             key = OCDOptionKey.VarCodeTrim;
                                             }

        case "@ShowExtraCharge4Value"     -> key = OCDOptionKey.ShowExtraCharge4Value;
        default                           ->
                                             {
                                             log().info("EPDF option '%s=%s' not supported in '%s'",
                                               name, value, getPackageId());
                                             // Unknown option names are logged at info level and
                                             // skipped, so they never reach newOptions.
                                             continue;
                                             }
      }

      // A null value leaves any earlier entry for the key in place. A later option with the same
      // key overwrites an earlier one.
      if (value != null)
        newOptions.put(key, value);
    }
  }


  /**
   *  Converts a date string in the format YYYYMMDD to a date.
   *
   *  @param  str           the date string
   *
   *  @return
   *    the date, null if the string isn't a valid date
   */
  private static DateTime  stringToDate(String str)
  {
    // Exactly eight ASCII digits are accepted, read as YYYYMMDD. A sign, blank or separator
    // anywhere rejects the string.
    if (str.length() != 8)
      return null;

    int year  = 0;
    int month = 0;
    int day   = 0;

    for (int i = 0; i < 8; ++i)
    {
      char  c = str.charAt(i);

      if (!CType.isAsciiDigit(c))
        return null;

      int   digit = c - '0';

      switch (i)
      {
        case 0:
        case 1:
        case 2:
        case 3:
          year = year * 10 + digit;
          break;

        case 4:
        case 5:
          month = month * 10 + digit;
          break;

        case 6:
        case 7:
          day = day * 10 + digit;
          break;

        default:
          break;
      }
    }

    // The loop checks only the format. Any combination that DateTime rejects with
    // IllegalArgumentException maps to null as well.
    try
    {
      return new DateTime(year, month, day);
    }
    catch (IllegalArgumentException ex)
    {
      return null;
    }
  }


  //---------------------------------------------------------------------------------------------------------------
  //  class Field
  //---------------------------------------------------------------------------------------------------------------

  /**
   *  The field objects are used for creating a {@link GDbStructure} object and to store the corresponding field
   *  ID of the opened table.
   */
  private static final class Field
  {
    final GDbField  gdbField;
    int             fieldId;


    Field(String name, GDbFieldType type)
    {
      gdbField = new GDbField(name, type);
      // Stays -1 until Table.open() resolves the column. The Field objects belong to one table
      // instance, which writes the IDs into them.
      fieldId  = -1;
    }


    Field(String name, GDbFieldType type, int size)
    {
      gdbField = new GDbField(name, type, size);
      fieldId  = -1;
    }


    Field(String name, GDbFieldType type, int size, int index, boolean isKey)
    {
      gdbField = new GDbField(name, type, size, index, isKey);
      fieldId  = -1;
    }

  }; // Field


  //---------------------------------------------------------------------------------------------------------------
  //  abstract class Table
  //---------------------------------------------------------------------------------------------------------------

  /**
   *  Base class of some table read operations. This is not a simple wrapper around a table structure but a
   *  base class for the table implementations OCD requires.
   */
  private static abstract class Table
  {
    //-------------------------------------------------------------------------------------------------------------
    //  fields
    //-------------------------------------------------------------------------------------------------------------

    private final OCDGDbProductDb m_prodDb;
    private final GDbDatabase     m_db;
    private final String          m_tableName;
    private final boolean         m_optional;

    private GDbTable              m_table;
    private GDbStructure          m_structure;


    //-------------------------------------------------------------------------------------------------------------
    //  constructors
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Constructor. Use open() before calling other methods.
     *
     *  @param  prodDb        the owner of this object
     *  @param  db            the database
     *  @param  tableName     name of the table
     */
    Table(OCDGDbProductDb prodDb, GDbDatabase db, String tableName)
    {
      // The short constructor makes the table required.
      this(prodDb, db, tableName, false);
    }


    /**
     *  Constructor.
     *
     *  @param  prodDb        the owner of this object
     *  @param  db            the database
     *  @param  tableName     name of the table
     *  @param  optional      true if the table is optional, false for required tables
     */
    Table(OCDGDbProductDb prodDb, GDbDatabase db, String tableName, boolean optional)
    {
      assert prodDb != null;
      assert db != null;
      assert tableName != null;

      m_prodDb    = prodDb;
      m_db        = db;
      m_tableName = tableName;
      m_optional  = optional;
    }


    //-------------------------------------------------------------------------------------------------------------
    //  open / close
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Opens the table for this object (and initializes this object). Does nothing if we already have an open
     *  GDbTable object.
     *
     *  @return
     *    true on success, false if an optional table couldn't be opened.
     *
     *  @throws DataAccessException
     *    if a non-optional table couldn't be opened or the table structure is invalid.
     */
    final boolean open() throws DataAccessException
    {
      if (m_table != null)
        return true;

      String                tname   = getTableName();
      List<Field>           fields  = getFields();
      GDbStructure          str     = new GDbStructure();
      String                errMsg  = null;

      // openTable receives every field of getFields(), so a subclass must complete its field list
      // in its constructor, before open() is called.
      for (Field field : fields)
        str.appendField(field.gdbField);


      try
      {
        // errMsg is switched before each step, so the catch block names the step that failed.
        errMsg = "failed to open table '%s' of product database '%s': %s";
        GDbTable t = m_db.openTable(tname, str);

        errMsg = "failed to get structure of table '%s' of product database '%s': %s";
        GDbStructure str2 = t.getStructure();

        for (Field field : fields)
        {
          // Field IDs are resolved by name from the structure the database reports, so the column
          // order of the table may differ from getFields(). Every listed field must exist, for
          // optional tables as well. A missing column throws MissingFieldException instead of
          // returning false.
          field.fieldId = str2.getFieldId(field.gdbField.getName());
          if (field.fieldId < 0)
          {
            throw new MissingFieldException("field '%s' missing in table '%s' of product database '%s'",
              field.gdbField.getName(), tname, m_db.getName());
          }
        }

        // m_table is set only after every field ID has resolved. A failed open leaves the object
        // unopened, and a later open() tries again.
        m_table     = t;
        m_structure = str2;

        return true;
      }
      catch (GDbException ex)
      {
        GDbStatus status = ex.getStatus();

        // Only ErrInvTableName counts as a missing table. Any other status is a failure, even for
        // an optional table.
        if (status != GDbStatus.ErrInvTableName)
        {
          throw new DataAccessException(ex, errMsg, tname, m_db.getName(), status.getErrorMessage());
        }
        else if (!m_optional)
        {
          throw new MissingTableException(ex, errMsg, tname, m_db.getName(), status.getErrorMessage());
        }
        else
        {
          return false;
        }
      }
    }


    /**
     *  Closes the table for this object.
     */
    final void  close()
    {
      try
      {
        // If closeTable() throws, m_table stays set and the error is only logged.
        if (m_table != null)
        {
          m_table.closeTable();

          m_table     = null;
          m_structure = null;
        }
      }
      catch (GDbException ex)
      {
        log().err(ex, "failed to close table '%s' of product database '%s': %s",
          m_tableName, getPackageId(), ex.getStatus().getErrorMessage());
      }
    }


    //-------------------------------------------------------------------------------------------------------------
    //  abstract methods
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Returns the table fields.
     *
     *  @return
     *    The list of fields.
     */
    abstract List<Field>  getFields();


    //-------------------------------------------------------------------------------------------------------------
    //  access
    //-------------------------------------------------------------------------------------------------------------

    final IApplication  getApp()
    {
      return m_prodDb.getApp();
    }


    final ILogger  log()
    {
      return m_prodDb.log();
    }


    /**
     *  Returns the table name.
     *
     *  @return
     *    the table name
     */
    final String  getTableName()
    {
      return m_tableName;
    }


    /**
     *  Returns the product database.
     *
     *  @return
     *    the product database
     */
    final OCDGDbProductDb  getProductDb()
    {
      return m_prodDb;
    }


    /**
     *  Returns this object's table. Meant to be used by subclasses for direct GDbTable access where the methods
     *  below aren't appropriate.
     *
     *  @return
     *    the table object
     */
    final GDbTable  getTable()
    {
      return m_table;
    }


    /**
     *  Returns the ID of the EPDF package this table belongs to.
     *
     *  @return
     *    the package ID
     */
    final PackageId  getPackageId()
    {
      return m_prodDb.getPackageId();
    }


    //-------------------------------------------------------------------------------------------------------------
    //  lookup
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Looks up all keys that match the specified key.
     *
     *  @param  gdbKey        the key to be looked up
     *
     *  @return
     *    a list of records (empty if no matches found)
     *
     *  @throws DataAccessException
     *    if the key couldn't be looked up.
     */
    final List<GDbRecord> lookupKey(GDbKey gdbKey) throws DataAccessException
    {
      try
      {
        return m_table.lookupKey(gdbKey);
      }
      catch (GDbException ex)
      {
        throw new DataAccessException(ex, "failed to lookup key '%s' in table '%s' of '%s': %s",
                    gdbKey.getValue(), m_tableName, m_prodDb.getPackageId(), ex.getStatus().getErrorMessage());
      }
    }


    /**
     *  Looks up all keys that match the specified list of keys.
     *
     *  @param  keyList       array of keys to be looked up
     *
     *  @return
     *    a list of records (empty if no matches found)
     *
     *  @throws DataAccessException
     *    if the keys couldn't be looked up.
     */
    final List<GDbRecord> lookupKeys(GDbKey[] keyList) throws DataAccessException
    {
      try
      {
        return m_table.lookupKeys(keyList);
      }
      catch (GDbException ex)
      {
        // The keys are joined with ";" only for the error message.
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < keyList.length; ++i)
        {
          if (i != 0)
            sb.append(';');

          sb.append(keyList[i].getValue());
        }

        throw new DataAccessException(ex, "failed to lookup key '%s' in table '%s' of '%s': %s",
                    sb, m_tableName, m_prodDb.getPackageId(), ex.getStatus().getErrorMessage());
      }
    }


  }; // abstract class Table


  //---------------------------------------------------------------------------------------------------------------
  //  table ocd_article
  //---------------------------------------------------------------------------------------------------------------

  private static final class ArticleTable extends Table
  {
    //-------------------------------------------------------------------------------------------------------------
    //  fields
    //-------------------------------------------------------------------------------------------------------------

    private final ArrayList<Field>  m_fields      = new ArrayList<>(11);

    private final Field             m_articleNr;
    private final Field             m_artType;
    private final Field             m_manufacturer;
    private final Field             m_series;
    private final Field             m_shortTextNr;
    private final Field             m_longTextNr;
    private final Field             m_relObj;
    private final Field             m_fastSupply;
    private final Field             m_discountable;
    private final Field             m_orderUnit;
    private final Field             m_schemeId;


    //-------------------------------------------------------------------------------------------------------------
    //  constructors
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Constructor.
     *
     *  @param  prodDb        the owner of this object
     *  @param  db            the database object
     */
    ArticleTable(OCDGDbProductDb prodDb, GDbDatabase db)
    {
      super(prodDb, db, "ocd_article");

      m_fields.add(m_articleNr    = new Field("article_nr"  , GDbFieldType.String, 0, 0, true));
      m_fields.add(m_artType      = new Field("art_type"    , GDbFieldType.String, 1));
      m_fields.add(m_manufacturer = new Field("manufacturer", GDbFieldType.String));
      m_fields.add(m_series       = new Field("series"      , GDbFieldType.String));
      m_fields.add(m_shortTextNr  = new Field("short_textnr", GDbFieldType.String));
      m_fields.add(m_longTextNr   = new Field("long_textnr" , GDbFieldType.String));
      m_fields.add(m_relObj       = new Field("rel_obj"     , GDbFieldType.UInt));
      m_fields.add(m_fastSupply   = new Field("fast_supply" , GDbFieldType.UInt));

      // The discountable column exists only from OCD 4.0 on, so it is listed only then. Otherwise
      // open() would fail on older tables.
      if (!hasDiscountableField())
        m_discountable = null;
      else
        m_fields.add(m_discountable = new Field("discountable" , GDbFieldType.UInt, 1));

      m_fields.add(m_orderUnit    = new Field("order_unit"   , GDbFieldType.String, 3));
      m_fields.add(m_schemeId     = new Field("scheme_id"    , GDbFieldType.String));
    }


    //-------------------------------------------------------------------------------------------------------------
    //  table read operations
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Reads the table ocd_article and updates the article object as follows:
     *
     *  - ArtType
     *  - Manufacturer
     *  - Series
     *  - ShortTextNr
     *  - LongTextNr
     *  - RelObj
     *  - FastSupply
     *  - OrderUnit
     *  - SchemeId
     *
     *  @param  a             article to be updated
     */
    void  read(OCDArticle a) throws DataAccessException, DataNotFoundException
    {
      String            mnfrId  = a.getManufacturerId();
      String            serId   = a.getSeriesId();
      String            artId   = a.getArticleId();
      // The lookup uses the article number alone. Manufacturer and series are filtered afterwards,
      // so an empty ID from fetchArticle() acts as a wildcard.
      List<GDbRecord>   list    = new ArrayList<>(lookupKey(new GDbKey(m_articleNr.fieldId, artId)));


      // filter invalid entries (and filter only once for the sake of speed)

      for (Iterator<GDbRecord> iter = list.iterator(); iter.hasNext(); )
      {
        GDbRecord r = iter.next();

        if ((!mnfrId.isEmpty() && !mnfrId.equals(r.getStringField(m_manufacturer.fieldId)))
          || (!serId.isEmpty() && !serId.equals(r.getStringField(m_series.fieldId))))
        {
          iter.remove();
        }
      }


      // check key

      final int size = list.size();

      if (size == 0)
      {
        throw new DataNotFoundException("key '%s/%s/%s' not found in table '%s' of '%s'",
          mnfrId, serId, artId, getTableName(), getPackageId());
      }

      // Several matches are tolerated, and the first remaining record wins.
      if (size > 1)
      {
        log().warn("%d entries for key '%s/%s/%s' in table '%s' of '%s'",
          list.size(), mnfrId, serId, artId, getTableName(), getPackageId());
      }


      // update article object with data from first found record

      GDbRecord r = list.get(0);

      a._setArticleType(r.getStringField(m_artType.fieldId));
      // Manufacturer and series are taken from the record, which fills in IDs left empty in the
      // request.
      a._setManufacturerId(r.getStringField(m_manufacturer.fieldId));
      a._setSeriesId(r.getStringField(m_series.fieldId));
      a._setShortTextId(r.getStringField(m_shortTextNr.fieldId));
      a._setLongTextId(r.getStringField(m_longTextNr.fieldId));
      a._setRelObjId((int)r.getUIntField(m_relObj.fieldId));
      a._setFastSupply((int)r.getUIntField(m_fastSupply.fieldId));
      a._setOrderUnit(r.getStringField(m_orderUnit.fieldId));
      a._setSchemeId(r.getStringField(m_schemeId.fieldId));
    }


    /**
     *  Returns a list of all article IDs found for the specified manufacturer and series ID.
     *
     *  @param  mnfrId        the manufacturer ID
     *  @param  serId         the series ID
     *
     *  @return
     *    the article IDs (empty if the specified manufacturer/series pair wasn't found)
     */
    List<String>  readArticleIds(String mnfrId, String serId) throws DataAccessException
    {
      // Unlike read(), both IDs are part of the lookup key here instead of being filtered
      // afterwards.
      GDbKey          k0    = new GDbKey(m_manufacturer.fieldId, mnfrId);
      GDbKey          k1    = new GDbKey(m_series.fieldId, serId);
      List<GDbRecord> list  = lookupKeys(new GDbKey[] { k0, k1 });
      final int       size  = list.size();

      if (size == 0)
      {
        // Misses are logged only when OCD_REL_DEBUG is non-zero, so an unknown manufacturer and
        // series pair is silent by default.
        if (Constants.OCD_REL_DEBUG != 0)
          log().info("key '%s;%s' not found in table '%s' of '%s'", mnfrId, serId, getTableName(), getPackageId());

        return Collections.emptyList();
      }

      ArrayList<String> outList = new ArrayList<>(size);

      for (GDbRecord r : list)
        outList.add(r.getStringField(m_articleNr.fieldId));

      return outList;
    }


    //-------------------------------------------------------------------------------------------------------------
    //  overridden Table methods
    //-------------------------------------------------------------------------------------------------------------

    @Override
    List<Field>  getFields()
    {
      return m_fields;
    }


    //-------------------------------------------------------------------------------------------------------------
    //  others
    //-------------------------------------------------------------------------------------------------------------

    private boolean  hasDiscountableField()
    {
      return (getProductDb().getOCDVersion().compare(4, 0) >= 0);
    }


  } // ArticleTable


  //---------------------------------------------------------------------------------------------------------------
  //  table ocd_propertyclass
  //---------------------------------------------------------------------------------------------------------------

  private static final class PropClassTable extends Table
  {
    //-------------------------------------------------------------------------------------------------------------
    //  fields
    //-------------------------------------------------------------------------------------------------------------

    private final Field[]           m_fields;

    private final Field             m_articleNr;
    private final Field             m_posClass;
    private final Field             m_propClass;
    private final Field             m_textNr;
    private final Field             m_relObj;


    //-------------------------------------------------------------------------------------------------------------
    //  constructors
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Constructor.
     *
     *  @param  prodDb        the owner of this object
     *  @param  db            the database object
     *  @param  optional      true if the table is optional
     */
    PropClassTable(OCDGDbProductDb prodDb, GDbDatabase db, boolean optional)
    {
      super(prodDb, db, "ocd_propertyclass", optional);

      m_fields = new Field[]
      { m_articleNr  = new Field("article_nr", GDbFieldType.String, 0, 0, true),
        m_posClass   = new Field("pos_class", GDbFieldType.UInt),
        m_propClass  = new Field("prop_class", GDbFieldType.String),
        m_textNr     = new Field("textnr", GDbFieldType.String),
        m_relObj     = new Field("rel_obj", GDbFieldType.UInt)
      };
    }


    //-------------------------------------------------------------------------------------------------------------
    //  table read operations
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Reads the table ocd_propertyclass and updates the article object as follows:
     *
     *  - inserts all entries of this table into the article's property class list
     *
     *  NOT called if the table ocd_propertyclass does not exist.
     *
     *  @param  a             article to be updated
     */
    void  read(OCDArticle a) throws DataAccessException
    {
      String            artId = a.getArticleId();
      List<GDbRecord>   list  = lookupKey(new GDbKey(m_articleNr.fieldId, artId));


      // process all found entries (even if the list contains no entry at all)

      for (GDbRecord r : list)
      {
        int posClass  = (int)r.getUIntField(m_posClass.fieldId);

        a._insertPropertyClass(r.getStringField(m_propClass.fieldId), posClass,
          r.getStringField(m_textNr.fieldId), (int)r.getUIntField(m_relObj.fieldId));
      }
    }


    //-------------------------------------------------------------------------------------------------------------
    //  overridden Table methods
    //-------------------------------------------------------------------------------------------------------------

    @Override
    List<Field>  getFields()
    {
      return Arrays.asList(m_fields);
    }

  } // PropClassTable


  //---------------------------------------------------------------------------------------------------------------
  //  table ocd_property
  //---------------------------------------------------------------------------------------------------------------

  private static final class PropertyTable extends Table
  {
    //-------------------------------------------------------------------------------------------------------------
    //  fields
    //-------------------------------------------------------------------------------------------------------------

    private final ArrayList<Field>  m_fields      = new ArrayList<>(15);

    private final Field             m_propClass;
    private final Field             m_property;
    private final Field             m_posProp;
    private final Field             m_propTextNr;
    private final Field             m_relObj;
    private final Field             m_propType;
    private final Field             m_digits;
    private final Field             m_decDigits;
    private final Field             m_needInput;
    private final Field             m_addValues;
    private final Field             m_restrictable;
    private final Field             m_multiOption;    // since OCDv3
    private final Field             m_scope;
    private final Field             m_txtControl;     // since OCDv2.1
    private final Field             m_hintTextId;     // since OCDv4


    //-------------------------------------------------------------------------------------------------------------
    //  constructors
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Constructor.
     *
     *  @param  prodDb        the owner of this object
     *  @param  db            the database object
     *  @param  optional      true if the table is optional
     */
    PropertyTable(OCDGDbProductDb prodDb, GDbDatabase db, boolean optional)
    {
      super(prodDb, db, "ocd_property", optional);

      // initialize fields

      m_fields.add(m_propClass   = new Field("prop_class" , GDbFieldType.String, 0, 0, true));
      m_fields.add(m_property    = new Field("property"   , GDbFieldType.String));
      m_fields.add(m_posProp     = new Field("pos_prop"   , GDbFieldType.UInt));
      m_fields.add(m_propTextNr  = new Field("prop_textnr", GDbFieldType.String));
      m_fields.add(m_relObj      = new Field("rel_obj"    , GDbFieldType.UInt));
      m_fields.add(m_propType    = new Field("prop_type"  , GDbFieldType.String, 1));
      m_fields.add(m_digits      = new Field("digits"     , GDbFieldType.UInt));
      m_fields.add(m_decDigits   = new Field("dec_digits" , GDbFieldType.UInt));
      m_fields.add(m_needInput   = new Field("need_input" , GDbFieldType.UInt, 1));
      m_fields.add(m_addValues   = new Field("add_values" , GDbFieldType.UInt, 1));
      m_fields.add(m_restrictable= new Field("restrictable", GDbFieldType.UInt, 1));

      // Each optional column is added only for OCD versions that define it, because open() fails
      // on any listed column the table lacks.
      if (!hasMultiOption())
        m_multiOption = null;
      else
        m_fields.add(m_multiOption = new Field("multi_option", GDbFieldType.UInt, 1));

      m_fields.add(m_scope       = new Field("scope"      , GDbFieldType.String, 2));

      if (!hasTxtControl())
        m_txtControl = null;
      else
        m_fields.add(m_txtControl = new Field("txt_control", GDbFieldType.String));

      if (!hasHintTextId())
        m_hintTextId = null;
      else
        m_fields.add(m_hintTextId = new Field("hint_text_id", GDbFieldType.String));
    }


    //-------------------------------------------------------------------------------------------------------------
    //  table read operations
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Reads the table ocd_property and fills the specified property class object.
     *
     *  @param  pc            the property class object to be filled
     */
    void  read(OCDPropertyClass pc) throws DataAccessException
    {
      String            pcls  = pc.getPropClass();
      List<GDbRecord>   list  = lookupKey(new GDbKey(m_propClass.fieldId, pcls));

      // The count includes properties the class already holds, so it can be used to size the
      // storage before appending.
      pc.expectedPropertyCount(pc.getProperties().size() + list.size());

      for (GDbRecord r : list)
      {
        String  pname = r.getStringField(m_property.fieldId);
        PropId  pid   = new PropId(pcls, pname);


        // 1: type

        String  typeStr = r.getStringField(m_propType.fieldId);
        PropType type   = convertToType(typeStr);

        // A record with an unknown type or scope is logged and dropped. The rest of the class is
        // still read.
        if (type == PropType.Undefined)
        {
          log().err("property '%s' of '%s' has invalid type '%s'", pid, getPackageId(), typeStr);
          continue;
        }


        // 2: scope

        String  scopeStr  = r.getStringField(m_scope.fieldId);
        PropScope scope   = convertToScope(scopeStr);

        if (scope == PropScope.Undefined)
        {
          log().err("property '%s' of '%s' has invalid scope '%s'", pid, getPackageId(), scopeStr);
          continue;
        }


        // 3: TextControl

        TextControl txtCtrl       = TextControl.DescrAndValue;

        // Before OCD 2.1 there is no txt_control column. An unrecognised code also falls back to
        // DescrAndValue.
        if (hasTxtControl())
          txtCtrl = convertToTextControl(r.getStringField(m_txtControl.fieldId));


        // create property

        int     posProp   = (int)r.getUIntField(m_posProp.fieldId);
        String  propTxtNr = r.getStringField(m_propTextNr.fieldId);
        int     relObj    = (int)r.getUIntField(m_relObj.fieldId);
        int     digits    = (int)r.getUIntField(m_digits.fieldId);
        int     decDigits = (int)r.getUIntField(m_decDigits.fieldId);
        boolean reqInput  = (r.getUIntField(m_needInput.fieldId) != 0);
        boolean reqPVal   = (r.getUIntField(m_addValues.fieldId) != 0);
        boolean restrict  = (r.getUIntField(m_restrictable.fieldId) != 0);

        // enforce consistency

        if (type == PropType.Char)
        {
          decDigits = 0;
        }
        else
        {
          if (digits == 0)
            digits = 1;

          if (decDigits > digits)
            decDigits = digits;

          if (!reqInput)
            reqInput = true;
        }



        pc.appendProperty(new OCDProperty(getProductDb(), pid, posProp, propTxtNr, relObj, type, digits, decDigits,
          reqInput, reqPVal, restrict, scope, txtCtrl));
      }


      // sort properties (=by pos_prop)

      pc.sortProperties();
    }


    //-------------------------------------------------------------------------------------------------------------
    //  overridden Table methods
    //-------------------------------------------------------------------------------------------------------------

    @Override
    List<Field>  getFields()
    {
      return m_fields;
    }


    //-------------------------------------------------------------------------------------------------------------
    //  others
    //-------------------------------------------------------------------------------------------------------------

    private boolean  hasTxtControl()
    {
      return (getProductDb().getOCDVersion().compare(2, 1) >= 0);
    }


    private boolean  hasMultiOption()
    {
      return (getProductDb().getOCDVersion().compare(3, 0) >= 0);
    }


    private boolean  hasHintTextId()
    {
      return (getProductDb().getOCDVersion().compare(4, 0) >= 0);
    }


    /**
     * Exactly one character, "C", "N" or "L", is recognised. Anything else, including an empty
     * string, is Undefined.
     */
    private static PropType  convertToType(String str)
    {
      if (str.length() != 1)
        return PropType.Undefined;

      switch (str.charAt(0))
      {
        case 'C': return PropType.Char;
        case 'N': return PropType.Numeric;
        case 'L': return PropType.Length;
        default:  return PropType.Undefined;
      }
    }


    /**
     * Only "C", "R", "RV" and "RG" are recognised, case-sensitively. Anything else, including an
     * empty string, is Undefined.
     */
    private static PropScope  convertToScope(String str)
    {
      char c;

      if (str.length() == 1)
      {
        c = str.charAt(0);

        if (c == 'C')
          return PropScope.Config;
        else if (c == 'R')
          return PropScope.RelKnowl;
      }
      else if (str.equals("RV"))
      {
        return PropScope.RelKnowlVis;
      }
      else if (str.equals("RG"))
      {
        return PropScope.RelKnowlGraph;
      }

      return PropScope.Undefined;
    }


    /**
     * Only a single digit from 0 to 4 is recognised. Anything else, including an empty string,
     * gives DescrAndValue, the same as a table without txt_control.
     */
    private static TextControl  convertToTextControl(String str)
    {
      if (str.length() == 1)
      {
        switch (str.charAt(0))
        {
          case '0': return TextControl.DescrAndValue;
          case '1': return TextControl.OnlyValue_1_N;
          case '2': return TextControl.DescrAndValue_2_N;
          case '3': return TextControl.OnlyValue_2_N;
          case '4': return TextControl.NoDescrNoValue;
        }
      }

      return TextControl.DescrAndValue;
    }


  } // PropertyTable


  //---------------------------------------------------------------------------------------------------------------
  //  table optproperty_dat
  //---------------------------------------------------------------------------------------------------------------

  private static final class OptPropertyTable extends Table
  {
    //-------------------------------------------------------------------------------------------------------------
    //  fields
    //-------------------------------------------------------------------------------------------------------------

    private final Field[]           m_fields;

    private final Field             m_propClass;
    private final Field             m_property;
    private final Field             m_nSelTextNr;


    //-------------------------------------------------------------------------------------------------------------
    //  constructors
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Constructor.
     *
     *  @param  prodDb        the owner of this object
     *  @param  db            the database object
     *  @param  optional      true if the table is optional
     */
    OptPropertyTable(OCDGDbProductDb prodDb, GDbDatabase db, boolean optional)
    {
      super(prodDb, db, "optproperty_dat", optional);

      m_fields = new Field[]
      { m_propClass   = new Field("prop_class", GDbFieldType.String, 0, 0, true),
        m_property    = new Field("property"  , GDbFieldType.String),
        m_nSelTextNr  = new Field("prop_textnr", GDbFieldType.String)
      };
    }


    //-------------------------------------------------------------------------------------------------------------
    //  table read operations
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Reads the table optproperty_dat and marks optional properties in the specified property class.
     *
     *  @param  pc            the property class object
     */
    void  read(OCDPropertyClass pc) throws DataAccessException
    {
      String            pcls  = pc.getPropClass();
      List<GDbRecord>   list  = lookupKey(new GDbKey(m_propClass.fieldId, pcls));

      // Without records the class keeps its current flags. Once any record exists, every property
      // is first reset to mandatory, and only the listed ones become optional.
      if (list.isEmpty())
        return;

      pc.resetAllToMandatory();

      for (GDbRecord r : list)
      {
        pc.setToOptional(r.getStringField(m_property.fieldId), r.getStringField(m_nSelTextNr.fieldId));
      }
    }


    //-------------------------------------------------------------------------------------------------------------
    //  overridden Table methods
    //-------------------------------------------------------------------------------------------------------------

    @Override
    List<Field>  getFields()
    {
      return Arrays.asList(m_fields);
    }


  } // OptPropertyTable


  //---------------------------------------------------------------------------------------------------------------
  //  table ocd_artbase
  //---------------------------------------------------------------------------------------------------------------

  private static final class ArtBaseTable extends Table
  {
    //-------------------------------------------------------------------------------------------------------------
    //  fields
    //-------------------------------------------------------------------------------------------------------------

    private final Field[]           m_fields;

    private final Field             m_articleNr;
    private final Field             m_propClass;
    private final Field             m_property;
    private final Field             m_propValue;


    //-------------------------------------------------------------------------------------------------------------
    //  constructors
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Constructor.
     *
     *  @param  prodDb        the owner of this object
     *  @param  db            the database object
     *  @param  optional      true if the table is optional
     */
    ArtBaseTable(OCDGDbProductDb prodDb, GDbDatabase db, boolean optional)
    {
      super(prodDb, db, "ocd_artbase", optional);

      m_fields = new Field[]
      { m_articleNr  = new Field("article_nr" , GDbFieldType.String, 0, 0, true),
        m_propClass  = new Field("prop_class" , GDbFieldType.String),
        m_property   = new Field("property"   , GDbFieldType.String),
        m_propValue  = new Field("prop_value" , GDbFieldType.String)
      };
    }


    //-------------------------------------------------------------------------------------------------------------
    //  table read operations
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Reads the table ocd_artbase and adds all found key value pairs to the specified article.
     *
     *  @param  a             the article
     */
    void  read(OCDArticle a) throws DataAccessException
    {
      List<GDbRecord>   list  = lookupKey(new GDbKey(m_articleNr.fieldId, a.getArticleId()));

      for (GDbRecord r : list)
      {
        String  pcls  = r.getStringField(m_propClass.fieldId);
        String  pname = r.getStringField(m_property.fieldId);
        String  pval  = r.getStringField(m_propValue.fieldId);

        a._addBaseValue(new PropId(pcls, pname), pval);
      }
    }


    //-------------------------------------------------------------------------------------------------------------
    //  overridden Table methods
    //-------------------------------------------------------------------------------------------------------------

    @Override
    List<Field>  getFields()
    {
      return Arrays.asList(m_fields);
    }


  } // ArtBaseTable


  //---------------------------------------------------------------------------------------------------------------
  //  table ocd_propertyvalue
  //---------------------------------------------------------------------------------------------------------------

  private static final class PropertyValueTable extends Table
  {
    //-------------------------------------------------------------------------------------------------------------
    //  fields
    //-------------------------------------------------------------------------------------------------------------

    private final ArrayList<Field>  m_fields      = new ArrayList<>(12);

    private final Field             m_propClass;
    private final Field             m_property;
    private final Field             m_posPVal;
    private final Field             m_pValTextNr;
    private final Field             m_relObj;
    private final Field             m_isDefault;
    private final Field             m_suppressTxt;
    private final Field             m_opFrom;
    private final Field             m_valueFrom;
    private final Field             m_opTo;
    private final Field             m_valueTo;
    private final Field             m_raster;         // since OCDv4


    //-------------------------------------------------------------------------------------------------------------
    //  constructors
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Constructor.
     *
     *  @param  prodDb        the owner of this object
     *  @param  db            the database object
     *  @param  optional      true if the table is optional
     */
    PropertyValueTable(OCDGDbProductDb prodDb, GDbDatabase db, boolean optional)
    {
      super(prodDb, db, "ocd_propertyvalue", optional);

      m_fields.add(m_propClass   = new Field("prop_class", GDbFieldType.String, 0, 0, true));
      m_fields.add(m_property    = new Field("property", GDbFieldType.String, 0, 0, true));
      m_fields.add(m_posPVal     = new Field("pos_pval", GDbFieldType.UInt));
      m_fields.add(m_pValTextNr  = new Field("pval_textnr", GDbFieldType.String));
      m_fields.add(m_relObj      = new Field("rel_obj", GDbFieldType.UInt));
      m_fields.add(m_isDefault   = new Field("is_default", GDbFieldType.UInt, 1));

      m_fields.add(m_suppressTxt = new Field("suppress_txt", GDbFieldType.UInt, 1));
      m_fields.add(m_opFrom      = new Field("op_from", GDbFieldType.String, 2));
      m_fields.add(m_valueFrom   = new Field("value_from", GDbFieldType.String));
      m_fields.add(m_opTo        = new Field("op_to", GDbFieldType.String, 2));
      m_fields.add(m_valueTo     = new Field("value_to", GDbFieldType.String));

      if (!hasRaster())
        m_raster = null;
      else
        m_fields.add(m_raster = new Field("raster", GDbFieldType.String));
    }


    //-------------------------------------------------------------------------------------------------------------
    //  table read operations
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Reads the table ocd_propertyvalue and fills the specified property object.
     *
     *  @param  p             the property object to be filled
     */
    void  read(OCDProperty p) throws DataAccessException
    {
      PropId            pid       = p.getPropId();
      GDbKey[]          keyList   = new GDbKey[] { new GDbKey(m_propClass.fieldId, pid.propClass()),
                                                    new GDbKey(m_property.fieldId, pid.propName()) };
      List<GDbRecord>   list      = lookupKeys(keyList);

      // The expected count is taken before filtering, so it is an upper bound when records are
      // dropped below.
      p._expectedPropertyValueCount(list.size());


      // process all entries for the specified property

      for (GDbRecord r : list)
      {
        String  opFromStr = r.getStringField(m_opFrom.fieldId);
        RelOp   opFrom    = convertToRelOp(opFromStr);

        // An empty operator column means "not set". A non-empty operator that isn't recognised
        // drops the whole record.
        if (opFrom == RelOp.Undefined && !opFromStr.isEmpty())
        {
          log().err("value of property '%s' of '%s' has invalid OpFrom '%s'", pid, getPackageId(), opFromStr);
          continue;
        }

        String  opToStr   = r.getStringField(m_opTo.fieldId);
        RelOp   opTo      = convertToRelOp(opToStr);

        if (opTo == RelOp.Undefined && !opToStr.isEmpty())
        {
          log().err("value of property '%s' of '%s' has invalid OpTo '%s'", pid, getPackageId(), opToStr);
          continue;
        }


        // Check combination of opFrom and opTo. At this point both operators are either undefined or in the range
        // of allowed operators ({EQ, LT, LE, GT, GE}). The combination is invalid if both operators are undefined
        // or if both are defined and OpFrom is LT or LE or OpTo is GT or GE.

        if ((opFrom == RelOp.Undefined && opTo == RelOp.Undefined) || (opFrom != RelOp.Undefined &&
          opTo != RelOp.Undefined && (opFrom == RelOp.LT || opFrom == RelOp.LE || opTo == RelOp.GT || opTo == RelOp.GE)))
        {
          boolean jumpToProcessRecord = false;

          log().info("value of property '%s' of '%s' has an invalid combination of OpFrom (%s) and OpTo (%s)",
            pid, getPackageId(), opFromStr, opToStr);


          // Some CDBs have empty OpFrom/OpTo fields but value_from or value_to non-empty; in such a case, we
          // assume that OpFrom/OpTo == EQ and process the record. The error can only be fixed if both operators
          // are undefined. If a specified operator is invalid, its meaning is unknown.

          if (opFrom == RelOp.Undefined && opTo == RelOp.Undefined)
          {
            String  valFrom = r.getStringField(m_valueFrom.fieldId);
            String  valTo   = r.getStringField(m_valueTo.fieldId);

            // The record is repaired only when exactly one of the two values is present. If both
            // are present or both are empty, the record is still dropped.
            if (!valFrom.isEmpty() && valTo.isEmpty())
            {
              opFrom = RelOp.EQ;
              jumpToProcessRecord = true;
            }
            else if (valFrom.isEmpty() && !valTo.isEmpty())
            {
              opTo = RelOp.EQ;
              jumpToProcessRecord = true;
            }
          }


          if (!jumpToProcessRecord)
            continue;
        }


        // process record for property

        int     relObj  = (int)r.getUIntField(m_relObj.fieldId);


        // case 1: EQ/single-value

        if (opFrom == RelOp.EQ || opTo == RelOp.EQ)
        {
          // NOTE: this double-checks that only one of the operators contains EQ

          if (!(opFrom == RelOp.Undefined || opTo == RelOp.Undefined))
          {
            log().info("value of property '%s' of '%s' has an invalid combination of OpFrom (%s) and OpTo (%s)",
              pid, getPackageId(), opFromStr, opToStr);
            continue;
          }

          // The value is read from the column on the side that carries EQ. A null from
          // convertToPropValue() means the text doesn't fit the property's type, and the record is
          // dropped.
          String  value = r.getStringField((opFrom == RelOp.EQ) ? m_valueFrom.fieldId : m_valueTo.fieldId);
          PropValue pval= p.convertToPropValue(value);

          if (pval == null)
          {
            log().err("value of property '%s' of '%s' is invalid: '%s'", pid, getPackageId(), value);
            continue;
          }

          int     posPVal = (int)r.getUIntField(m_posPVal.fieldId);
          String  txtNr   = r.getStringField(m_pValTextNr.fieldId);
          boolean deflt   = (r.getUIntField(m_isDefault.fieldId) != 0);
          boolean suppress= (r.getUIntField(m_suppressTxt.fieldId) != 0);

          p._appendPropertyValue(new OCDPropertyValue(p, posPVal, txtNr, relObj, deflt, suppress, pval));
          continue;
        }


        // case 2: interval

        // at this point it is certain that neither opFrom nor opTo equals EQ

        PropType  type  = p.getType();

        // Intervals are allowed only for Numeric and Length properties. A Char property with a
        // range operator loses that record.
        if (!(type == PropType.Numeric || type == PropType.Length))
        {
          log().err("value of non-numeric property '%s' of '%s' specifies an interval", pid, getPackageId());
          continue;
        }

        // A side without an operator stays PropValue.UNDEFINED, which gives an interval that is
        // open on that side.
        PropValue lower = PropValue.UNDEFINED;
        PropValue upper = PropValue.UNDEFINED;

        if (opFrom != RelOp.Undefined)
        {
          String    sFrom  = r.getStringField(m_valueFrom.fieldId);

          lower = p.convertToPropValue(sFrom);

          if (lower == null)
          {
            log().err("valueFrom of property '%s' of '%s' is invalid: '%s'", pid, getPackageId(), sFrom);
            continue;
          }
        }

        if (opTo != RelOp.Undefined)
        {
          String    sTo    = r.getStringField(m_valueTo.fieldId);

          upper = p.convertToPropValue(sTo);

          if (upper == null)
          {
            log().err("valueTo of property '%s' of '%s' is invalid: '%s'", pid, getPackageId(), sTo);
            continue;
          }
        }


        // An upper bound specified in OpFrom (LT/LE) is moved to OpTo, a lower bound specified in OpTo (GT/GE)
        // is moved to OpFrom.

        if (opFrom == RelOp.LT || opFrom == RelOp.LE)
        {
          opTo = opFrom;
          upper = lower;

          opFrom = RelOp.Undefined;
          lower = PropValue.UNDEFINED;
        }
        else if (opTo == RelOp.GT || opTo == RelOp.GE)
        {
          opFrom = opTo;
          lower = upper;

          opTo = RelOp.Undefined;
          upper = PropValue.UNDEFINED;
        }

        OCDPropInterval pi = new OCDPropInterval(p, relObj, opFrom, lower, opTo, upper);

        p._addPropInterval(pi);
      }


      // sort property values

      p._sortPropertyValues();
    }


    //-------------------------------------------------------------------------------------------------------------
    //  overridden Table methods
    //-------------------------------------------------------------------------------------------------------------

    @Override
    List<Field>  getFields()
    {
      return m_fields;
    }


    //-------------------------------------------------------------------------------------------------------------
    //  others
    //-------------------------------------------------------------------------------------------------------------

    private boolean  hasRaster()
    {
      return (getProductDb().getOCDVersion().compare(4, 0) >= 0);
    }


    /**
     * Exactly two upper-case letters are recognised: EQ, LT, LE, GT or GE. Anything else,
     * including lower case or surrounding blanks, is Undefined.
     */
    private static RelOp  convertToRelOp(String str)
    {
      if (str.length() != 2)
        return RelOp.Undefined;

      final char c0 = str.charAt(0);
      final char c1 = str.charAt(1);

      if (c0 == 'E')
      {
        return (c1 == 'Q') ? RelOp.EQ : RelOp.Undefined;
      }
      else if (c0 == 'L')
      {
        return (c1 == 'E') ? RelOp.LE : (c1 == 'T') ? RelOp.LT : RelOp.Undefined;
      }
      else if (c0 == 'G')
      {
        return (c1 == 'E') ? RelOp.GE : (c1 == 'T') ? RelOp.GT : RelOp.Undefined;
      }
      else
      {
        return RelOp.Undefined;
      }
    }


  } // PropertyValueTable


  //---------------------------------------------------------------------------------------------------------------
  //  table ocd_relationobj
  //---------------------------------------------------------------------------------------------------------------

  private static final class RelationObjTable extends Table
  {
    //-------------------------------------------------------------------------------------------------------------
    //  fields
    //-------------------------------------------------------------------------------------------------------------

    private final ArrayList<Field>  m_fields      = new ArrayList<>(5);

    private final Field             m_relObj;
    private final Field             m_position;       // since OCDv4
    private final Field             m_relName;
    private final Field             m_relType;
    private final Field             m_relDomain;


    //-------------------------------------------------------------------------------------------------------------
    //  constructors
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Constructor.
     *
     *  @param  prodDb        the owner of this object
     *  @param  db            the database object
     *  @param  optional      true if the table is optional
     */
    RelationObjTable(OCDGDbProductDb prodDb, GDbDatabase db, boolean optional)
    {
      super(prodDb, db, "ocd_relationobj", optional);

      // initialize fields

      m_fields.add(m_relObj    = new Field("rel_obj", GDbFieldType.UInt, 0, 0, true));

      if (!hasPosition())
        m_position = null;
      else
        m_fields.add(m_position = new Field("position", GDbFieldType.UInt));

      m_fields.add(m_relName   = new Field("rel_name", GDbFieldType.String));
      m_fields.add(m_relType   = new Field("rel_type", GDbFieldType.String, 1, 0, true));
      m_fields.add(m_relDomain = new Field("rel_domain", GDbFieldType.String, 4, 0, true));
    }


    //-------------------------------------------------------------------------------------------------------------
    //  table read operations
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Reads the table ocd_relationobj and returns a list of relation names as found in this table for the
     *  specified relation object ID, type and domain.
     *
     *  @param  relObj        ID, type and domain of the relation object
     *
     *  @return
     *    a list of relation names found in the table
     *
     *  @throws
     *    IllegalArgumentException if type or domain don't support object keys.
     */
    List<String>  read(OCDRelationObj relObj) throws IllegalArgumentException, DataAccessException
    {
      int       objId   = relObj.getRelObjId();
      String    typeStr = getTypeString(relObj.getType());
      String    dmnStr  = getDomainString(relObj.getDomain());

      // Types and domains without a code in the maps below throw IllegalArgumentException, which
      // fetchRelationObj() doesn't catch.
      if (typeStr == null || dmnStr == null)
        throw new IllegalArgumentException("relation object has invalid type or domain");


      // rel_obj is a UInt column, so its key is built with an explicit field type.
      GDbKey            k0    = new GDbKey(m_relObj.fieldId, GDbFieldType.UInt, objId);
      GDbKey            k1    = new GDbKey(m_relType.fieldId, typeStr);
      GDbKey            k2    = new GDbKey(m_relDomain.fieldId, dmnStr);
      List<GDbRecord>   list  = lookupKeys(new GDbKey[] { k0, k1, k2 });

      ArrayList<String> lst   = new ArrayList<>(list.size());

      for (GDbRecord r : list)
      {
        lst.add(r.getStringField(m_relName.fieldId));
      }

      return lst;
    }


    //-------------------------------------------------------------------------------------------------------------
    //  overridden Table methods
    //-------------------------------------------------------------------------------------------------------------

    @Override
    List<Field>  getFields()
    {
      return m_fields;
    }


    //-------------------------------------------------------------------------------------------------------------
    //  others
    //-------------------------------------------------------------------------------------------------------------

    private boolean  hasPosition()
    {
      return (getProductDb().getOCDVersion().compare(4, 0) >= 0);
    }


    private static String  getTypeString(RelType type)
    {
      String  typeStr;

      switch (type)
      {
        case Precondition   : typeStr = "1"; break;
        case SelectCondition: typeStr = "2"; break;
        case Action         : typeStr = "3"; break;
        case Constraint     : typeStr = "4"; break;
        case Reaction       : typeStr = "5"; break;
        case Procedure      : typeStr = "7"; break;
        default             : typeStr = null;
      }

      return typeStr;
    }


    private static String  getDomainString(RelDomain domain)
    {
      String  domainStr;

      switch (domain)
      {
        case Config         : domainStr = "C"; break;
        case Price          : domainStr = "P"; break;
        case Packaging      : domainStr = "PCKG"; break;
        case BillOfItems    : domainStr = "BOI"; break;
        default             : domainStr = null;
      }

      return domainStr;
    }


  } // RelationObjTable


  //---------------------------------------------------------------------------------------------------------------
  //  table ocd_relation
  //---------------------------------------------------------------------------------------------------------------

  private static final class RelationTable extends Table
  {
    //-------------------------------------------------------------------------------------------------------------
    //  types
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Internal wrapper class for a code block.
     */
    private final class Block implements Comparable<Block>
    {
      // fields
      int     blockNr;
      String  code;


      /**
       *  Constructor.
       */
      Block(int blockNr, String code)
      {
        assert code != null;

        this.blockNr  = blockNr;
        this.code     = code;
      }


      /**
       *  {@link java.lang.Comparable} implementation. Used for sorting relation blocks by block number.
       *
       *  @return
       *    a negative value, zero or a positive value if this block number is less than, equal to or greater
       *    than the one of the specified object.
       */
      @Override
      public int compareTo(Block o)
      {
        return blockNr - o.blockNr;
      }


    } // class Block


    //-------------------------------------------------------------------------------------------------------------
    //  fields
    //-------------------------------------------------------------------------------------------------------------

    private final Field[] m_fields;

    private final Field   m_relName;      // not unique, blocks for same name must be merged
    private final Field   m_relBlockNr;
    private final Field   m_relBlock;     // the actual code


    //-------------------------------------------------------------------------------------------------------------
    //  constructors
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Constructor.
     *
     *  @param  prodDb        the owner of this object
     *  @param  db            the database object
     *  @param  optional      true if the table is optional
     */
    RelationTable(OCDGDbProductDb prodDb, GDbDatabase db, boolean optional)
    {
      super(prodDb, db, "ocd_relation", optional);

      m_fields = new Field[]
      {
        m_relName     = new Field("rel_name", GDbFieldType.String, 0, 0, true),
        m_relBlockNr  = new Field("rel_blocknr", GDbFieldType.UInt),
        m_relBlock    = new Field("rel_block", GDbFieldType.String)
      };
    }


    //-------------------------------------------------------------------------------------------------------------
    //  table read operations
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Reads the table ocd_relation and fills the specified relation object.
     *
     *  @param  relation      the relation object
     *
     *  @throws DataNotFoundException
     *    if no relation table entry with the specified name exists.
     */
    void  read(OCDRelation relation) throws DataAccessException, DataNotFoundException
    {
      String            relName = relation.getName();
      List<GDbRecord>   list    = lookupKey(new GDbKey(m_relName.fieldId, relName));
      final int         size    = list.size();

      // A name without rows throws. fetchRelationObj() logs it at info level and skips that
      // relation.
      if (size == 0)
        throw new DataNotFoundException("relation '%s' not found for '%s'", relName, getPackageId());


      // get all blocks of the relation

      ArrayList<Block>  blockList = new ArrayList<>(size);
      // This is a capacity hint that is never too small. Example: the four blocks above add 1 + 2
      // + 1 + 2 = 6, and the merged code has length 4.
      int               maxLen    = 0; // total length of all blocks plus 1 delimiter per block

      for (GDbRecord r : list)
      {
        int     blk = (int)r.getUIntField(m_relBlockNr.fieldId);
        String  str = r.getStringField(m_relBlock.fieldId);


        // comment lines ('*') and blank lines become empty blocks

        if (str.startsWith("*"))
          str = "";
        else if (Strings.gFindFirstNotOf(str, 0, " \t") == -1)
          str = "";

        // Emptied blocks are still added, so they keep their line in the merged code unless they
        // come before all text.
        blockList.add(new Block(blk, str));
        maxLen += str.length() + 1;
      }

      // Collections.sort is stable, so blocks that share a number keep their lookup order.
      Collections.sort(blockList);


      // concatenate all blocks (separated by '\n')

      StringBuilder sb = new StringBuilder(maxLen);

      for (Block b : blockList)
      {
        // The separator is added only once the builder holds text. Leading empty blocks therefore
        // vanish, while empty blocks after the first text keep a blank line. Example: blocks "",
        // "a", "", "b" give "a\n\nb".
        if (sb.length() != 0)
          sb.append('\n');

        sb.append(b.code);
      }

      relation._setCode(sb.toString());
    }


    //-------------------------------------------------------------------------------------------------------------
    //  overridden Table methods
    //-------------------------------------------------------------------------------------------------------------

    @Override
    List<Field>  getFields()
    {
      return Arrays.asList(m_fields);
    }


  } // RelationTable


  //---------------------------------------------------------------------------------------------------------------
  //  table ocd_price
  //---------------------------------------------------------------------------------------------------------------

  private static final class PriceTable extends Table
  {
    //-------------------------------------------------------------------------------------------------------------
    //  fields
    //-------------------------------------------------------------------------------------------------------------

    private final ArrayList<Field>  m_fields      = new ArrayList<>(13);

    private final Field             m_articleNr;
    private final Field             m_varCond;
    private final Field             m_priceType;
    private final Field             m_priceLevel;
    private final Field             m_priceRule;
    private final Field             m_priceTextNr;
    private final Field             m_price;
    private final Field             m_isFix;
    private final Field             m_currency;
    private final Field             m_dateFrom;
    private final Field             m_dateTo;
    private final Field             m_scaleQuantity;  // since OCDv3
    private final Field             m_roundingId;     // since OCDv4


    //-------------------------------------------------------------------------------------------------------------
    //  constructors
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Constructor.
     *
     *  @param  prodDb        the owner of this object
     *  @param  db            the database object
     *  @param  optional      true if the table is optional
     */
    PriceTable(OCDGDbProductDb prodDb, GDbDatabase db, boolean optional)
    {
      super(prodDb, db, "ocd_price", optional);

      m_fields.add(m_articleNr     = new Field("article_nr"  , GDbFieldType.String, 0, 0, true));
      m_fields.add(m_varCond       = new Field("var_cond"    , GDbFieldType.String, 0, 0, true));
      m_fields.add(m_priceType     = new Field("price_type"  , GDbFieldType.String, 2, 0, true));
      m_fields.add(m_priceLevel    = new Field("price_level" , GDbFieldType.String, 1, 0, true));
      m_fields.add(m_priceRule     = new Field("price_rule"  , GDbFieldType.String));
      m_fields.add(m_priceTextNr   = new Field("price_textnr", GDbFieldType.String));
      m_fields.add(m_price         = new Field("price"       , GDbFieldType.Float));
      m_fields.add(m_isFix         = new Field("is_fix"      , GDbFieldType.UInt, 1));
      m_fields.add(m_currency      = new Field("currency"    , GDbFieldType.String, 3));
      m_fields.add(m_dateFrom      = new Field("date_from"   , GDbFieldType.String, 8));
      m_fields.add(m_dateTo        = new Field("date_to"     , GDbFieldType.String, 8));

      if (!hasScaleQuantity())
        m_scaleQuantity = null;
      else
        m_fields.add(m_scaleQuantity = new Field("scale_quantity", GDbFieldType.UInt));

      if (!hasRoundingId())
        m_roundingId = null;
      else
        m_fields.add(m_roundingId = new Field("rounding_id", GDbFieldType.String));
    }


    //-------------------------------------------------------------------------------------------------------------
    //  table read operations
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Reads the table ocd_price and returns all entries matching the specified article ID and price
     *  modifier.
     *
     *  @param  artId         the article ID
     *  @param  pmodif        can be used to select the price modifiers
     *  @param  ptype         can be used to select the price types
     *  @param  plev          can be used to select the price levels
     *
     *  @return
     *    a list of matching price objects (possibly empty)
     *
     *  @throws
     *    IllegalArgumentException if one of the price modifiers has an invalid value.
     */
    List<OCDPrice>  read(String artId, String pmodif, PriceType ptype, PriceLevel plev) throws IllegalArgumentException,
                                                                                                DataAccessException
    {
      String              ptypeStr  = priceTypeToString(ptype);
      String              plevStr   = priceLevelToString(plev);
      final GDbKey        k0        = new GDbKey(m_articleNr.fieldId, artId);
      final GDbKey        k1        = new GDbKey(m_varCond.fieldId, pmodif);
      final GDbKey        k2        = new GDbKey(m_priceType.fieldId, ptypeStr);
      final GDbKey        k3        = new GDbKey(m_priceLevel.fieldId, plevStr);
      // All four columns are exact keys. fetchPrices() calls this a second time with an
      // upper-cased var_cond when the first lookup finds nothing.
      List<GDbRecord>     list      = lookupKeys(new GDbKey[] { k0, k1, k2, k3 });


      // add all entries to component list

      ArrayList<OCDPrice> outList = new ArrayList<>(list.size());

      for (GDbRecord r : list)
      {
        // price rule

        String          ruleStr = r.getStringField(m_priceRule.fieldId);
        // An empty rule means None. A non-empty rule that doesn't fit the price level drops the
        // record.
        PriceCalcRule   rule    = PriceCalcRule.None;

        if (!ruleStr.isEmpty())
        {
          rule = stringToCalcRule(plev, ruleStr);

          if (rule == PriceCalcRule.Undefined)
          {
            log().err("price component of article '%s' of '%s' has invalid price calculation rule '%s'",
              artId, getPackageId(), ruleStr);
            continue;
          }
        }

        String          textNr  = r.getStringField(m_priceTextNr.fieldId);
        Decimal64       price   = Decimal64.valueOf(r.getFloatField(m_price.fieldId));
        boolean         isFix   = (r.getUIntField(m_isFix.fieldId) != 0);
        String          currStr = r.getStringField(m_currency.fieldId);
        Value           value;

        // A non-fixed component is a percentage, and its currency column is ignored. A fixed
        // component needs a currency that gGetCurrencyInstance accepts, or the record is dropped.
        if (!isFix)
        {
          value = new Percentage(price);
        }
        else
        {
          try
          {
            Currency curr = Util.gGetCurrencyInstance(currStr);
            value = new Money(price, curr);
          }
          catch (IllegalArgumentException ex)
          {
            log().err("price component of article '%s' of '%s' has invalid currency '%s'",
              artId, getPackageId(), currStr);
            continue;
          }
        }

        // Both dates must be eight-digit YYYYMMDD strings. An empty or malformed date field drops
        // the record.
        String    dateStr = r.getStringField(m_dateFrom.fieldId);
        DateTime  dateFrom= OCDGDbProductDb.stringToDate(dateStr);
        if (dateFrom == null)
        {
          log().err("price component of article '%s' of '%s' has invalid DateFrom '%s'",
            artId, getPackageId(), dateStr);
          continue;
        }

        String    dateToStr = r.getStringField(m_dateTo.fieldId);
        DateTime  dateTo  = OCDGDbProductDb.stringToDate(dateToStr);

        if (dateTo == null)
        {
          log().err("price component of article '%s' of '%s' has invalid DateTo '%s'",
            artId, getPackageId(), dateToStr);
          continue;
        }

        // The price keeps the requested var cond, type and level, not the record's columns. On the
        // upper-case retry that is the upper-cased var cond.
        outList.add(new OCDPrice(pmodif, ptype, plev, rule, textNr, value, dateFrom, dateTo));
      }

      return outList;
    }


    //-------------------------------------------------------------------------------------------------------------
    //  overridden Table methods
    //-------------------------------------------------------------------------------------------------------------

    @Override
    List<Field>  getFields()
    {
      return m_fields;
    }


    //-------------------------------------------------------------------------------------------------------------
    //  others
    //-------------------------------------------------------------------------------------------------------------

    private boolean  hasScaleQuantity()
    {
      return (getProductDb().getOCDVersion().compare(3, 0) >= 0);
    }


    private boolean  hasRoundingId()
    {
      return (getProductDb().getOCDVersion().compare(4, 0) >= 0);
    }


    /**
     * Any other price type throws IllegalArgumentException, which read() and fetchPrices() pass on
     * to their caller.
     */
    private static String  priceTypeToString(PriceType ptype) throws IllegalArgumentException
    {
      String  result;

      switch (ptype)
      {
        case GrossSales:
          result = "GS";
          break;

        case NetSales:
          result = "NS";
          break;

        case Sales:
          result = "S";
          break;

        case Purchase:
          result = "P";
          break;

        default:
          throw new IllegalArgumentException("illegal price type");
      }

      return result;
    }


    private static String priceLevelToString(PriceLevel plev) throws IllegalArgumentException
    {
      String  result;

      switch (plev)
      {
        case Base:
          result = "B";
          break;

        case ExtraCharge:
          result = "X";
          break;

        case Tax_1:
          result = "TX1";
          break;

        case Tax_2:
          result = "TX2";
          break;

        case Discount:
          result = "D";
          break;

        default:
          throw new IllegalArgumentException("illegal price level");
      }

      return result;
    }


    /**
     * Rules are single characters whose meaning depends on the level: "T" for Tax_1 and Tax_2, "1"
     * or "2" for Discount. Base and ExtraCharge accept no rule, so any non-empty rule there is
     * Undefined.
     */
    private static PriceCalcRule  stringToCalcRule(PriceLevel plev, String rule)
    {
      PriceCalcRule prule;

      if (rule.length() == 1)
      {
        char  r = rule.charAt(0);

        switch (plev)
        {
          case Tax_1:
          case Tax_2:
            prule = (r == 'T') ? PriceCalcRule.TaxIncluded : PriceCalcRule.Undefined;
            break;

          case Discount:
            if (r == '1')
              prule = PriceCalcRule.BasedOnBasePrice;
            else if (r == '2')
              prule = PriceCalcRule.BasedOnAccumulatedPrice;
            else
              prule = PriceCalcRule.Undefined;
            break;

          default:
            prule = PriceCalcRule.Undefined;
        }

      }
      else
      {
        prule = PriceCalcRule.Undefined;
      }


      return prule;
    }


  } // PriceTable


  //---------------------------------------------------------------------------------------------------------------
  //  table ocd_version
  //---------------------------------------------------------------------------------------------------------------

  private static final class VersionTable extends Table
  {
    //-------------------------------------------------------------------------------------------------------------
    //  fields
    //-------------------------------------------------------------------------------------------------------------

    private final ArrayList<Field>  m_fields         = new ArrayList<>(10);

    private final Field             m_formatVersionF;
    private final Field             m_relCodingF;
    private final Field             m_dataVersionF;
    private final Field             m_dateFromF;
    private final Field             m_dateToF;
    private final Field             m_regionF;
    private final Field             m_varCondVarF;
    private final Field             m_placeHolderOnF;
    private final Field             m_tablesF;
    private final Field             m_commentF;

    // data fields

    private boolean                   m_dataValid;

    private Version                   m_ocdVersion;
    private String                    m_tables[];
    private RelCoding                 m_relCoding;
    private String                    m_varCondVar;   // since OCDv3.5


    //-------------------------------------------------------------------------------------------------------------
    //  constructors
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Constructor.
     *
     *  @param  prodDb        the owner of this object
     *  @param  db            the database object
     */
    VersionTable(OCDGDbProductDb prodDb, GDbDatabase db)
    {
      super(prodDb, db, "ocd_version");

      m_fields.add(m_formatVersionF= new Field("format_version", GDbFieldType.String));
      m_fields.add(m_relCodingF    = new Field("rel_coding", GDbFieldType.String));
      m_fields.add(m_dataVersionF  = new Field("data_version", GDbFieldType.String));
      m_fields.add(m_dateFromF     = new Field("date_from", GDbFieldType.String));
      m_fields.add(m_dateToF       = new Field("date_to", GDbFieldType.String));
      m_fields.add(m_regionF       = new Field("region", GDbFieldType.String));

      // The column set depends on getOCDVersion() at construction time, which during initialize()
      // is before the version read from this table has been stored.
      if (!hasVarCondVarField())
        m_varCondVarF = null;
      else
        m_fields.add(m_varCondVarF = new Field("varcond_var", GDbFieldType.String));

      if (!hasPlaceHolderOnField())
        m_placeHolderOnF = null;
      else
        m_fields.add(m_placeHolderOnF = new Field("placeholder_on", GDbFieldType.UInt, 1));

      m_fields.add(m_tablesF       = new Field("tables", GDbFieldType.String));

      if (!hasCommentField())
        m_commentF = null;
      else
        m_fields.add(m_commentF    = new Field("comment", GDbFieldType.String));
    }


    //-------------------------------------------------------------------------------------------------------------
    //  data access
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Returns the OCD version read from the version table. Returns null if no version record can be found
     *  in the version table or if it contains an invalid OCD version.
     *
     *  Only the major and minor version of the format version are kept.
     *
     *  @return
     *    the OCD version or null if the CDB doesn't contain a valid OCD version.
     */
    Version  getOCDVersion()
    {
      ensureDataValid();
      return m_ocdVersion;
    }


    /**
     *  Returns a list of {@link String} object containing the table names found in the tables field of the table
     *  ocd_version. Only the table name itself (e.g. 'article') is returned, i.e. without prefix 'ocd_' or
     *  extension '.csv'.
     *
     *  @return
     *    the list of names of all tables present in the CDB
     */
    List<String>  getTables()
    {
      ensureDataValid();

      // An unread or empty tables field gives an empty list. Otherwise the list is read-only.
      if (m_tables == null)
        return Collections.emptyList();
      else
        return Collections.unmodifiableList(Arrays.asList(m_tables));
    }


    /**
     *  Returns the {@link RelCoding} field from the version table. In order to prevent inconsistent behavior the
     *  value returned by previous calls is used for repeated calls.
     *
     *  @return
     *    the rel coding value (RelCoding.Undefined if invalid)
     */
    RelCoding  getRelCoding()
    {
      ensureDataValid();
      return m_relCoding;
    }


    /**
     *  Returns the contents of the {@link m_varCondVarF} field of the version table. An empty string if that
     *  field is missing in the version table or if its contents are invalid.
     *
     *  @return
     *    the name of the variant condition variable
     */
    String  getVarCondVar()
    {
      ensureDataValid();
      return m_varCondVar;
    }


    //-------------------------------------------------------------------------------------------------------------
    //  overridden Table methods
    //-------------------------------------------------------------------------------------------------------------

    @Override
    List<Field>  getFields()
    {
      return m_fields;
    }


    //-------------------------------------------------------------------------------------------------------------
    //  others
    //-------------------------------------------------------------------------------------------------------------

    private boolean  hasCommentField()
    {
      return (getProductDb().getOCDVersion().compare(2, 1) >= 0);
    }


    private boolean  hasVarCondVarField()
    {
      return (getProductDb().getOCDVersion().compare(3, 5) >= 0);
    }


    private boolean  hasPlaceHolderOnField()
    {
      return (getProductDb().getOCDVersion().compare(4, 0) >= 0);
    }



    /**
     *  Ensures that the following attributes are initialized from the first record of the table:
     *
     *  - {@link m_ocdVersion}
     *  - {@link m_tables}
     *  - {@link m_relCoding}
     *  - {@link m_varCondVar}
     */
    private synchronized void  ensureDataValid()
    {
      // Synchronized because four fields are filled together and several getters call this. Only
      // the first record counts. If reading fails, m_dataValid stays false, the next getter tries
      // again, and the getters meanwhile return their unset values (null, or an empty list from
      // getTables()).
      if (m_dataValid)
        return;

      GDbRecord r;

      try
      {
        GDbTable table = getTable();

        r = table.readNextRecord(table.getCursor());
        if (r == null)
        {
          log().warn("no records in table '%s' of '%s'", getTableName(), getPackageId());
          return;
        }
      }
      catch (GDbException ex)
      {
        log().err(ex, "failed to read record from table '%s' of '%s': %s",
          getTableName(), getPackageId(), ex.getStatus().getErrorMessage());
        return;
      }


      // OCD version

      String  formatVerStr  = r.getStringField(m_formatVersionF.fieldId);

      try
      {
        // A parse failure leaves m_ocdVersion null, which initialize() rejects with
        // InvalidDataException. The rest of the record is still processed. A parsed 4.0.2 is
        // stored as 4.0.
        Version ver = Version.parse(formatVerStr);

        // keep only major and minor version

        m_ocdVersion = new Version(ver.major(), ver.minor());

      }
      catch (ParseException ex)
      {
        log().warn(ex, "'%s' (as specified in '%s' of '%s') is not a valid format version string",
          formatVerStr, getTableName(), getPackageId());
      }

      // table names

      m_tables = Strings.gSplit(r.getStringField(m_tablesF.fieldId), ", ", true);

      boolean hasNoOcdPrefix = false;
      boolean hasNoExtension = false;

      for (int i = 0; i < m_tables.length; ++i)
      {
        // Names are lower-cased and stripped of an "ocd_" prefix and a ".csv" suffix, so
        // "OCD_Article.csv" becomes "article", matching the lower-case keys of s_tableBits. The
        // two flags record that a prefix or suffix was found, for the notices below.
        String  tname = Strings.gToLower(m_tables[i]);

        if (tname.startsWith("ocd_"))
        {
          tname = tname.substring(4);
          hasNoOcdPrefix = true;
        }
        if (tname.endsWith(".csv"))
        {
          tname = tname.substring(0, tname.length() - 4);
          hasNoExtension = true;
        }

        m_tables[i] = tname;
      }

      if (hasNoOcdPrefix)
        log().info("table names in version table of '%s' should not have an 'ocd_' prefix", getPackageId());

      if (hasNoExtension)
        log().info("table names in version table of '%s' should not have an '.csv' suffix", getPackageId());


      // rel coding

      m_relCoding = convertToRelCoding(r.getStringField(m_relCodingF.fieldId));
      // An unknown coding is stored as Undefined, not null. The outer getRelCoding() substitutes
      // OCD_2 only for null, which happens only when no record could be read.
      if (m_relCoding == RelCoding.Undefined)
        log().warn("relation knowledge encoding in version table of '%s' is invalid", getPackageId());


      // VarCondVar

      if (m_varCondVarF == null)
      {
        m_varCondVar = "";
      }
      else
      {
        String  vname = r.getStringField(m_varCondVarF.fieldId);

        // An empty name is allowed. A non-empty name must be a C identifier, otherwise it is
        // replaced by the empty string.
        if (!vname.isEmpty() && !Strings.gIsAnsiCIdentifier(vname))
        {
          log().warn("variant condition variable name in version table of '%s' is invalid", getPackageId());
          vname = "";
        }

        m_varCondVar = vname;
      }


      m_dataValid = true;
    }


    /**
     * Matching is exact and case-sensitive, and any other text is Undefined.
     */
    private static RelCoding  convertToRelCoding(String str)
    {
      switch (str)
      {
        case "OCD_1"    : return RelCoding.OCD_1;
        case "OCD_2"    : return RelCoding.OCD_2;
        case "OCD_3"    : return RelCoding.OCD_3;
        case "OCD_4"    : return RelCoding.OCD_4;
        case "SAP_3_1"  : return RelCoding.SAP_3_1;
        case "SAP_4_6"  : return RelCoding.SAP_4_6;
        default         : return RelCoding.Undefined;
      }
    }


  } // VersionTable


  //---------------------------------------------------------------------------------------------------------------
  //  table ocd_codescheme
  //---------------------------------------------------------------------------------------------------------------

  private static final class CodeSchemeTable extends Table
  {
    //-------------------------------------------------------------------------------------------------------------
    //  fields
    //-------------------------------------------------------------------------------------------------------------

    private final ArrayList<Field>  m_fields        = new ArrayList<>(10);

    private final Field             m_schemeId;
    private final Field             m_scheme;
    private final Field             m_varCodeSep;
    private final Field             m_valueSep;
    private final Field             m_visibility;
    private final Field             m_invisibleChar;
    private final Field             m_unselectChar;
    private final Field             m_trim;
                                                        // the following fields were added in OCDv3
    private final Field             m_moSep;            // multi option separator
    private final Field             m_moBracket;        // multi option bracket symbols


    //-------------------------------------------------------------------------------------------------------------
    //  constructors
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Constructor.
     *
     *  @param  prodDb        the owner of this object
     *  @param  db            the database object
     *  @param  optional      true if the table is optional
     */
    CodeSchemeTable(OCDGDbProductDb prodDb, GDbDatabase db, boolean optional)
    {
      super(prodDb, db, "ocd_codescheme", optional);

      // basics: initialize fields

      m_fields.add(m_schemeId         = new Field("scheme_id", GDbFieldType.String, 0, 0, true));
      m_fields.add(m_scheme           = new Field("scheme", GDbFieldType.String));
      m_fields.add(m_varCodeSep       = new Field("varcode_sep", GDbFieldType.String));
      m_fields.add(m_valueSep         = new Field("value_sep", GDbFieldType.String));
      m_fields.add(m_visibility       = new Field("visibility", GDbFieldType.String, 1));
      m_fields.add(m_invisibleChar    = new Field("invisible_char", GDbFieldType.String, 1));
      m_fields.add(m_unselectChar     = new Field("unselect_char", GDbFieldType.String, 1));
      m_fields.add(m_trim             = new Field("trim", GDbFieldType.UInt, 1));

      if (!hasMOFields())
      {
        m_moSep     = null;
        m_moBracket = null;
      } else
      {
        m_fields.add(m_moSep          = new Field("mo_sep", GDbFieldType.String));
        m_fields.add(m_moBracket      = new Field("mo_bracket", GDbFieldType.String));
      }
    }


    //-------------------------------------------------------------------------------------------------------------
    //  table read operations
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Reads the table ocd_codescheme and returns the code scheme object with the specified scheme ID.
     *
     *  @param  schemeId      the scheme ID to search for
     *
     *  @return
     *    the CodeScheme object
     *
     *  @throws DataAccessException
     *    if the table can't be read.
     *
     *  @throws DataNotFoundException
     *    if the table doesn't contain a record with the specified scheme ID.
     */
    CodeScheme  read(String schemeId) throws DataAccessException, DataNotFoundException
    {
      List<GDbRecord> list  = lookupKey(new GDbKey(m_schemeId.fieldId, schemeId));
      int             size  = list.size();

      if (size == 0)
        throw new DataNotFoundException("code scheme '%s' not found for '%s'", schemeId, getPackageId());

      // The first record in lookup order is used.
      if (size > 1)
      {
        log().warn("multiple records found for code scheme '%s' of '%s' (using first one)",
          schemeId, getPackageId());
      }

      GDbRecord   rec     = list.get(0);
      CodeScheme  uCScheme= new CodeScheme(getProductDb(), schemeId);

      uCScheme._setScheme(rec.getStringField(m_scheme.fieldId));

      // The type is queried only after the scheme string has been set, and it decides which of the
      // remaining columns are applied. Undefined skips the varcode separator, Complete skips all
      // later columns, and UserDefined skips the value separator and visibility.
      final CodeSchemeType  type = uCScheme.getType();

      if (type != CodeSchemeType.Undefined)
        uCScheme._setVarCodeSep(rec.getStringField(m_varCodeSep.fieldId));

      if (type != CodeSchemeType.Complete)
      {
        if (type != CodeSchemeType.UserDefined)
        {
          uCScheme._setValueSep(rec.getStringField(m_valueSep.fieldId));
          uCScheme._setVisibility(rec.getStringField(m_visibility.fieldId));
        }

        uCScheme._setInvisibleChar(rec.getStringField(m_invisibleChar.fieldId));
        uCScheme._setUnselectChar(rec.getStringField(m_unselectChar.fieldId));
        uCScheme._setTrim(rec.getUIntField(m_trim.fieldId) != 0);


      }

      return uCScheme;
    }


    //--------------------------------------------------------------------------------------------------------
    //  overridden from Table
    //--------------------------------------------------------------------------------------------------------

    @Override
    List<Field>  getFields()
    {
      return m_fields;
    }


    //-------------------------------------------------------------------------------------------------------------
    //  others
    //-------------------------------------------------------------------------------------------------------------

    private boolean  hasMOFields()
    {
      return (getProductDb().getOCDVersion().compare(3, 0) >= 0);
    }


  } // CodeSchemeTable


  //---------------------------------------------------------------------------------------------------------------
  //  table propinfo (non-standard table)
  //---------------------------------------------------------------------------------------------------------------

  /**
   *  An optional table to be used to specify property information. The information is always specified as a
   *  string.
   *
   *  Keys are: prop_class, property, prop_key, value and category.
   */
  private static final class PropInfoTable extends Table
  {
    // fields

    private final Field[]     m_fields;

    private final Field       m_propClass;      // prop class
    private final Field       m_property;       // property
    private final Field       m_propKey;        // property key
    private final Field       m_value;          // property value
    private final Field       m_category;       // property info category
    private final Field       m_info;           // property info (string) * content may be empty *


    //-----------------------------------------------------------------------------------------------------------------
    //  constructor
    //-----------------------------------------------------------------------------------------------------------------

    /**
     *  Constructor.
     *
     *  @param  prodDb        the owner of this object
     *  @param  db            the database object
     */
    PropInfoTable(OCDGDbProductDb prodDb, GDbDatabase db)
    {
      // Always optional, so open() returns false when the table is missing.
      super(prodDb, db, "propinfo", true);

      m_fields = new Field[]
      {
        m_propClass   = new Field("prop_class", GDbFieldType.String, 0, 0, true),
        m_property    = new Field("property"  , GDbFieldType.String, 0, 0, true),
        m_propKey     = new Field("prop_key"  , GDbFieldType.String, 0, 0, true),
        m_value       = new Field("value"     , GDbFieldType.String, 0, 0, true),
        m_category    = new Field("category"  , GDbFieldType.String, 0, 0, true),
        m_info        = new Field("info"      , GDbFieldType.String)
      };
    }


    //--------------------------------------------------------------------------------------------------------
    //  overridden from Table
    //--------------------------------------------------------------------------------------------------------

    @Override
    List<Field>  getFields()
    {
      return Arrays.asList(m_fields);
    }


    //-----------------------------------------------------------------------------------------------------------------
    //  table read operation
    //-----------------------------------------------------------------------------------------------------------------

    /**
     *  Reads the property information specified for the specified keys. If the matching records contain
     *  different information, no information is returned.
     *
     *  @param  propClass       the prop class
     *  @param  property        the property
     *  @param  propKey         the property key
     *  @param  value           the property value
     *  @param  category        the category
     *
     *  @return
     *    the property information (empty string if no or ambiguous information was found)
     */
    String  read(String propClass, String property, String propKey, String value, String category)
    throws DataAccessException
    {
      GDbKey[]          keyList   = new GDbKey[]
      {
        new GDbKey(m_propClass.fieldId, propClass),
        new GDbKey(m_property.fieldId, property),
        new GDbKey(m_propKey.fieldId, propKey),
        new GDbKey(m_value.fieldId, value),
        new GDbKey(m_category.fieldId, category)
      };

      List<GDbRecord>   list      = lookupKeys(keyList);
      String            info      = "";

      // An empty text before any non-empty one is passed over. After a non-empty text, any
      // different text, even an empty one, makes the result empty. Example: "", "A", "A" gives
      // "A"; "A", "" gives ""; "A", "B" gives "".
      for (GDbRecord r : list)
      {
        String  text  = r.getStringField(m_info.fieldId);

        if (info.isEmpty())
        {
          info = text;
        }
        else if (!info.equals(text))
        {
          // ambiguous information

          info = "";
          break;
        }
      }

      return info;
    }


  } // PropInfoTable


  //---------------------------------------------------------------------------------------------------------------
  //  text tables (ocd_artshorttext, ocd_artlongtext etc.)
  //---------------------------------------------------------------------------------------------------------------

  /**
   *  Reads the text lines of a text number from a text table.
   *
   *  The table contains 'textnr', 'language', 'line_nr' and 'text' (and 'line_fmt' since OCDv4).
   */
  private static final class TextTable extends Table
  {
    //-------------------------------------------------------------------------------------------------------------
    //  types
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Internal wrapper class for a text line.
     */
    private final class Line implements Comparable<Line>
    {
      // fields

      final int     lineNr;
      final String  text;


      /**
       *  Constructor.
       */
      Line(int lineNr, String text)
      {
        assert text != null;

        this.lineNr = lineNr;
        this.text   = text;
      }


      /**
       *  {@link java.lang.Comparable} implementation. Used for sorting text lines by line number.
       *
       *  @return
       *    a negative value, zero or a positive value if this line number is less than, equal to or greater
       *    than the one of the specified object.
       */
      @Override
      public int compareTo(Line o)
      {
        return (lineNr - o.lineNr);
      }


    }; // class Line


    //-------------------------------------------------------------------------------------------------------------
    //  fields
    //-------------------------------------------------------------------------------------------------------------

    private final ArrayList<Field>  m_fields  = new ArrayList<>(5);

    private final Field             m_textNr; // text nr
    private final Field             m_language; // ISO language identifier
    private final Field             m_lineNr; // line nr (line_nr)
    private final Field             m_lineFmt; // OCDv4 only
    private final Field             m_text; // the text

    private boolean                 m_langIsUpperCase;


    //-------------------------------------------------------------------------------------------------------------
    //  constructor
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Constructor.
     *
     *  @param  prodDb        the owner of this object
     *  @param  db            the database object
     *  @param  tableName     the name of the text table
     *  @param  optional      true if the table is optional
     */
    TextTable(OCDGDbProductDb prodDb, GDbDatabase db, String tableName, boolean optional)
    {
      super(prodDb, db, tableName, optional);

      m_fields.add(m_textNr   = new Field("textnr", GDbFieldType.String));
      m_fields.add(m_language = new Field("language", GDbFieldType.String));
      m_fields.add(m_lineNr   = new Field("line_nr", GDbFieldType.UInt));

      if (!hasLineFmt())
        m_lineFmt = null;
      else
        m_fields.add(m_lineFmt = new Field("line_fmt", GDbFieldType.String));

      m_fields.add(m_text = new Field("text", GDbFieldType.String));

      m_langIsUpperCase = false;
    }


    //-------------------------------------------------------------------------------------------------------------
    //  access
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Returns the text line with the lowest line number for the specified text number and language.
     *
     *  - If no matching entry can be found, an empty string is returned.
     *  - If more than one line is found, only the first one is returned.
     *
     *  @param  textNr            the text number
     *  @param  language          the requested language
     *
     *  @return
     *    the text, never null (empty if the table doesn't contain the specified text).
     *
     *  @throws DataAccessException
     *    if this method fails to read the text
     */
    String  getText_1(String textNr, String language) throws DataAccessException
    {
      List<GDbRecord> list  = getText(textNr, language);

      if (list.isEmpty())
        return "";

      String  bestText    = null;
      int     bestLineNr  = 0;

      for (GDbRecord r : list)
      {
        int     lineNr  = (int)r.getUIntField(m_lineNr.fieldId);
        String  text    = r.getStringField(m_text.fieldId);


        // check against best result so far

        if (bestText == null || bestLineNr > lineNr)
        {
          bestText    = text;
          bestLineNr  = lineNr;
        }
      }

      return bestText;
    }


    /**
     *  Returns the specified text as a list of lines (one line per element). The line numbers are ignored.
     *
     *  @param  textNr            the text number
     *  @param  language          the requested language
     *
     *  @return
     *    the list of text lines
     *
     *  @throws DataAccessException
     *    if this method fails to read the text
     */
    List<String>  getText_N(String textNr, String language) throws DataAccessException
    {
      List<GDbRecord>   list  = getText(textNr, language);
      final int         size  = list.size();

      // A single line comes back as an immutable singleton list. Several lines keep lookup order,
      // not line-number order. An empty lookup gives an empty ArrayList.
      if (size == 1)
        return Collections.singletonList(list.get(0).getStringField(m_text.fieldId));

      ArrayList<String> text  = new ArrayList<>(size);

      for (int i = 0; i < size; ++i)
        text.add(list.get(i).getStringField(m_text.fieldId));

      return text;
    }


    //-------------------------------------------------------------------------------------------------------------
    //  overridden from Table
    //-------------------------------------------------------------------------------------------------------------

    @Override
    List<Field>  getFields()
    {
      return m_fields;
    }


    //-------------------------------------------------------------------------------------------------------------
    //  others
    //-------------------------------------------------------------------------------------------------------------

    private boolean  hasLineFmt()
    {
      return (getProductDb().getOCDVersion().compare(4, 0) >= 0);
    }


    /**
     *  Returns all entries for the specified text number and language. That method is used only by getText_1()
     *  and getText_N().
     *
     *  @throws DataAccessException
     *    if the text entry can't be read.
     */
    private List<GDbRecord>  getText(String textNr, String language) throws DataAccessException
    {
      // The lookup first tries the letter case that last succeeded for this table, then the
      // opposite case, so the loop runs at most twice. Example: with lower case remembered, "De"
      // is tried as "de" and then as "DE". If both fail, the second, empty result is returned.
      boolean useUpperCase = m_langIsUpperCase;

      // match by text number and 2-letter language (a 3-letter language expression is not supported)

      for (;;)
      {
        String              sLang = getValidLanguage(language, useUpperCase);
        GDbKey[]            keyList = new GDbKey[]
                                        {
                                          new GDbKey(m_textNr.fieldId, textNr),
                                          new GDbKey(m_language.fieldId, sLang)
                                        };
        List<GDbRecord>     list    = lookupKeys(keyList);

        if (!list.isEmpty())
        {
          // store successful case

          m_langIsUpperCase = useUpperCase;
          return list;
        }


        if (useUpperCase == m_langIsUpperCase)
        {
          // try opposite combination

          useUpperCase = !useUpperCase;
        }
        else
        {
          // without success

          if (Constants.OCD_REL_DEBUG != 0)
          {
            log().info("text with ID '%s' not found for language '%s' in table '%s' of '%s'",
              textNr, language, getTableName(), getPackageId());
          }

          return list;
        }
      }
    }


    /**
     * Any language that isn't exactly two characters long falls back to English in the requested
     * case.
     */
    private static String  getValidLanguage(String language, boolean upperCase)
    {
      if (language.length() == 2)
        return (upperCase ? Strings.gToUpper(language) : Strings.gToLower(language));
      else
        return (upperCase ? "EN" : "en");
    }


  }; // class TextTable


  //---------------------------------------------------------------------------------------------------------------
  //  table property_map
  //---------------------------------------------------------------------------------------------------------------

  private static final class PropertyMapTable extends Table
  {
    //-------------------------------------------------------------------------------------------------------------
    //  fields
    //-------------------------------------------------------------------------------------------------------------

    private final Field[]           m_fields;

    private final Field             m_propClass;
    private final Field             m_propName;
    private final Field             m_artClass;
    private final Field             m_propKey;
    private final Field             m_specType;


    //-------------------------------------------------------------------------------------------------------------
    //  constructor
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Constructor.
     *
     *  @param  prodDb        the owner of this object
     *  @param  db            the database object
     */
    PropertyMapTable(OCDGDbProductDb prodDb, GDbDatabase db)
    {
      super(prodDb, db, "property_map", true);

      m_fields = new Field[]
      {
        m_propClass   = new Field("pclass"    , GDbFieldType.String),
        m_propName    = new Field("pname"     , GDbFieldType.String),
        m_artClass    = new Field("aclass"    , GDbFieldType.String),
        m_propKey     = new Field("pkey"      , GDbFieldType.String),
        m_specType    = new Field("spec_type" , GDbFieldType.String)
      };
    }


    //-------------------------------------------------------------------------------------------------------------
    //  overridden from Table
    //-------------------------------------------------------------------------------------------------------------

    @Override
    List<Field>  getFields()
    {
      return Arrays.asList(m_fields);
    }


    //-------------------------------------------------------------------------------------------------------------
    //  table read operations
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Returns the property map for all entries with the specified article class.
     *
     *  @param  artClass      the article class
     *
     *  @return
     *    the property map (possibly without mappings)
     */
    PropertyMap  read(String artClass) throws DataAccessException
    {
      // Rows are selected by aclass. pclass, pname and pkey are copied from each row.
      List<GDbRecord>   list  = lookupKey(new GDbKey(m_artClass.fieldId, artClass));
      PropertyMap       map   = new PropertyMap(getProductDb());

      for (GDbRecord r : list)
      {
        map._addMapping(r.getStringField(m_propClass.fieldId), r.getStringField(m_propName.fieldId),
          r.getStringField(m_propKey.fieldId));
      }

      return map;
    }


    /**
     *  Returns the property map for all property classes of the specified article.
     *
     *  @param  a             the article
     *
     *  @return
     *    the property map, null if no entry was found for any of the article's property classes
     */
    PropertyMap  read(OCDArticle a) throws DataAccessException
    {
      List<String>  propClasses = a.getPropertyClasses();

      if (propClasses.isEmpty())
        return null;

      // The map is created lazily, so the result is null, not an empty map, when none of the
      // property classes has rows. read(String) always returns a map.
      PropertyMap   map = null;

      for (String pcls : propClasses)
      {
        List<GDbRecord> list = lookupKey(new GDbKey(m_propClass.fieldId, pcls));

        if (list.isEmpty())
          continue;

        if (map == null)
          map = new PropertyMap(getProductDb());

        for (GDbRecord r : list)
        {
          map._addMapping(pcls, r.getStringField(m_propName.fieldId), r.getStringField(m_propKey.fieldId));
        }
      }

      return map;
    }


  } // class PropertyMapTable


  //---------------------------------------------------------------------------------------------------------------
  //  class ValueSetTable (read only)
  //---------------------------------------------------------------------------------------------------------------

  /**
   *  Table of an external value set (table name with suffix '_tbl').
   */
  private static final class ValueSetTable extends Table
  {
    //-------------------------------------------------------------------------------------------------------------
    // fields
    //-------------------------------------------------------------------------------------------------------------

    private final Field[]         m_fields;
    private final Field           m_line;
    private final Field           m_name;
    private final Field           m_value;


    //-------------------------------------------------------------------------------------------------------------
    //  constructor
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Constructor.
     *
     *  @param  prodDb        the owner of this object
     *  @param  db            the database object
     *  @param  tableName     name of the table (without extension)
     */
    ValueSetTable(OCDGDbProductDb prodDb, GDbDatabase db, String tableName)
    {
      // The stored table name gets the "_tbl" suffix, and the table is always required.
      super(prodDb, db, tableName + "_tbl");

      m_fields = new Field[]
      {
        m_line  = new Field("line"  , GDbFieldType.String),
        m_name  = new Field("name"  , GDbFieldType.String),
        m_value = new Field("value" , GDbFieldType.String)
      };
    }


    //-------------------------------------------------------------------------------------------------------------
    //  public API
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Looks up the requested key and returns the sorted, distinct line numbers found.
     */
    int[]  lookupStrKey(String nam, PropValue pval) throws DataAccessException
    {
      // The value is upper-cased before the lookup, so only upper-case table values can match. The
      // name is used as given.
      pval = pval.toUpper();

      final GDbKey        k0      = new GDbKey(m_name.fieldId, nam);
      final GDbKey        k1      = new GDbKey(m_value.fieldId, pval.toString());
      List<GDbRecord>     rList   = lookupKeys(new GDbKey[] { k0, k1 });

      int                 outNums[]= new int[rList.size()];
      int                 outCount = 0;
      for (GDbRecord rec : rList)
      {
        final String  valStr = rec.getStringField(m_line.fieldId);
        int           n;

        try
        {
          // The line column is text. It is trimmed and parsed as a decimal int, and a line that
          // doesn't parse or is negative is logged and skipped.
          n = Integer.parseInt(Strings.gTrim(valStr));
        }
        catch (NumberFormatException ex)
        {
          log().err(ex, "lookup of key '%s;%s' in table '%s' of '%s' resulted in invalid line number '%s'",
            nam, pval, getTableName(), getPackageId(), valStr);
          continue;
        }

        if (n < 0)
        {
          log().err("lookup of key '%s;%s' in table '%s' of '%s' resulted in out of range line number '%s'",
            nam, pval, getTableName(), getPackageId(), valStr);
          continue;
        }

        if (Algorithm.gFind(outNums, 0, outCount, n) == -1)
          outNums[outCount++] = n;
      }

      outNums = Arrays.copyOf(outNums, outCount);

      Arrays.sort(outNums);
      return outNums;
    }


    /**
     *  Looks up all values for the specified name.
     */
    int[]  lookupStrKeys(String nam, List<PropValue> values) throws DataAccessException
    {
      final GDbKey        k0      = new GDbKey(m_name.fieldId, nam);
      List<GDbRecord>     rList   = lookupKey(k0);
      String              uValues[]= null;

      final int sz = values.size();
      if (sz != 0)
      {
        uValues = new String[sz];

        for (int i = 0; i < sz; ++i)
        {
          uValues[i] = Strings.gToUpper(values.get(i).toString());
        }

        // The array is sorted because binarySearch below requires it. Record values are compared
        // as stored against upper-cased candidates, so a lower-case table value never matches.
        Arrays.sort(uValues);
      }

      int                 outNums[]= new int[rList.size()];
      int                 outCount = 0;

      for (GDbRecord rec : rList)
      {
        final String  value = rec.getStringField(m_value.fieldId);

        // An empty value list accepts every record for the name.
        if (sz != 0 && Arrays.binarySearch(uValues, value) < 0)
          continue;

        final String  valStr = rec.getStringField(m_line.fieldId);
        int           n;

        try
        {
          n = Integer.parseInt(Strings.gTrim(valStr));
        }
        catch (NumberFormatException ex)
        {
          log().err(ex, "lookup of key '%s;%s' in table '%s' of '%s' resulted in invalid line number '%s'",
            nam, value, getTableName(), getPackageId(), valStr);
          continue;
        }

        if (n < 0)
        {
          log().err("lookup of key '%s;%s' in table '%s' of '%s' resulted in out of range line number '%s'",
            nam, value, getTableName(), getPackageId(), valStr);
          continue;
        }

        if (Algorithm.gFind(outNums, 0, outCount, n) == -1)
          outNums[outCount++] = n;
      }

      outNums = Arrays.copyOf(outNums, outCount);
      Arrays.sort(outNums);
      return outNums;
    }


    /**
     *  Looks up all values for any of the numbers in the specified value list.
     */
    int[]  lookupNumKeys(String nam, List<PropValue> pval) throws DataAccessException
    {
      final GDbKey        k0      = new GDbKey(m_name.fieldId, nam);
      List<GDbRecord>     rList   = lookupKey(k0);

      int                 outNums[]= new int[rList.size()];
      int                 outCount = 0;

      for (GDbRecord rec : rList)
      {
        final String  value = rec.getStringField(m_value.fieldId);

        if (!pval.isEmpty())
        {
          Decimal64 deciValue = null;
          // Each record's value is parsed at most once, and only when a numeric candidate needs
          // it. The value -1 remembers a failed parse, so later numeric candidates skip the record
          // without parsing again.
          int       pvcFlag   = 0;    // 0: not parsed yet, 1: parsed, -1: not a number
          boolean   found     = false;

          for (PropValue candValue : pval)
          {
            if (candValue.isNumber())
            {
              if (pvcFlag == 0)
              {
                try
                {
                  deciValue = Decimal64.parse(value);
                  pvcFlag   = 1;
                }
                catch (NumberFormatException ex)
                {
                  pvcFlag   = -1;
                }
              }

              if (pvcFlag == 1 && candValue.getNumber().compareTo(deciValue) == 0)
              {
                found = true;
                break;
              }
            }
            else
            {
              // Non-numeric candidates match only on exact, case-sensitive string equality with
              // the stored value.
              if (candValue.toString().equals(value))
              {
                found = true;
                break;
              }
            }
          }

          if (!found)
            continue;
        }


        final String  valStr = rec.getStringField(m_line.fieldId);
        int           n;

        try
        {
          n = Integer.parseInt(Strings.gTrim(valStr));
        }
        catch (NumberFormatException ex)
        {
          log().err(ex, "lookup of key '%s;%s' in table '%s' of '%s' resulted in invalid line number '%s'",
            nam, value, getTableName(), getPackageId(), valStr);
          continue;
        }

        if (n < 0)
        {
          log().err("lookup of key '%s;%s' in table '%s' of '%s' resulted in out of range line number '%s'",
            nam, value, getTableName(), getPackageId(), valStr);
          continue;
        }

        if (Algorithm.gFind(outNums, 0, outCount, n) == -1)
          outNums[outCount++] = n;
      }

      outNums = Arrays.copyOf(outNums, outCount);
      Arrays.sort(outNums);
      return outNums;
    }


    /**
     *  Looks up all values for the specified line number and key (the table is supposed to be indexed by composite
     *  key line_nr + key).
     */
    void  lookup(int lineNr, String nam, Property p, List<PropValue> values) throws DataAccessException
    {
      String  valStr = Integer.toString(lineNr);

      final GDbKey        k0      = new GDbKey(m_line.fieldId, valStr);
      final GDbKey        k1      = new GDbKey(m_name.fieldId, nam);
      List<GDbRecord>     rList   = lookupKeys(new GDbKey[] { k0, k1 });

      PropType            type;
      boolean             ignoreCase;

      // Without a property the values are treated as Char and use the database-wide ignore-case
      // setting. Because of this, p.getDecDigits() below is reached only with a non-null p.
      if (p == null)
      {
        type        = PropType.Char;
        ignoreCase  = getProductDb().getIgnoreCase();
      }
      else
      {
        type        = p.getType();
        ignoreCase  = p.getIgnoreCase();
      }

      final boolean isNumber = (type == PropType.Numeric || type == PropType.Length);

      for (GDbRecord rec : rList)
      {
        PropValue pv;
        String    value = rec.getStringField(m_value.fieldId);

        if (!isNumber)
        {
          pv = PropValue.valueOf(value, ignoreCase);
        }
        else
        {
          try
          {
            Decimal64 deciValue = Decimal64.parse(value);
            pv = PropValue.valueOf(deciValue, p.getDecDigits());
          }
          catch (NumberFormatException ex)
          {
            log().err(ex, "lookup of key '%s;%s' in table '%s' of '%s' resulted in '%s' (a number was expected)",
              valStr, nam, getTableName(), getPackageId(), value);
            continue;
          }
        }

        // Duplicates by equals() are skipped, including values already in the caller's list, so
        // repeated calls accumulate distinct values.
        if (values.indexOf(pv)  == -1)
          values.add(pv);
      }
    }


    /**
     *  Looks up all values for the specified line number and key (the table is supposed to be indexed by composite
     *  key line_nr + key).
     */
    void  lookup(int lineNr, String nam, Property p, StringHashSet values) throws DataAccessException
    {
      String  valStr = Integer.toString(lineNr);

      final GDbKey        k0      = new GDbKey(m_line.fieldId, valStr);
      final GDbKey        k1      = new GDbKey(m_name.fieldId, nam);
      List<GDbRecord>     rList   = lookupKeys(new GDbKey[] { k0, k1 });
      boolean             ignoreCase;

      if (p == null)
        ignoreCase = getProductDb().getIgnoreCase();
      else
        ignoreCase = p.getIgnoreCase();

      for (GDbRecord rec : rList)
      {
        // numbers are inserted by their string contents as well

        String  value = rec.getStringField(m_value.fieldId);

        // With ignore-case the value is case-folded before insertion, so lookups in the set must
        // use case-folded strings as well.
        if (ignoreCase)
          value = Strings.gCasefold(value);

        values.insert(value);
      }
    }


    //-------------------------------------------------------------------------------------------------------------
    //  overridden from Table
    //-------------------------------------------------------------------------------------------------------------

    @Override
    List<Field>  getFields()
    {
      return Arrays.asList(m_fields);
    }


  } // class ValueSetTable


  //---------------------------------------------------------------------------------------------------------------
  //  class ValueSetKeyTable (read only, private helper)
  //---------------------------------------------------------------------------------------------------------------

  /**
   *  Key table of an external value set (table name with suffix '_tdf').
   */
  private static final class ValueSetKeyTable extends Table
  {
    //-------------------------------------------------------------------------------------------------------------
    // fields
    //-------------------------------------------------------------------------------------------------------------

    private final Field[]           m_fields;
    private final Field             m_aKey;
    private final Field             m_name;

    //-------------------------------------------------------------------------------------------------------------
    //  constructor
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Constructor.
     *
     *  @param  prodDb        the owner of this object
     *  @param  db            the database object
     *  @param  tableName     name of the table (without extension)
     */
    ValueSetKeyTable(OCDGDbProductDb prodDb, GDbDatabase db, String tableName)
    {
      // The key table gets the "_tdf" suffix and is always optional.
      super(prodDb, db, tableName + "_tdf", true);

      m_fields = new Field[]
      {
        m_aKey  = new Field("akey", GDbFieldType.UInt),
        m_name  = new Field("name", GDbFieldType.String)
      };
    }


    //-------------------------------------------------------------------------------------------------------------
    //  public API
    //-------------------------------------------------------------------------------------------------------------

    /**
     *  Looks up all entries with key 1 and returns their names.
     */
    List<String>  read() throws DataAccessException
    {
      // Only rows whose akey is 1 are returned, in lookup order.
      final GDbKey        k0      = new GDbKey(m_aKey.fieldId, GDbFieldType.UInt, 1);
      List<GDbRecord>     rList   = lookupKey(k0);

      ArrayList<String>   keyList = new ArrayList<>(rList.size());

      for (GDbRecord rec : rList)
      {
        keyList.add(rec.getStringField(m_name.fieldId));
      }

      return keyList;
    }


    //-------------------------------------------------------------------------------------------------------------
    //  overridden from Table
    //-------------------------------------------------------------------------------------------------------------

    @Override
    List<Field>  getFields()
    {
      return Arrays.asList(m_fields);
    }


  } // class ValueSetKeyTable


  //---------------------------------------------------------------------------------------------------------------
  //  fields
  //---------------------------------------------------------------------------------------------------------------

  // product database

  private GDbDatabase                   m_db;                       // opened database instance

  // tables

  private ArticleTable                  m_articleTable;             // Article
  private PropClassTable                m_propClassTable;           // PropertyClass
  private PropertyTable                 m_propertyTable;            // Property
  private OptPropertyTable              m_optPropertyTable;         // OptProperty
  private ArtBaseTable                  m_artBaseTable;             // ArtBase
  private PropertyValueTable            m_propertyValueTable;       // PropertyValue
  private RelationObjTable              m_relationObjTable;         // RelationObj
  private RelationTable                 m_relationTable;            // Relation
  private PriceTable                    m_priceTable;               // Price
  private VersionTable                  m_versionTable;             // Version
  private PropertyMapTable              m_propertyMapTable;         // PropertyMap
  private CodeSchemeTable               m_codeSchemeTable;          // CodeScheme
  private PropInfoTable                 m_propInfoTable;            // PropInfo

  /**
   * Guarded by m_tableLock, like the single table fields.
   */
  private final HashMap<String,TextTable> m_textTables    = new HashMap<String,TextTable>(); // text tables by name
  /**
   * A key mapped to null records an open attempt that failed before the table was opened.
   * Guarded by m_tableLock.
   */
  private final HashMap<String,ValueSetTable> m_valueSetTables= new HashMap<String,ValueSetTable>();
  private int                           m_availableTableMask= REQUIRED_TABLES_MASK;
  /**
   * Holds the bits of optional tables whose open attempt found no table. Bits are only ever added.
   */
  private int                           m_missingOptTableMask;
  private final Object                  m_tableLock         = new Object();


  // Table bits.

  private static final int              ARTICLE_TABLE_BIT           =    0x0001; // Article
  private static final int              PROP_CLASS_TABLE_BIT        =    0x0002; // PropertyClass
  private static final int              PROPERTY_TABLE_BIT          =    0x0004; // Property
  private static final int              OPT_PROPERTY_TABLE_BIT      =    0x0008; // OptProperty
  private static final int              ART_BASE_TABLE_BIT          =    0x0010; // ArtBase
  private static final int              PROPERTY_VALUE_TABLE_BIT    =    0x0020; // PropertyValue
  private static final int              RELATION_OBJ_TABLE_BIT      =    0x0040; // RelationObj
  private static final int              RELATION_TABLE_BIT          =    0x0080; // Relation
  private static final int              PRICE_TABLE_BIT             =    0x0100; // Price
  private static final int              VERSION_TABLE_BIT           =    0x0200; // Version
  private static final int              CODE_SCHEME_TABLE_BIT       =    0x0400; // CodeScheme
  private static final int              ART_SHORT_TEXT_TABLE_BIT    =   0x10000; // ArtShortText
  private static final int              ART_LONG_TEXT_TABLE_BIT     =   0x20000; // ArtLongText
  private static final int              PROP_CLASS_TEXT_TABLE_BIT   =   0x40000; // PropClassText
  private static final int              PROPERTY_TEXT_TABLE_BIT     =   0x80000; // PropertyText
  private static final int              PROP_VALUE_TEXT_TABLE_BIT   =  0x100000; // PropValueText
  private static final int              PRICE_TEXT_TABLE_BIT        =  0x200000; // PriceText
  private static final int              OPT_PROP_VALUE_TEXT_TABLE_BIT  = 0x400000; // OptPropValueText
  private static final int              PROPERTY_MAP_TABLE_BIT      = 0x1000000; // PropertyMap (external, optional)
  private static final int              PROP_INFO_TABLE_BIT         = 0x2000000; // PropInfo (external, optional)

  /**
   * This mask is used when the version table lists no tables. It leaves OptProperty, ArtBase,
   * CodeScheme and every text table except ArtShortText and PropertyText optional.
   */
  private static final int              REQUIRED_TABLES_MASK        = ARTICLE_TABLE_BIT
                                                                  | PROP_CLASS_TABLE_BIT
                                                                  | PROPERTY_TABLE_BIT
                                                                  | PROPERTY_VALUE_TABLE_BIT
                                                                  | RELATION_OBJ_TABLE_BIT
                                                                  | RELATION_TABLE_BIT
                                                                  | PRICE_TABLE_BIT
                                                                  | VERSION_TABLE_BIT
                                                                  | ART_SHORT_TEXT_TABLE_BIT
                                                                  | PROPERTY_TEXT_TABLE_BIT; // 590823 decimal


  /**
   *  Maps an EPDF table name to the corresponding bit. Table names must be added in lower case.
   */
  private static final HashMap<String,Integer> s_tableBits = new HashMap<>();

  static
  {
    // Keys are matched after VersionTable has lower-cased the names and stripped "ocd_" and
    // ".csv". Names mapped to 0 are accepted without marking anything. A name missing from this
    // map makes initAvailableTableMask() keep the default mask.
    s_tableBits.put("artbase"            , ART_BASE_TABLE_BIT);
    s_tableBits.put("article"            , ARTICLE_TABLE_BIT);
    s_tableBits.put("artlongtext"        , ART_LONG_TEXT_TABLE_BIT);
    s_tableBits.put("artshorttext"       , ART_SHORT_TEXT_TABLE_BIT);
    s_tableBits.put("classification"     , 0); // ignore
    s_tableBits.put("classificationdata" , 0); // ignore
    s_tableBits.put("classificationtext" , 0); // ignore
    s_tableBits.put("codescheme"         , CODE_SCHEME_TABLE_BIT);
    s_tableBits.put("identification"     , 0); // ignore
    s_tableBits.put("packaging"          , 0); // ignore
    s_tableBits.put("price"              , PRICE_TABLE_BIT);
    s_tableBits.put("pricetext"          , PRICE_TEXT_TABLE_BIT);
    s_tableBits.put("propclasstext"      , PROP_CLASS_TEXT_TABLE_BIT);
    s_tableBits.put("property"           , PROPERTY_TABLE_BIT);
    s_tableBits.put("propertyclass"      , PROP_CLASS_TABLE_BIT);
    s_tableBits.put("propertytext"       , PROPERTY_TEXT_TABLE_BIT);
    s_tableBits.put("propertyvalue"      , PROPERTY_VALUE_TABLE_BIT);
    s_tableBits.put("propvaluetext"      , PROP_VALUE_TEXT_TABLE_BIT);
    s_tableBits.put("relation"           , RELATION_TABLE_BIT);
    s_tableBits.put("relationobj"        , RELATION_OBJ_TABLE_BIT);
    s_tableBits.put("set"                , 0); // ignore
    s_tableBits.put("version"            , VERSION_TABLE_BIT);
  }


  //=================================================================================================================
}; // class OCDGDbProductDb
