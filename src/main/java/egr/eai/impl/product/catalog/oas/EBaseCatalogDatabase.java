/*
 * Keeps a per-catalog cache of the catalog source files in an eBase database and answers catalog
 * queries from it. The constructor reuses the newest numbered cache file only if its stored
 * version, and the file sizes and modification times it recorded, match the current catalog files.
 * Otherwise it imports the catalog through CatalogBuilder, writes all tables and indices, gives
 * the result the next number and prunes old files. It then loads five mapping tables, which the
 * fetch methods use to turn stored small IDs back into languages, packages, purposes and resource
 * types.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.dsr.ICatalogProfile;
import egr.eai.dsr.IPackageProfile;
import egr.eai.fw.IApplication;
import egr.eai.impl.product.catalog.Catalog;
import egr.eai.product.catalog.CatalogDataAccessException;
import egr.eai.product.catalog.CatalogItemType;
import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.CatalogNodeNotFoundException;
import egr.eai.product.catalog.DescriptorType;
import egr.eai.product.catalog.ICatalogResource;
import egr.eai.product.catalog.ImagePurpose;
import egr.eai.product.catalog.InvalidCatalogDataException;
import egr.eai.product.catalog.MethodCallType;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.catalog.TextPurpose;
import egr.eai.product.catalog.VarCodeType;
import egr.eai.product.catalog.Visibility;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.ebase.db.Database;
import egr.ebase.db.EBaseException;
import egr.ebase.db.FieldType;
import egr.ebase.db.Key;
import egr.ebase.db.Record;
import egr.ebase.db.Table;
import egr.ebase.writer.EBaseLimitException;
import egr.ebase.writer.EBaseWriter;
import egr.ebase.writer.HashIndex;
import egr.ebase.writer.Index;
import egr.ebase.writer.InvalidEBaseSchemaException;
import egr.ebase.writer.SortedIndex;
import egr.epr.CRC32;
import egr.epr.LanguageTag;
import egr.generic.CType;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageMap;
import egr.generic.SortedArrayMap;
import egr.generic.SortedArraySet;
import egr.generic.Strings;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * Catalogs are (currently) represented as eBase databases.
 */
final class EBaseCatalogDatabase extends CatalogDatabase
{
	/**
	 * Schema number written into the version table. isUpToDate discards any cached database whose
	 * stored number differs, so a change to any table layout below needs a new value here to force
	 * a rebuild.
	 */
	private static final int VERSION = 118;

	/**
	 * Each table below has a name, the column index of each field and a field count. The indices
	 * must match the order of the addField calls in the matching write method, because records are
	 * filled and read by these positions.
	 */
	private static final String VERSION__TABLE_NAME = "version";
	private static final int VERSION__NUMBER = 0;
	private static final int VERSION__RECORD_SIZE = 1;

	private static final String CATALOG_FILES__TABLE_NAME = "catalog_files";
	private static final int CATALOG_FILES__PATH = 0;
	private static final int CATALOG_FILES__SIZE = 1;
	/**
	 * The 64-bit modification time is split across two unsigned 32-bit columns: the high half here
	 * and the low half in the next column.
	 */
	private static final int CATALOG_FILES__MODTIME_HI = 2;
	private static final int CATALOG_FILES__MODTIME_LO = 3;
	private static final int CATALOG_FILES__RECORD_SIZE = 4;

	private static final String VIEWS__TABLE_NAME = "view";
	private static final int VIEWS__NAME = 0;
	private static final int VIEWS__TEXT_ID = 1;
	private static final int VIEWS__IMAGE_ID = 2;
	private static final int VIEWS__RECORD_SIZE = 3;

	private static final String ROOT_NODES__TABLE_NAME = "root_nodes";
	private static final int ROOT_NODES__VIEW_NAME = 0;
	private static final int ROOT_NODES__ROOT_NODE_ID = 1;
	private static final int ROOT_NODES__RECORD_SIZE = 2;

	private static final String STRUCTURE_NODES__TABLE_NAME = "structure_nodes";
	private static final int STRUCTURE_NODES__ID = 0;
	private static final int STRUCTURE_NODES__XID = 1;
	private static final int STRUCTURE_NODES__TYPE = 2;
	private static final int STRUCTURE_NODES__XCF_VISIBILITY = 3;
	private static final int STRUCTURE_NODES__CAT_PKG_ID = 4;
	private static final int STRUCTURE_NODES__PARENT_ID = 5;
	private static final int STRUCTURE_NODES__CAT_ITEM_ID = 6;
	private static final int STRUCTURE_NODES__TEXT_ID = 7;
	private static final int STRUCTURE_NODES__IMAGE_ID = 8;
	private static final int STRUCTURE_NODES__NAME = 9;
	private static final int STRUCTURE_NODES__ITEM_TYPES = 10;
	private static final int STRUCTURE_NODES__RECORD_SIZE = 11;

	private static final String CATALOG_ITEMS__TABLE_NAME = "catalog_items";
	private static final int CATALOG_ITEMS__ID = 0;
	private static final int CATALOG_ITEMS__XID = 1;
	private static final int CATALOG_ITEMS__TYPE = 2;
	private static final int CATALOG_ITEMS__XCF_VISIBILITY = 3;
	private static final int CATALOG_ITEMS__CAT_PKG_ID = 4;
	private static final int CATALOG_ITEMS__TEXT_ID = 5;
	private static final int CATALOG_ITEMS__IMAGE_ID = 6;
	private static final int CATALOG_ITEMS__RESOURCE_ID = 7;
	private static final int CATALOG_ITEMS__RECORD_SIZE = 8;

	private static final String TEXT__TABLE_NAME = "text";
	private static final int TEXT__ID = 0;
	private static final int TEXT__PURPOSE = 1;
	private static final int TEXT__LANGUAGE = 2;
	private static final int TEXT__TEXT = 3;
	private static final int TEXT__RECORD_SIZE = 4;

	private static final String IMAGE__TABLE_NAME = "image";
	private static final int IMAGE__ID = 0;
	private static final int IMAGE__PURPOSE = 1;
	private static final int IMAGE__LANGUAGE = 2;
	private static final int IMAGE__HIGH_RES = 3;
	private static final int IMAGE__CAT_PKG_ID = 4;
	private static final int IMAGE__WIDTH = 5;
	private static final int IMAGE__HEIGHT = 6;
	private static final int IMAGE__FILE = 7;
	private static final int IMAGE__RECORD_SIZE = 8;

	private static final String RESOURCE__TABLE_NAME = "resource";
	private static final int RESOURCE__ID = 0;
	private static final int RESOURCE__LANGUAGE = 1;
	private static final int RESOURCE__TYPE = 2;
	private static final int RESOURCE__VALUE = 3;
	private static final int RESOURCE__RECORD_SIZE = 4;

	private static final String ARTICLE__TABLE_NAME = "article";
	private static final int ARTICLE__CAT_ITEM_ID = 0;
	private static final int ARTICLE__MANU_ID = 1;
	private static final int ARTICLE__SERIES_ID = 2;
	private static final int ARTICLE__ART_PKG_ID = 3;
	private static final int ARTICLE__VAR_CODE_TYPE = 4;
	private static final int ARTICLE__ARTICLE_NR = 5;
	private static final int ARTICLE__VAR_CODE = 6;
	private static final int ARTICLE__RECORD_SIZE = 7;

	private static final String METHOD_CALL__TABLE_NAME = "method_call";
	private static final int METHOD_CALL__CAT_ITEM_ID = 0;
	private static final int METHOD_CALL__MC_TYPE = 1;
	private static final int METHOD_CALL__CONTEXT = 2;
	private static final int METHOD_CALL__CALL = 3;
	private static final int METHOD_CALL__RECORD_SIZE = 4;

	private static final String META_PLANNING__TABLE_NAME = "meta_planning";
	private static final int META_PLANNING__CAT_ITEM_ID = 0;
	private static final int META_PLANNING__WORKFLOW = 1;
	private static final int META_PLANNING__MP_CLASS = 2;
	private static final int META_PLANNING__ARGUMENT = 3;
	private static final int META_PLANNING__RECORD_SIZE = 4;

	private static final String TAG__TABLE_NAME = "tag";
	private static final int TAG__CAT_ITEM_ID = 0;
	private static final int TAG__DESCRIPTOR_ID = 1;
	private static final int TAG__RECORD_SIZE = 2;

	private static final String DESCRIPTOR__TABLE_NAME = "descriptor";
	private static final int DESCRIPTOR__ID = 0;
	private static final int DESCRIPTOR__TYPE = 1;
	private static final int DESCRIPTOR__RECORD_SIZE = 2;

	private static final String SYNONYM__TABLE_NAME = "synonym";
	private static final int SYNONYM__DESCRIPTOR_ID = 0;
	private static final int SYNONYM__LANGUAGE = 1;
	private static final int SYNONYM__SYNONYM = 2;
	private static final int SYNONYM__IS_STANDARD = 3;
	private static final int SYNONYM__RECORD_SIZE = 4;

	private static final String CATEGORY__TABLE_NAME = "category";
	private static final int CATEGORY__DESCRIPTOR_ID = 0;
	private static final int CATEGORY__BASE_CAT_ID = 1;
	private static final int CATEGORY__RECORD_SIZE = 2;

	/**
	 * These five tables share the two-column layout below. Each row holds a key written as a
	 * string and the small integer ID that stands for that key in the other tables.
	 */
	private static final String LANGUAGE_MAP__TABLE_NAME = "language_map";
	private static final String PACKAGE_MAP__TABLE_NAME = "package_map";
	private static final String TEXT_PURPOSE_MAP__TABLE_NAME = "text_purpose_map";
	private static final String IMAGE_PURPOSE_MAP__TABLE_NAME = "image_purpose_map";
	private static final String RESOURCE_TYPE_MAP__TABLE_NAME = "resource_type_map";

	private static final int MAP__KEY = 0;
	private static final int MAP__VALUE = 1;
	private static final int MAP__RECORD_SIZE = 2;

	/**
	 * Cache name built by makeCatalogDatabaseName. It also names the cache directory and prefixes
	 * most error messages.
	 */
	private final String m_catDbName;
	/**
	 * Directory that holds the numbered cache files of this catalog.
	 */
	private final Path m_catDbDir;
	/**
	 * Open cache database, either reused or freshly built by the constructor, and closed by close.
	 */
	private final Database m_cacheDb;
	/**
	 * Two-way mapping between stored language IDs and language tags, loaded from language_map. The
	 * four fields after it do the same for their own mapping tables.
	 */
	private final BidiMapping<LanguageTag> m_languageMap;
	private final BidiMapping<PackageId> m_packageMap;
	private final BidiMapping<TextPurpose> m_textPurposeMap;
	private final BidiMapping<ImagePurpose> m_imagePurposeMap;
	private final BidiMapping<ResourceType> m_resourceTypeMap;

	/**
	 * Chooses or builds the cache database before loading the mapping tables, so every fetch
	 * method can rely on m_cacheDb and the maps being set. If the newest cache file exists but
	 * cannot be opened, the CatalogDataAccessException from openDatabase ends construction.
	 */
	EBaseCatalogDatabase(IApplication app, Catalog parent) throws CatalogDataAccessException, CatalogDatabaseException
	{
		super(app, parent);

		m_catDbName = makeCatalogDatabaseName(parent.getCatalogProfile());
		m_catDbDir = makeCatalogDatabaseDirectory(app, m_catDbName);

		// The current catalog files are listed first because both the up-to-date check and a
		// rebuild need them.
		ArrayList<CatalogReader> catFiles = buildListOfCatalogReaders();
		Database db = openDatabase();

		// A failing up-to-date check is logged and treated like a stale cache. The finally block
		// closes and drops any database that was not confirmed current, also when some other
		// exception escapes.
		if (db != null) {
			boolean upToDate = false;
			try {
				upToDate = isUpToDate(db, catFiles);
			}
			catch (CatalogDatabaseException ex) {
				log().err(ex, "up-to-date check failed for %s", db.getFilePath());
			}
			finally {
				if (!upToDate) {
					db.close();
					db = null;
				}
			}
		}

		// db is null here when no cache file exists or when the existing one was stale.
		if (db == null) {
			db = buildDatabase(catFiles);
		}

		m_cacheDb = db;

		// The mapping tables are loaded only after m_cacheDb is assigned, so they come from the
		// database that was actually chosen.
		m_languageMap = readLanguageMap(LANGUAGE_MAP__TABLE_NAME);
		m_packageMap = readPackageMap(PACKAGE_MAP__TABLE_NAME);
		m_textPurposeMap = readTextPurposeMap(TEXT_PURPOSE_MAP__TABLE_NAME);
		m_imagePurposeMap = readImagePurposeMap(IMAGE_PURPOSE_MAP__TABLE_NAME);
		m_resourceTypeMap = readResourceTypeMap(RESOURCE_TYPE_MAP__TABLE_NAME);
	}

	@Override
	void close()
	{
		m_cacheDb.close();
	}

	@Override
	String getCatalogDatabaseName()
	{
		return m_catDbName;
	}

	@Override
	Set<LanguageTag> getLanguages()
	{
		// Read-only view over the value set of the language mapping.
		return Collections.unmodifiableSet(m_languageMap.getValues());
	}

	@Override
	Map<String,ViewNode> readViews() throws CatalogDatabaseException
	{
		try {
			// The views table has no index, so every record is read in one range from record 0. A
			// repeated view name is rejected as invalid data.
			Table table = m_cacheDb.getTable(VIEWS__TABLE_NAME, 0);
			List<Record> records = table.lookupRecords(0, table.getDescription().getNumberOfRecords(), 0);
			HashMap<String,ViewNode> m = new HashMap<>();
			for (Record rec : records) {
				String name = rec.getField(VIEWS__NAME).getStringValue();
				int tid = rec.getField(VIEWS__TEXT_ID).getIntValue();
				int iid = rec.getField(VIEWS__IMAGE_ID).getIntValue();
				if (m.put(name, new ViewNode(getOASCatalog(), name, tid, iid)) != null) {
					throw new InvalidCatalogDataException("table '%s' contains duplicate view '%s'", VIEWS__TABLE_NAME, name);
				}
			}
			return Collections.unmodifiableMap(m);
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "failed to fetch '%s' table from cached OAS database", VIEWS__TABLE_NAME);
		}
	}

	@Override
	List<Integer> fetchRootNodeIds(String view) throws CatalogDatabaseException
	{
		try {
			Table table = m_cacheDb.getTable(ROOT_NODES__TABLE_NAME, 0);
			// All rows of the view come through the view_name hash index. The array is sized to
			// the record count and returned as an immutable list of the filled length.
			List<Record> records = table.lookupKey(new Key(ROOT_NODES__VIEW_NAME, view), 0);
			int cnt = 0;
			Integer[] ids = new Integer[records.size()];
			for (Record rec : records) {
				int rid = rec.getField(ROOT_NODES__ROOT_NODE_ID).getIntValue();
				ids[cnt++] = rid;
			}
			return Immutable.wrap(ids, cnt);
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "failed to fetch '%s' table from cached OAS database", VIEWS__TABLE_NAME);
		}
	}

	@Override
	StructureNode fetchStructureNode(int id) throws CatalogDatabaseException
	{
		try {
			// The lookup by numeric ID uses the sorted id index. A missing ID means a stored
			// reference is broken, so it is reported as invalid data instead of returning null.
			Table table = m_cacheDb.getTable(STRUCTURE_NODES__TABLE_NAME, 0);
			List<Record> records = table.lookupKey(new Key(STRUCTURE_NODES__ID, id), 0);
			if (records.isEmpty()) {
				throw new InvalidCatalogDataException("%s: structure item %d not found", m_catDbName, id);
			}
			return unpackStructureNode(records.get(0), null);
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch structure node with ID %d", m_catDbName, id);
		}
	}

	@Override
	StructureNode tryFetchStructureNode(String xid) throws CatalogDatabaseException
	{
		try {
			// A missing external ID is a normal outcome here and yields null, unlike the lookup by
			// numeric ID.
			Table table = m_cacheDb.getTable(STRUCTURE_NODES__TABLE_NAME, 0);
			List<Record> records = table.lookupKey(new Key(STRUCTURE_NODES__XID, xid), 0);
			if (records.isEmpty()) {
				return null;
			}
			return unpackStructureNode(records.get(0), null);
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch structure node with XID '%s'", m_catDbName, xid);
		}
	}

	@Override
	StructureNode fetchStructureNode(int parentId, String name) throws CatalogDatabaseException, CatalogNodeNotFoundException
	{
		try {
			Table table = m_cacheDb.getTable(STRUCTURE_NODES__TABLE_NAME, 0);
			// Both keys are passed together, so only a node with this name under this parent
			// matches, and the first match is returned. A missing child throws
			// CatalogNodeNotFoundException, which callers can tell apart from data errors.
			Key k1 = new Key(STRUCTURE_NODES__NAME, name);
			Key k2 = new Key(STRUCTURE_NODES__PARENT_ID, parentId);
			List<Record> records = table.lookupKeys(new Key[]{k1,k2}, 0);
			if (records.isEmpty()) {
				throw new CatalogNodeNotFoundException("structure node with ID %d has no child node named '%s'", parentId, name);
			}
			return unpackStructureNode(records.get(0), null);
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch structure node with parent ID %d, name '%s'", m_catDbName, parentId, name);
		}
	}

	@Override
	List<StructureNode> fetchStructureNodes(int parentId) throws CatalogDatabaseException
	{
		try {
			Table table = m_cacheDb.getTable(STRUCTURE_NODES__TABLE_NAME, 0);
			// Children come through the parent_id index. Each is unpacked without a known catalog
			// item, so every proxy child fetches its item with one more lookup.
			List<Record> records = table.lookupKey(new Key(STRUCTURE_NODES__PARENT_ID, parentId), 0);
			StructureNode[] nodes = new StructureNode[records.size()];
			int cnt = 0;
			for (Record rec : records) {
				nodes[cnt++] = unpackStructureNode(rec, null);
			}
			return Immutable.wrap(nodes, cnt);
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch structure nodes with parent ID %d", m_catDbName, parentId);
		}
	}

	@Override
	List<StructureNode> fetchStructureNodes(AbstractCatalogItem item) throws CatalogDatabaseException
	{
		try {
			Table table = m_cacheDb.getTable(STRUCTURE_NODES__TABLE_NAME, 0);
			// Finds every proxy node that points at the given item. Passing the item to
			// unpackStructureNode lets each node reuse it instead of fetching it again.
			List<Record> records = table.lookupKey(new Key(STRUCTURE_NODES__CAT_ITEM_ID, item.getId()), 0);
			int size = records.size();
			if (size == 0) {
				return Immutable.emptyList();
			}
			StructureNode[] nodes = new StructureNode[size];
			int cnt = 0;
			for (Record rec : records) {
				nodes[cnt++] = unpackStructureNode(rec, item);
			}
			return Immutable.wrap(nodes, cnt);
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch structure nodes with catalog item ID %d", m_catDbName, item.getId());
		}
	}

	@Override
	AbstractCatalogItem fetchCatalogItem(int id) throws CatalogDatabaseException
	{
		try {
			// A missing ID counts as invalid data, as in fetchStructureNode(int).
			Table table = m_cacheDb.getTable(CATALOG_ITEMS__TABLE_NAME, 0);
			List<Record> records = table.lookupKey(new Key(CATALOG_ITEMS__ID, id), 0);
			if (records.isEmpty()) {
				throw new InvalidCatalogDataException("%s: catalog item %d not found", m_catDbName, id);
			}
			return unpackCatalogItem(records.get(0));
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch catalog item with ID %d", m_catDbName, id);
		}
	}

	@Override
	AbstractCatalogItem tryFetchCatalogItem(String xid) throws CatalogDatabaseException
	{
		try {
			Table table = m_cacheDb.getTable(CATALOG_ITEMS__TABLE_NAME, 0);
			List<Record> records = table.lookupKey(new Key(CATALOG_ITEMS__XID, xid), 0);
			if (records.isEmpty()) {
				return null;
			}
			return unpackCatalogItem(records.get(0));
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch catalog item with XID '%s'", m_catDbName, xid);
		}
	}

	@Override
	EBaseCatalogItemIterator newCatalogItemIterator() throws CatalogDatabaseException
	{
		return new EBaseCatalogItemIterator();
	}

	@Override
	List<AbstractCatalogItem> fetchCatalogItemsForResource(int resourceId) throws CatalogDatabaseException
	{
		return Immutable.emptyList();  // TODO: implement
	}

	@Override
	ArticleItem.ArticleData fetchArticleData(int catalogItemId) throws CatalogDatabaseException
	{
		try {
			Table table = m_cacheDb.getTable(ARTICLE__TABLE_NAME, 0);
			// Only the first matching row is unpacked. A missing row counts as invalid data
			// because the item was expected to have article data.
			List<Record> records = table.lookupKey(new Key(ARTICLE__CAT_ITEM_ID, catalogItemId), 0);
			if (records.isEmpty()) {
				throw new InvalidCatalogDataException("%s: article[%d] not found", m_catDbName, catalogItemId);
			}
			return unpackArticleData(records.get(0));
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch article[%d]", m_catDbName, catalogItemId);
		}
	}

	@Override
	List<ArticleItem.ArticleData> fetchArticleData(String articleNr) throws CatalogDatabaseException
	{
		try {
			Table table = m_cacheDb.getTable(ARTICLE__TABLE_NAME, 0);
			// Several rows can share one article number, so every match is unpacked. No match
			// gives the immutable empty list, while any match gives a new mutable list.
			List<Record> records = table.lookupKey(new Key(ARTICLE__ARTICLE_NR, articleNr), 0);
			if (records.isEmpty()) {
				return Immutable.emptyList();
			}
			ArrayList<ArticleItem.ArticleData> list = new ArrayList<>(records.size());
			for (Record rec : records) {
				list.add(unpackArticleData(rec));
			}
			return list;
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch article[%s]", m_catDbName, articleNr);
		}
	}

	@Override
	MethodCallItem.MethodCallData fetchMethodCallData(int catalogItemId) throws CatalogDatabaseException
	{
		try {
			// Works like fetchArticleData(int): the first row for the item is unpacked, and a
			// missing row counts as invalid data.
			Table table = m_cacheDb.getTable(METHOD_CALL__TABLE_NAME, 0);
			List<Record> records = table.lookupKey(new Key(METHOD_CALL__CAT_ITEM_ID, catalogItemId), 0);
			if (records.isEmpty()) {
				throw new InvalidCatalogDataException("%s: %s[%d] not found", m_catDbName, METHOD_CALL__TABLE_NAME, catalogItemId);
			}
			return unpackMethodCallData(records.get(0));
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch %s[%d]", m_catDbName, METHOD_CALL__TABLE_NAME, catalogItemId);
		}
	}

	@Override
	MetaPlanningItem.MetaPlanningData fetchMetaPlanningData(int catalogItemId) throws CatalogDatabaseException
	{
		try {
			Table table = m_cacheDb.getTable(META_PLANNING__TABLE_NAME, 0);
			List<Record> records = table.lookupKey(new Key(META_PLANNING__CAT_ITEM_ID, catalogItemId), 0);
			if (records.isEmpty()) {
				throw new InvalidCatalogDataException("%s: %s[%d] not found", m_catDbName, META_PLANNING__TABLE_NAME, catalogItemId);
			}
			return unpackMetaPlanningData(records.get(0));
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch %s[%d]", m_catDbName, META_PLANNING__TABLE_NAME, catalogItemId);
		}
	}

	/**
	 * Appends one TextItem per stored row to the caller's list and leaves the list unchanged when
	 * the ID has no rows. An unknown purpose or language ID aborts with
	 * InvalidCatalogDataException, possibly after earlier rows were already appended.
	 */
	@Override
	void fetchText(int textId, ArrayList<TextItem> list) throws CatalogDatabaseException
	{
		try {
			Table table = m_cacheDb.getTable(TEXT__TABLE_NAME, 0);
			List<Record> records = table.lookupKey(new Key(TEXT__ID, textId), 0);
			if (records.isEmpty()) {
				return;
			}
			for (Record record : records) {
				int tid = record.getField(TEXT__PURPOSE).getIntValue();
				int lid = record.getField(TEXT__LANGUAGE).getIntValue();
				String text = record.getField(TEXT__TEXT).getStringValue();
				TextPurpose purpose = m_textPurposeMap.get(tid);
				if (purpose == null) {
					throw new InvalidCatalogDataException("%s: unknown text purpose ID %d in text item %d", m_catDbName, tid, textId);
				}
				LanguageTag language = m_languageMap.get(lid);
				if (language == null) {
					throw new InvalidCatalogDataException("%s: unknown language ID %d in text item %d", m_catDbName, lid, textId);
				}
				list.add(new TextItem(getOASCatalog(), purpose, language, text));
			}
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch text with ID %d", m_catDbName, textId);
		}
	}

	@Override
	SortedSet<ImageItem> fetchImages(int imageId) throws CatalogDatabaseException
	{
		try {
			Table table = m_cacheDb.getTable(IMAGE__TABLE_NAME, 0);
			// Rows for one image ID are unpacked into an array and wrapped in a SortedArraySet. An
			// ID without rows gives an empty sorted set.
			List<Record> records = table.lookupKey(new Key(IMAGE__ID, imageId), 0);
			if (records.isEmpty()) {
				return Collections.emptySortedSet();
			}
			ImageItem[] list = new ImageItem[records.size()];
			int cnt = 0;
			for (Record rec : records) {
				list[cnt++] = unpackImage(rec);
			}
			return new SortedArraySet<>(Immutable.wrap(list, cnt));
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch images with id %d", m_catDbName, imageId);
		}
	}

	@Override
	SortedMap<ICatalogResource.Key,ResourceItem> fetchResources(int resourceId) throws CatalogDatabaseException
	{
		try {
			Table table = m_cacheDb.getTable(RESOURCE__TABLE_NAME, 0);
			List<Record> records = table.lookupKey(new Key(RESOURCE__ID, resourceId), 0);
			if (records.isEmpty()) {
				return Collections.emptySortedMap();
			}
			ResourceItem[] list = new ResourceItem[records.size()];
			int cnt = 0;
			for (Record record : records) {
				// Language and type are stored as mapping IDs. If either one is unknown, the whole
				// fetch is aborted.
				int lid = record.getField(RESOURCE__LANGUAGE).getIntValue();
				int tid = record.getField(RESOURCE__TYPE).getIntValue();
				String value = record.getField(RESOURCE__VALUE).getStringValue();
				LanguageTag language = m_languageMap.get(lid);
				if (language == null) {
					throw new InvalidCatalogDataException("%s: unknown language ID %d in resource item %d", m_catDbName, lid, resourceId);
				}
				ResourceType type = m_resourceTypeMap.get(tid);
				if (type == null) {
					throw new InvalidCatalogDataException("%s: unknown resource type ID %d in resource item %d", m_catDbName, tid, resourceId);
				}
				list[cnt++] = new ResourceItem(getOASCatalog(), resourceId, language, type, value);
			}
			// The filled part of the array is sorted with ICatalogResource.COMPARATOR, and the
			// SortedArrayMap receives the items in that order, keyed by each item's key.
			Arrays.sort(list, 0, cnt, ICatalogResource.COMPARATOR);
			SortedArrayMap<ICatalogResource.Key,ResourceItem> map = new SortedArrayMap<>(cnt);
			for (int i = 0 ; i < cnt ; ++i) {
				ResourceItem item = list[i];
				map.put(item.getKey(), item);
			}
			return map;
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch resources with ID %d", m_catDbName, resourceId);
		}
	}

	@Override
	Set<ResourceType> fetchResourceTypes(int resourceId) throws CatalogDatabaseException
	{
		try {
			Table table = m_cacheDb.getTable(RESOURCE__TABLE_NAME, 0);
			List<Record> records = table.lookupKey(new Key(RESOURCE__ID, resourceId), 0);
			if (records.isEmpty()) {
				return Collections.emptySet();
			}
			// Collects the distinct resource types for the ID, so rows in two languages with the
			// same type give one entry. Only the type column is read.
			HashSet<ResourceType> set = new HashSet<>(8);
			for (Record record : records) {
				int tid = record.getField(RESOURCE__TYPE).getIntValue();
				ResourceType type = m_resourceTypeMap.get(tid);
				if (type == null) {
					throw new InvalidCatalogDataException("%s: %s[%d]: invalid resource type ID %d", m_catDbName, RESOURCE__TABLE_NAME, resourceId, tid);
				}
				set.add(type);
			}
			return set;
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch resource types for id %d", m_catDbName, resourceId);
		}
	}

	@Override
	List<ResourceItem> fetchResources(String key) throws CatalogDatabaseException
	{
		return Immutable.emptyList();  // TODO: implement
	}

	@Override
	List<String> fetchDescriptorIds(int itemId, ArrayList<String> list) throws CatalogDatabaseException
	{
		try {
			Table table = m_cacheDb.getTable(TAG__TABLE_NAME, 0);
			List<Record> records = table.lookupKey(new Key(TAG__CAT_ITEM_ID, itemId), 0);
			// If the caller passes a list, rows are appended to it and the same list is returned.
			// With null, a new list is made only when rows exist; otherwise the immutable empty
			// list is returned.
			if (list == null) {
				int size = records.size();
				if (size == 0) {
					return Immutable.emptyList();
				}
				list = new ArrayList<>(size);
			}
			for (Record rec : records) {
				String did = rec.getField(TAG__DESCRIPTOR_ID).getStringValue();
				list.add(did);
			}
			return list;
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch descriptor IDs for catalog item ID %d", m_catDbName, itemId);
		}
	}

	@Override
	List<String> fetchDescriptorIds(DescriptorType type) throws CatalogDatabaseException
	{
		try {
			Table table = m_cacheDb.getTable(DESCRIPTOR__TABLE_NAME, 0);
			// Descriptor types are stored as enum ordinals, so the key is built from
			// type.ordinal(). Reordering DescriptorType constants would misread existing caches
			// unless VERSION changes too.
			List<Record> records = table.lookupKey(new Key(DESCRIPTOR__TYPE, type.ordinal()), 0);
			int size = records.size();
			if (size == 0) {
				return Immutable.emptyList();
			}
			String[] ids = new String[size];
			int cnt = 0;
			for (Record rec : records) {
				String did = rec.getField(DESCRIPTOR__ID).getStringValue();
				ids[cnt++] = did;
			}
			return Immutable.wrap(ids, cnt);
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch descriptor IDs for type %s", m_catDbName, type);
		}
	}

	@Override
	Descriptor fetchDescriptor(String descrId) throws CatalogDatabaseException
	{
		try {
			Table table = m_cacheDb.getTable(DESCRIPTOR__TABLE_NAME, 0);
			// A missing descriptor gives null, and a stored type ordinal that
			// DescriptorType.fromOrdinal rejects counts as invalid data. Category descriptors are
			// built as the Category subclass.
			List<Record> records = table.lookupKey(new Key(DESCRIPTOR__ID, descrId), 0);
			if (records.isEmpty()) {
				return null;
			}
			int typeId = records.get(0).getField(DESCRIPTOR__TYPE).getIntValue();
			DescriptorType type = DescriptorType.fromOrdinal(typeId);
			if (type == null) {
				throw new InvalidCatalogDataException("%s: descriptor '%s' has invalid type %d", m_catDbName, descrId, typeId);
			}
			OASCatalog catalog = getOASCatalog();
			return type == DescriptorType.Category ? new Category(catalog, descrId) : new Descriptor(catalog, type, descrId);
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch descriptor '%s'", m_catDbName, descrId);
		}
	}

	@Override
	DescriptorType fetchDescriptorType(String descrId) throws CatalogDatabaseException
	{
		try {
			Table table = m_cacheDb.getTable(DESCRIPTOR__TABLE_NAME, 0);
			List<Record> records = table.lookupKey(new Key(DESCRIPTOR__ID, descrId), 0);
			if (records.isEmpty()) {
				// An unknown descriptor reports DescriptorType.Undefined rather than null or an
				// exception.
				return DescriptorType.Undefined;
			}
			int typeId = records.get(0).getField(DESCRIPTOR__TYPE).getIntValue();
			DescriptorType type = DescriptorType.fromOrdinal(typeId);
			if (type == null) {
				throw new InvalidCatalogDataException("%s: descriptor '%s' has invalid type %d", m_catDbName, descrId, typeId);
			}
			return type;
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch type of descriptor '%s'", m_catDbName, descrId);
		}
	}

	@Override
	List<String> fetchBaseCategoryIds(String descrId) throws CatalogDatabaseException
	{
		try {
			Table table = m_cacheDb.getTable(CATEGORY__TABLE_NAME, 0);
			List<Record> records = table.lookupKey(new Key(CATEGORY__DESCRIPTOR_ID, descrId), 0);
			int size = records.size();
			if (size == 0) {
				return Immutable.emptyList();
			}
			ArrayList<String> catIds = new ArrayList<>(size);
			for (Record rec : records) {
				String catId = rec.getField(CATEGORY__BASE_CAT_ID).getStringValue();
				// writeCategoryTable stores a category without base categories as one row with an
				// empty base ID. That placeholder is dropped here, so such a category yields an
				// empty list.
				if (!catId.isEmpty()) {
					catIds.add(catId);
				}
			}
			return catIds;
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch base categories of '%s'", m_catDbName, descrId);
		}
	}

	@Override
	List<String> fetchSubCategoryIds(String catId) throws CatalogDatabaseException
	{
		try {
			Table table = m_cacheDb.getTable(CATEGORY__TABLE_NAME, 0);
			// Returns the descriptor IDs of rows whose base ID equals catId. Categories without
			// base categories are stored with an empty base ID, so passing the empty string
			// returns them.
			List<Record> records = table.lookupKey(new Key(CATEGORY__BASE_CAT_ID, catId), 0);
			int size = records.size();
			if (size == 0) {
				return Immutable.emptyList();
			}
			ArrayList<String> catIds = new ArrayList<>(size);
			for (Record rec : records) {
				String descrId = rec.getField(CATEGORY__DESCRIPTOR_ID).getStringValue();
				catIds.add(descrId);
			}
			return catIds;
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch sub categories of '%s'", m_catDbName, catId);
		}
	}

	@Override
	List<Synonym> fetchSynonyms(String descrId, ArrayList<Synonym> list) throws CatalogDatabaseException
	{
		try {
			Table table = m_cacheDb.getTable(SYNONYM__TABLE_NAME, 0);
			List<Record> records = table.lookupKey(new Key(SYNONYM__DESCRIPTOR_ID, descrId), 0);
			// Uses the same list handling as fetchDescriptorIds(int, list): append to the caller's
			// list when given, otherwise make a new list only when rows exist.
			if (list == null) {
				int size = records.size();
				if (size == 0) {
					return Immutable.emptyList();
				}
				list = new ArrayList<>(size);
			}
			for (Record rec : records) {
				int lid = rec.getField(SYNONYM__LANGUAGE).getIntValue();
				String text = rec.getField(SYNONYM__SYNONYM).getStringValue();
				// is_standard is written as 0 or 1, and any nonzero value reads as true.
				boolean isStandard = rec.getField(SYNONYM__IS_STANDARD).getIntValue() != 0;
				LanguageTag language = m_languageMap.get(lid);
				if (language == null) {
					throw new InvalidCatalogDataException("%s: unknown language ID %d in synonym for descriptor '%s'", m_catDbName, lid, descrId);
				}
				list.add(new Synonym(getOASCatalog(), language, text, isStandard));
			}
			return list;
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "%s: failed to fetch synonyms for descriptor '%s'", m_catDbName, descrId);
		}
	}

	/**
	 * Opens the last file of the sorted list, which has the highest number because names are
	 * zero-padded to eight digits: 00000010.ebase sorts after 00000009.ebase. Returns null when
	 * the directory holds no cache file.
	 */
	private Database openDatabase() throws CatalogDatabaseException
	{
		List<Path> candidates = listDatabases(m_catDbDir);
		int last = candidates.size() - 1;
		return last >= 0 ? openDatabase(candidates.get(last)) : null;
	}

	/**
	 * An open failure becomes CatalogDataAccessException, so an unreadable newest cache file stops
	 * the constructor instead of leading to a rebuild.
	 */
	private Database openDatabase(Path file) throws CatalogDataAccessException
	{
		try {
			return Database.open(file.toAbsolutePath(), 0);
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "the cached catalog database '%s' exists, but can't be opened for reading", file);
		}
	}

	/**
	 * Returns true only if the stored version equals VERSION and the stored file list matches the
	 * current one entry by entry. Every difference is logged with a code: '-' for a recorded file
	 * that is no longer present, '+' for a new file, and '!' for a file whose length or
	 * modification time changed.
	 */
	private boolean isUpToDate(Database db, List<CatalogReader> catFiles) throws CatalogDatabaseException
	{
		if (getStoredVersion(db) != VERSION) {
			return false;
		}

		ArrayList<FileInfo> a = getStoredCatalogFileInfos(db);
		ArrayList<FileInfo> b = getCurrentCatalogFileInfos(catFiles);

		// Sorting both lists lets the single merge pass below pair matching entries by stepping
		// two indices forward.
		Collections.sort(a);
		Collections.sort(b);

		boolean isUpToDate = true;
		FileInfo fa = null, fb = null;
		int i = 0, j = 0;

		for (;;) {
			// get next element from 'a'
			if (i < a.size()) {
				fa = a.get(i);
			}
			else {
				fa = null;
			}

			// get next element from 'b'
			if (j < b.size()) {
				fb = b.get(j);
			}
			else {
				fb = null;
			}

			if (fa == null && fb == null) {
				break;  // finished
			}

			// "merge" 'a' and 'b'
			int cmp;
			// Once the stored list is used up, every remaining current file counts as added (cmp
			// 1). Once the current list is used up, every remaining stored file counts as removed
			// (cmp -1).
			if (fa == null) {
				cmp = 1;
			}
			else if (fb == null) {
				cmp = -1;
			}
			else {
				cmp = fa.compareTo(fb);
			}

			char code = 0;
			Path file = null;

			if (cmp < 0) {
				assert fa != null;
				code = '-';
				file = fa.file;
				++i;
			}
			else if (cmp > 0) {
				assert fb != null;
				code = '+';
				file = fb.file;
				++j;
			}
			else {
				assert fa != null;
				assert fb != null;
				// Entries that compare equal are treated as the same file, and they differ only in
				// length or modification time. Both indices advance, and an unchanged file logs no
				// code.
				if (fa.length != fb.length || fa.lastModified != fb.lastModified) {
					code = '!';
				}
				file = fb.file;
				++i;
				++j;
			}

			if (code != 0) {
				assert file != null;
				// The header line is logged once, before the first difference. The loop keeps
				// going afterwards, so every differing file is listed.
				if (isUpToDate) {
					isUpToDate = false;
					log().info("cached catalog database '%s' not up to date due to following files: ", getCatalogDatabaseName());
				}
				log().info("    %c %s", code, file.toString());
			}
		}

		return isUpToDate;
	}

	private ArrayList<FileInfo> getStoredCatalogFileInfos(Database db) throws CatalogDataAccessException, InvalidCatalogDataException
	{
		try {
			ArrayList<FileInfo> fileInfos = new ArrayList<>();
			Table table = db.getTable(CATALOG_FILES__TABLE_NAME, 0);
			List<Record> records = table.lookupRecords(0, table.getDescription().getNumberOfRecords(), 0);

			for (Record record : records) {
				String uri = record.getField(CATALOG_FILES__PATH).getStringValue();
				long length = record.getField(CATALOG_FILES__SIZE).getUIntValue();
				long lastModified = record.getField(CATALOG_FILES__MODTIME_HI).getUIntValue();
				// Joins the two unsigned halves back into one long: hi 1 and lo 5 give (1 << 32) |
				// 5 = 4294967301.
				lastModified = (lastModified << 32) | record.getField(CATALOG_FILES__MODTIME_LO).getUIntValue();
				// Paths are stored as URI strings by writeCatalogFilesTable and turned back with
				// Paths.get(URI). A malformed URI counts as invalid data.
				URI p = new URI(uri);
				Path path = Paths.get(p);
				fileInfos.add(new FileInfo(path, length, lastModified));
			}

			return fileInfos;
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "failed to fetch catalog files from cached catalog database %s", m_catDbName);
		}
		catch (URISyntaxException ex) {
			throw new InvalidCatalogDataException(ex, "table '%s' of catalog database %s contains an invalid path", CATALOG_FILES__TABLE_NAME, m_catDbName);
		}
	}

	private List<Path> listDatabases(final Path catDbDir) throws CatalogDataAccessException
	{
		// Accepts only names of exactly 14 characters: eight ASCII digits followed by '.ebase',
		// such as 00000012.ebase. Any other file in the directory is ignored by both opening and
		// pruning.
		DirectoryStream.Filter<Path> filter = f -> {
			String fileName = f.getFileName().toString();
			if (fileName.length() != 14 || !fileName.endsWith(".ebase")) {
				return false;
			}
			for (int i = 0 ; i < 8 ; ++i) {
				if (!CType.isAsciiDigit(fileName.charAt(i))) {
					return false;
				}
			}
			return true;
		};

		ArrayList<Path> fileNames = new ArrayList<>();

		try (DirectoryStream<Path> ds = Files.newDirectoryStream(catDbDir, filter)) {
			for (Path fileName : ds) {
				fileNames.add(fileName);
			}
		}
		catch (IOException | DirectoryIteratorException ex) {
			throw new CatalogDataAccessException(ex, "failed to list content of '%s'", catDbDir);
		}

		// Sorts by file name alone. With the fixed eight-digit prefix this string order equals
		// numeric order.
		Collections.sort(fileNames, (a,b) -> {
			a = a.getFileName();
			b = b.getFileName();
			return a.toString().compareTo(b.toString());
		});

		return fileNames;
	}

	private int getStoredVersion(Database db) throws CatalogDataAccessException, InvalidCatalogDataException
	{
		try {
			Table table = db.getTable(VERSION__TABLE_NAME, 0);
			// Only the first record of the version table is read, and an empty table counts as
			// invalid data.
			List<Record> records = table.lookupRecords(0, 1, 0);
			if (records.isEmpty()) {
				throw new InvalidCatalogDataException("cached catalog database %s has empty version table", m_catDbName);
			}
			return records.get(0).getField(VERSION__NUMBER).getIntValue();
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "failed to fetch version number from cached catalog database %s", m_catDbName);
		}
	}

	private StructureNode unpackStructureNode(Record record, AbstractCatalogItem catItem) throws CatalogDatabaseException
	{
		int nodeId = record.getField(STRUCTURE_NODES__ID).getIntValue();
		String xid = record.getField(STRUCTURE_NODES__XID).getStringValue();
		int nodeType = record.getField(STRUCTURE_NODES__TYPE).getIntValue();
		int parentId = record.getField(STRUCTURE_NODES__PARENT_ID).getIntValue();
		int textId = record.getField(STRUCTURE_NODES__TEXT_ID).getIntValue();
		int imageId = record.getField(STRUCTURE_NODES__IMAGE_ID).getIntValue();
		String name = record.getField(STRUCTURE_NODES__NAME).getStringValue();

		// The stored node type is an enum ordinal, and a value that NodeType.fromOrdinal rejects
		// counts as invalid data.
		NodeType type = NodeType.fromOrdinal(nodeType);
		if (type == null) {
			throw new InvalidCatalogDataException("%s: invalid node type: %d", m_catDbName, nodeType);
		}

		OASCatalog catalog = getOASCatalog();

		switch (type) {
			// Folder nodes carry their own package, visibility and item-type flags. The assertion
			// states that a lookup by catalog item only ever returns proxy nodes.
			case Folder: {
				assert catItem == null;
				int visibility = record.getField(STRUCTURE_NODES__XCF_VISIBILITY).getIntValue();
				int packageId = record.getField(STRUCTURE_NODES__CAT_PKG_ID).getIntValue();
				int itemTypes = record.getField(STRUCTURE_NODES__ITEM_TYPES).getIntValue();
				// The package must resolve before visibility is decoded, because decodeVisibility
				// takes it as input.
				PackageId catPkgId = m_packageMap.get(packageId);
				if (catPkgId == null) {
					throw new InvalidCatalogDataException("%s: unknown catalog package ID %d in structure item %d", m_catDbName, packageId, nodeId);
				}
				Flags<Visibility> xcfViz = decodeVisibility(catPkgId, visibility);
				Flags<CatalogItemType> catItemTypes = ItemType.getCatalogItemTypes(itemTypes);
				return new FolderNode(catalog, nodeId, xid, parentId, textId, imageId, name, catPkgId, catItemTypes, xcfViz);
			}
			// A proxy node stands for a catalog item. The caller's item is reused when given;
			// otherwise the item is fetched by its ID, which costs one more lookup per node.
			case CatItemProxy: {
				int catItemId = record.getField(STRUCTURE_NODES__CAT_ITEM_ID).getIntValue();
				assert catItem == null || catItem.getId() == catItemId;
				if (catItem == null) {
					catItem = fetchCatalogItem(catItemId);
				}
				return new ProxyNode(catalog, nodeId, xid, parentId, textId, imageId, name, catItem);
			}
			// No other NodeType value has a stored form in this table.
			default: {
				throw new AssertionError(type);
			}
		}
	}

	private AbstractCatalogItem unpackCatalogItem(Record record) throws InvalidCatalogDataException
	{
		int itemId = record.getField(CATALOG_ITEMS__ID).getIntValue();
		String xid = record.getField(CATALOG_ITEMS__XID).getStringValue();
		int itemType = record.getField(CATALOG_ITEMS__TYPE).getIntValue();
		int visibility = record.getField(CATALOG_ITEMS__XCF_VISIBILITY).getIntValue();
		int packageId = record.getField(CATALOG_ITEMS__CAT_PKG_ID).getIntValue();
		int textId = record.getField(CATALOG_ITEMS__TEXT_ID).getIntValue();
		int imageId = record.getField(CATALOG_ITEMS__IMAGE_ID).getIntValue();
		int resourceId = record.getField(CATALOG_ITEMS__RESOURCE_ID).getIntValue();

		// Type, package and visibility are checked and decoded first, and then one of six item
		// classes is built from the same columns. Data specific to article, method call and meta
		// planning items lives in separate tables read by the fetch*Data methods.
		ItemType type = ItemType.fromOrdinal(itemType);
		if (type == null) {
			throw new InvalidCatalogDataException("%s: invalid item type: %d", m_catDbName, itemType);
		}

		PackageId catPkgId = m_packageMap.get(packageId);
		if (catPkgId == null) {
			throw new InvalidCatalogDataException("%s: unknown catalog package ID %d in catalog item %d", m_catDbName, packageId, itemId);
		}

		OASCatalog catalog = getOASCatalog();
		Flags<Visibility> xcfViz = decodeVisibility(catPkgId, visibility);
		switch (type) {
			case Article: return new ArticleItem(catalog, itemId, xid, textId, imageId, resourceId, catPkgId, xcfViz);
			case Info: return new InfoItem(catalog, itemId, xid, textId, imageId, resourceId, catPkgId, xcfViz);
			case Graphics: return new GraphicsItem(catalog, itemId, xid, textId, imageId, resourceId, catPkgId, xcfViz);
			case MethodCall: return new MethodCallItem(catalog, itemId, xid, textId, imageId, resourceId, catPkgId, xcfViz);
			case MetaPlanning: return new MetaPlanningItem(catalog, itemId, xid, textId, imageId, resourceId, catPkgId, xcfViz);
			case Container: return new ContainerItem(catalog, itemId, xid, textId, imageId, resourceId, catPkgId, xcfViz);
			default: throw new AssertionError(type);
		}
	}

	private ArticleItem.ArticleData unpackArticleData(Record record) throws InvalidCatalogDataException
	{
		int catalogItemId = record.getField(ARTICLE__CAT_ITEM_ID).getIntValue();
		String manuId = record.getField(ARTICLE__MANU_ID).getStringValue();
		String seriesId = record.getField(ARTICLE__SERIES_ID).getStringValue();
		int artPkgId = record.getField(ARTICLE__ART_PKG_ID).getIntValue();
		String articleNr = record.getField(ARTICLE__ARTICLE_NR).getStringValue();
		int varCodeType = record.getField(ARTICLE__VAR_CODE_TYPE).getIntValue();
		String varCode = record.getField(ARTICLE__VAR_CODE).getStringValue();

		// The article package goes through the same package mapping as catalog packages. An
		// unknown package ID or variant code type ordinal counts as invalid data.
		PackageId artPkg = m_packageMap.get(artPkgId);
		if (artPkg == null) {
			throw new InvalidCatalogDataException("%s: article[%d]: unknown article package ID %d", m_catDbName, catalogItemId, artPkgId);
		}

		VarCodeType vtype = VarCodeType.fromOrdinal(varCodeType);
		if (vtype == null) {
			throw new InvalidCatalogDataException("%s: article[%d]: invalid var code type: %d", m_catDbName, catalogItemId, varCodeType);
		}

		return new ArticleItem.ArticleData(catalogItemId, manuId, seriesId, artPkg, articleNr, vtype, varCode);
	}

	private MethodCallItem.MethodCallData unpackMethodCallData(Record record) throws InvalidCatalogDataException
	{
		int catalogItemId = record.getField(METHOD_CALL__CAT_ITEM_ID).getIntValue();
		int type = record.getField(METHOD_CALL__MC_TYPE).getIntValue();
		String context = record.getField(METHOD_CALL__CONTEXT).getStringValue();
		String call = record.getField(METHOD_CALL__CALL).getStringValue();

		MethodCallType mcType = MethodCallType.fromOrdinal(type);
		if (mcType == null) {
			throw new InvalidCatalogDataException("%s: %s[%d]: invalid method call type: %d", m_catDbName, METHOD_CALL__TABLE_NAME, catalogItemId, type);
		}

		return new MethodCallItem.MethodCallData(mcType, context, call);
	}

	/**
	 * No column here goes through a mapping, so this method has no validation step.
	 */
	private MetaPlanningItem.MetaPlanningData unpackMetaPlanningData(Record record)
	{
		String workflow = record.getField(META_PLANNING__WORKFLOW).getStringValue();
		String mpClass = record.getField(META_PLANNING__MP_CLASS).getStringValue();
		String argument = record.getField(META_PLANNING__ARGUMENT).getStringValue();

		return new MetaPlanningItem.MetaPlanningData(workflow, mpClass, argument);
	}

	private ImageItem unpackImage(Record record) throws InvalidCatalogDataException
	{
		int imageId = record.getField(IMAGE__ID).getIntValue();
		int purpose = record.getField(IMAGE__PURPOSE).getIntValue();
		int language = record.getField(IMAGE__LANGUAGE).getIntValue();
		boolean highRes = record.getField(IMAGE__HIGH_RES).getIntValue() != 0;
		int packageId = record.getField(IMAGE__CAT_PKG_ID).getIntValue();
		int width = record.getField(IMAGE__WIDTH).getIntValue();
		int height = record.getField(IMAGE__HEIGHT).getIntValue();
		String file = record.getField(IMAGE__FILE).getStringValue();

		// Purpose, language and package are resolved through three mappings. The image ID itself
		// is read only for error messages.
		ImagePurpose iviz = m_imagePurposeMap.get(purpose);
		if (iviz == null) {
			throw new InvalidCatalogDataException("%s: unknown image purpose %d in image item %d", m_catDbName, purpose, imageId);
		}

		LanguageTag lang = m_languageMap.get(language);
		if (lang == null) {
			throw new InvalidCatalogDataException("%s: unknown language ID %d in image item %d", m_catDbName, language, imageId);
		}

		PackageId catPkgId = m_packageMap.get(packageId);
		if (catPkgId == null) {
			throw new InvalidCatalogDataException("%s: unknown catalog package ID %d in image item %d", m_catDbName, packageId, imageId);
		}

		OASCatalog catalog = getOASCatalog();

		return new ImageItem(catalog, iviz, lang, highRes, width, height, file, catPkgId);
	}

	private Database buildDatabase(List<CatalogReader> catFiles) throws CatalogDataAccessException, InvalidCatalogDataException
	{
		// Sums the sizes of all files of every catalog reader to set the heap budget. For example,
		// 40 MB of catalog files give a 400 MB budget.
		long totalLength = 0;
		for (CatalogReader catFile : catFiles) {
			for (FileInfo info : catFile.getFileInfos()) {
				totalLength += info.length;
			}
		}

		// heap budget for the import: ten times the total catalog file size
		long maxHeap = totalLength*10;

		// The guard is held for the whole import, and try-with-resources closes it even when the
		// build throws.
		try (CatalogImportHeapGuard guard = new CatalogImportHeapGuard(maxHeap)) {
			return buildDatabaseSerialized(catFiles);
		}
	}

	private Database buildDatabaseSerialized(List<CatalogReader> catFiles) throws CatalogDataAccessException, InvalidCatalogDataException
	{
		// All catalog files are read into the builder before any table is written. An IOException
		// becomes CatalogDataAccessException, and a CatalogDataException becomes
		// InvalidCatalogDataException that carries only its message.
		CatalogBuilder builder = new CatalogBuilder(getApp(), getCatalogProfile());

		try {
			builder.readCatalogs(catFiles);
		}
		catch (IOException ex) {
			throw new CatalogDataAccessException(ex, "I/O-Error reading catalog '%s'", getCatalogProfile().getCatalogId());
		}
		catch (CatalogDataException ex) {
			throw new InvalidCatalogDataException(ex.getMessage());
		}

		Path databasePath;

		try {
			// Tables are added one after another, and the file is produced only at the end: every
			// index is built, then the string table, then the layout, and only then writeDatabase
			// runs.
			EBaseWriter db = new EBaseWriter(m_catDbDir);

			db.setDatabaseCharacterSet(StandardCharsets.UTF_8);

			writeVersionTable(db);
			writeCatalogFilesTable(db, catFiles);
			// One language map is shared by the text, image, resource and synonym writers, so a
			// language gets the same ID in all four tables. It is written out only after all four
			// have added their languages.
			LanguageMap<Short> languageMap = new LanguageMap<>();
			// LanguageTag.UNDETERMINED is registered before any table is written, so it is in the
			// language mapping even when no row uses it.
			map(languageMap, LanguageTag.UNDETERMINED);
			writeViewsTable(db, builder);
			writeRootNodesTable(db, builder);
			writeStructureNodesTable(db, builder);
			writeCatalogItemsTable(db, builder);
			writeTextTable(db, builder, languageMap);
			writeImageTable(db, builder, languageMap);
			writeResourceTable(db, builder, languageMap);
			writeArticleTable(db, builder);
			writeMethodCallTable(db, builder);
			writeMetaPlanningTable(db, builder);
			writeTagTable(db, builder);
			writeDescriptorTable(db, builder);
			writeSynonymTable(db, builder, languageMap);
			writeCategoryTable(db, builder);
			writeMappingTable(db, LANGUAGE_MAP__TABLE_NAME, languageMap);
			// Package IDs come from the builder as a list, and the list overload numbers them by
			// position.
			writeMappingTable(db, PACKAGE_MAP__TABLE_NAME, builder.getPackageIds());

			// Indices are built only after the last table has all its records.
			for (egr.ebase.writer.Table table :  db.getTables()) {
				for (Index index : table.getIndices()) {
					index.buildIndex();
				}
			}

			db.buildStringTable();
			db.computeLayout();
			db.writeDatabase();

			// The writer's output file is renamed into the numbered scheme below and then opened
			// like an existing cache.
			databasePath = db.getOutputPath();
		}
		catch (EBaseLimitException ex) {
			// A size limit of the eBase format is reported as invalid catalog data. A schema
			// exception becomes an AssertionError, since every schema is fixed by the write
			// methods of this class.
			throw new InvalidCatalogDataException(ex, "EBase limit exceeded while writing cache database for catalog '%s'", m_catDbName);
		}
		catch (InvalidEBaseSchemaException ex) {
			throw new AssertionError("unexpected exception", ex);
		}
		catch (IOException ex) {
			throw new CatalogDataAccessException(ex, "I/O-Error writing cache database for catalog '%s'", m_catDbName);
		}

		return openDatabase(renameWrittenDatabaseFile(m_catDbDir, databasePath));
	}

	private Path renameWrittenDatabaseFile(Path catDbDir, Path tmpDbFile) throws CatalogDataAccessException
	{
		// Picks the next number after the newest existing cache file. With 00000007.ebase present
		// the new file starts as 00000008.ebase, and with no file it is 00000000.ebase.
		List<Path> oldDbFiles = listDatabases(catDbDir);

		int idx = 0;

		if (!oldDbFiles.isEmpty()) {
			Path lastDbFile = oldDbFiles.get(oldDbFiles.size() - 1);
			StringCharacterIterator it = new StringCharacterIterator(lastDbFile.getFileName().toString());
			try {
				idx = Strings.gParseInt(it, 10) + 1;  // increment
			}
			catch (ParseException ex) {
				throw new AssertionError(ex);  // already validated
			}
		}

		Path newFile;

		// Files.move without options refuses an existing target. A name taken in the meantime
		// therefore moves on to the next number instead of being overwritten.
		for (;;) {
			String newFileName = String.format(Locale.ROOT, "%08d.ebase", idx);
			newFile = catDbDir.resolve(newFileName);

			try {
				Files.move(tmpDbFile, newFile);
				break;
			}
			catch (FileAlreadyExistsException ex) {
				// name already taken: try the next index
				++idx;
			}
			catch (IOException ex) {
				// On any other move failure the written file is deleted so it does not stay
				// behind. A failed delete is only logged, and the rename error is thrown.
				try {
					Files.delete(tmpDbFile);
				}
				catch (IOException ex2) {
					log().errp("failed to delete '%s' after failed rename: %s", tmpDbFile, ex2.getMessage());
				}
				throw new CatalogDataAccessException(ex, "failed to rename '%s' to '%s'", tmpDbFile, newFileName);
			}
		}

		// Old files are pruned from newest to oldest. Files are kept up to and including the first
		// one last modified more than two days ago (2*60_000*60*24 = 172,800,000 ms), and every
		// lower-numbered file is deleted. The new file is not in this list because the list was
		// taken before the move.
		long now = System.currentTimeMillis();
		boolean found = false;

		ListIterator<Path> it = oldDbFiles.listIterator(oldDbFiles.size());

		while (it.hasPrevious()) {
			Path oldDbFile = it.previous();
			if (found) {
				try {
					Files.delete(oldDbFile);
				}
				catch (IOException ex) {
					log().errp("failed to delete old cached catalog database '%s': %s", oldDbFile, ex.getMessage());
				}
			}
			else {
				try {
					long age = Files.getLastModifiedTime(oldDbFile).toMillis();
					if (age < now - 2*60_000*60*24) {
						found = true;
					}
				}
				catch (IOException ex) {
					log().errp("failed to get modification time of '%s': %s", oldDbFile, ex.getMessage());
				}
			}
		}

		return newFile;
	}

	private void writeVersionTable(EBaseWriter db) throws EBaseLimitException, InvalidEBaseSchemaException
	{
		egr.ebase.writer.Table table = new egr.ebase.writer.Table(db, VERSION__TABLE_NAME);
		table.addField("number", FieldType.Int32);
		db.addTable(table);

		// A single record holding VERSION, which getStoredVersion reads back as record 0.
		Object[] fields = new Object[VERSION__RECORD_SIZE];
		fields[VERSION__NUMBER] = VERSION;
		table.addRecord(new egr.ebase.writer.Record(table, fields));
	}

	private void writeCatalogFilesTable(EBaseWriter db, List<CatalogReader> catFiles) throws EBaseLimitException, InvalidEBaseSchemaException, InvalidCatalogDataException
	{
		egr.ebase.writer.Table table = new egr.ebase.writer.Table(db, CATALOG_FILES__TABLE_NAME);
		table.addField("path", FieldType.String);
		table.addField("size", FieldType.UInt32);
		table.addField("modtime_hi", FieldType.UInt32);
		table.addField("modtime_lo", FieldType.UInt32);
		db.addTable(table);

		Object[] fields = new Object[CATALOG_FILES__RECORD_SIZE];
		// Writes one row per current catalog file, taken from the same source that isUpToDate
		// later compares against.
		for (FileInfo info : getCurrentCatalogFileInfos(catFiles)) {
			// Sizes go into an unsigned 32-bit column, so a file larger than 4,294,967,295 bytes
			// aborts the build as invalid data.
			if (info.length > 0xffffffffL) {
				throw new InvalidCatalogDataException(
					"length of '%s' (%d) can't be represented by an unsigned 32 bit integer",
					info.file, info.length);
			}
			// Paths are stored as URI strings so getStoredCatalogFileInfos can turn them back with
			// Paths.get(URI).
			fields[CATALOG_FILES__PATH] = egr.generic.io.Paths.gPathToURI(info.file).toString();
			fields[CATALOG_FILES__SIZE] = info.length;
			// A time of 4294967301 is stored as hi 1 (the value >>> 32) and lo 5 (the low 32
			// bits).
			fields[CATALOG_FILES__MODTIME_HI] = info.lastModified >>> 32;
			fields[CATALOG_FILES__MODTIME_LO] = info.lastModified & 0xffffffffL;
			table.addRecord(new egr.ebase.writer.Record(table, fields));
		}
	}

	private void writeViewsTable(EBaseWriter db, CatalogBuilder builder) throws EBaseLimitException, InvalidEBaseSchemaException
	{
		egr.ebase.writer.Table table = new egr.ebase.writer.Table(db, VIEWS__TABLE_NAME);
		table.addField("name", FieldType.String);
		table.addField("text_id", FieldType.Int32);
		table.addField("image_id", FieldType.Int32);
		db.addTable(table);

		// The views table gets no index, and readViews reads it whole.
		Object[] fields = new Object[VIEWS__RECORD_SIZE];
		for (CatalogBuilder.View view : builder.getData().views.values()) {
			fields[VIEWS__NAME] = view.getName();
			fields[VIEWS__TEXT_ID] = view.getTextId();
			fields[VIEWS__IMAGE_ID] = view.getImageId();
			table.addRecord(new egr.ebase.writer.Record(table, fields));
		}
	}

	private void writeRootNodesTable(EBaseWriter db, CatalogBuilder builder) throws EBaseLimitException, InvalidEBaseSchemaException
	{
		egr.ebase.writer.Table table = new egr.ebase.writer.Table(db, ROOT_NODES__TABLE_NAME);
		table.addField("view_name", FieldType.String);
		table.addField("root_node_id", FieldType.Int32);
		// fetchRootNodeIds finds rows by view name through this hash index. The IDs of each view
		// are added in the order getOrderedRootNodeIds returns them.
		table.addIndex(new HashIndex(table, "view_name", new int[]{ ROOT_NODES__VIEW_NAME }, true));
		db.addTable(table);

		Object[] fields = new Object[ROOT_NODES__RECORD_SIZE];
		for (CatalogBuilder.View view : builder.getData().views.values()) {
			String name = view.getName();
			for (Integer id : view.getOrderedRootNodeIds()) {
				fields[ROOT_NODES__VIEW_NAME] = name;
				fields[ROOT_NODES__ROOT_NODE_ID] = id;
				table.addRecord(new egr.ebase.writer.Record(table, fields));
			}
		}
	}

	private void writeStructureNodesTable(EBaseWriter db, CatalogBuilder builder)
		throws EBaseLimitException, InvalidEBaseSchemaException
	{
		// updateItemTypes runs first, before any node data is copied into rows.
		updateItemTypes(builder);

		egr.ebase.writer.Table table = new egr.ebase.writer.Table(db, STRUCTURE_NODES__TABLE_NAME);
		table.addField("id", FieldType.Int32);
		table.addField("xid", FieldType.VString);
		table.addField("type", FieldType.Int8);
		table.addField("xcf_visibility", FieldType.Int8);
		table.addField("cat_pgk_id", FieldType.Int16);
		table.addField("parent_id", FieldType.Int32);
		table.addField("cat_item_id", FieldType.Int32);
		table.addField("text_id", FieldType.Int32);
		table.addField("image_id", FieldType.Int32);
		table.addField("name", FieldType.String);
		table.addField("item_types", FieldType.Int32);

		// Each index serves one lookup: id for fetchStructureNode(int), parent_id for child lists,
		// name for lookups by name under a parent, xid for tryFetchStructureNode, and cat_item_id
		// for fetchStructureNodes(item).
		table.addIndex(new SortedIndex(table, "id", new int[]{ STRUCTURE_NODES__ID }));
		table.addIndex(new SortedIndex(table, "parent_id", new int[]{ STRUCTURE_NODES__PARENT_ID }));
		table.addIndex(new HashIndex(table, "name", new int[]{ STRUCTURE_NODES__NAME }, true));
		table.addIndex(new HashIndex(table, "xid", new int[]{ STRUCTURE_NODES__XID }, false));
		table.addIndex(new SortedIndex(table, "cat_item_id", new int[]{ STRUCTURE_NODES__CAT_ITEM_ID }));

		db.addTable(table);

		ArrayList<CatalogBuilder.Node> nodes = new ArrayList<>(builder.getData().nodes.values());
		// Rows are added grouped by parent ID and, within one parent, by each node's order value.
		Collections.sort(nodes, (a,b) -> {
			int cmp = Integer.compare(a.getParentId(), b.getParentId());
			if (cmp == 0) {
				return Integer.compare(a.getOrder(), b.getOrder());
			}
			return cmp;
		});

		Object[] fields = new Object[STRUCTURE_NODES__RECORD_SIZE];
		for (CatalogBuilder.Node node : nodes) {
			fields[STRUCTURE_NODES__ID] = node.getId();
			fields[STRUCTURE_NODES__XID] = node.getExternalId();
			// Types are stored as one-byte enum ordinals and turned back by fromOrdinal when read.
			fields[STRUCTURE_NODES__TYPE] = (byte) node.getType().ordinal();
			fields[STRUCTURE_NODES__XCF_VISIBILITY] = node.getXCFVisibility();
			fields[STRUCTURE_NODES__CAT_PKG_ID] = node.getCatalogPackageId();
			fields[STRUCTURE_NODES__PARENT_ID] = node.getParentId();
			fields[STRUCTURE_NODES__CAT_ITEM_ID] = node.getItemId();
			fields[STRUCTURE_NODES__TEXT_ID] = node.getTextId();
			fields[STRUCTURE_NODES__IMAGE_ID] = node.getImageId();
			fields[STRUCTURE_NODES__NAME] = node.getName();
			fields[STRUCTURE_NODES__ITEM_TYPES] = node.getItemTypes();

			table.addRecord(new egr.ebase.writer.Record(table, fields));
		}
	}

	private void writeCatalogItemsTable(EBaseWriter db, CatalogBuilder builder) throws EBaseLimitException, InvalidEBaseSchemaException
	{
		egr.ebase.writer.Table table = new egr.ebase.writer.Table(db, CATALOG_ITEMS__TABLE_NAME);
		table.addField("id", FieldType.Int32);
		table.addField("xid", FieldType.String);
		table.addField("type", FieldType.Int8);
		table.addField("xcf_visibility", FieldType.Int8);
		table.addField("cat_pkg_id", FieldType.Int16);
		table.addField("text_id", FieldType.Int32);
		table.addField("image_id", FieldType.Int32);
		table.addField("resource_id", FieldType.Int32);
		// The id index serves fetchCatalogItem and the xid index serves tryFetchCatalogItem.
		// EBaseCatalogItemIterator reads this table by record position instead.
		table.addIndex(new SortedIndex(table, "id", new int[]{ CATALOG_ITEMS__ID }));
		table.addIndex(new HashIndex(table, "xid", new int[]{ CATALOG_ITEMS__XID }, false));
		db.addTable(table);
		Object[] fields = new Object[CATALOG_ITEMS__RECORD_SIZE];
		for (CatalogBuilder.Item item : builder.getData().items.values()) {
			fields[CATALOG_ITEMS__ID] = item.getId();
			fields[CATALOG_ITEMS__XID] = item.getExternalId();
			fields[CATALOG_ITEMS__TYPE] = (byte) item.getType().ordinal();
			fields[CATALOG_ITEMS__XCF_VISIBILITY] = item.getXCFVisibility();
			fields[CATALOG_ITEMS__CAT_PKG_ID] = item.getCatalogPackageId();
			fields[CATALOG_ITEMS__TEXT_ID] = item.getTextId();
			fields[CATALOG_ITEMS__IMAGE_ID] = item.getImageId();
			fields[CATALOG_ITEMS__RESOURCE_ID] = item.getResourceId();
			table.addRecord(new egr.ebase.writer.Record(table, fields));
		}
	}

	private void writeTextTable(EBaseWriter db, CatalogBuilder builder, LanguageMap<Short> languageMap)
		throws EBaseLimitException, InvalidEBaseSchemaException, InvalidCatalogDataException
	{
		egr.ebase.writer.Table table = new egr.ebase.writer.Table(db, TEXT__TABLE_NAME);
		table.addField("id", FieldType.Int32);
		table.addField("purpose", FieldType.Int16);
		table.addField("language", FieldType.Int16);
		table.addField("text", FieldType.VString);
		table.addIndex(new SortedIndex(table, "id", new int[]{ TEXT__ID }));
		db.addTable(table);
		Object[] fields = new Object[TEXT__RECORD_SIZE];
		// Text purposes get IDs through map as rows are written. They are saved to
		// text_purpose_map only after all texts, so the mapping covers every ID the rows use.
		HashMap<TextPurpose,Short> purposeMap = new HashMap<>();
		for (CatalogBuilder.Text t : builder.getData().texts.values()) {
			CatalogBuilder.Text t0 = t;
			// Each builder entry heads a chain linked by getNext, and every link becomes its own
			// row, so one entry can produce several rows.
			do {
				fields[TEXT__ID] = t0.getId();
				fields[TEXT__PURPOSE] = map(purposeMap, t0.getPurpose());
				fields[TEXT__LANGUAGE] = map(languageMap, t0.getLanguage());
				fields[TEXT__TEXT] = t0.getText();
				table.addRecord(new egr.ebase.writer.Record(table, fields));
			} while ((t0 = t0.getNext()) != null);
		}
		writeMappingTable(db, TEXT_PURPOSE_MAP__TABLE_NAME, purposeMap);
	}

	private void writeImageTable(EBaseWriter db, CatalogBuilder builder, LanguageMap<Short> languageMap)
		throws EBaseLimitException, InvalidEBaseSchemaException, InvalidCatalogDataException
	{
		egr.ebase.writer.Table table = new egr.ebase.writer.Table(db, IMAGE__TABLE_NAME);
		table.addField("id", FieldType.Int32);
		table.addField("purpose", FieldType.Int16);
		table.addField("language", FieldType.Int16);
		table.addField("high_res", FieldType.Int8);
		table.addField("cat_pkg_id", FieldType.Int16);
		table.addField("width", FieldType.Int32);
		table.addField("height", FieldType.Int32);
		table.addField("file", FieldType.VString);
		table.addIndex(new SortedIndex(table, "id", new int[]{ IMAGE__ID }));
		db.addTable(table);
		Object[] fields = new Object[IMAGE__RECORD_SIZE];
		// Image purposes are numbered and saved like text purposes in writeTextTable, with the
		// same chain walk below.
		HashMap<ImagePurpose,Short> purposeMap = new HashMap<>();
		for (CatalogBuilder.Image img : builder.getData().images.values()) {
			CatalogBuilder.Image img0 = img;
			do {
				fields[IMAGE__ID] = img0.getId();
				fields[IMAGE__PURPOSE] = map(purposeMap, img0.getPurpose());
				fields[IMAGE__LANGUAGE] = map(languageMap, img0.getLanguage());
				// high_res is written as 0 or 1 and read back as true for any nonzero value.
				fields[IMAGE__HIGH_RES] = (byte)(img0.getHighRes() ? 1 : 0);
				fields[IMAGE__CAT_PKG_ID] = img0.getCatalogPackageId();
				fields[IMAGE__WIDTH] = img0.getWidth();
				fields[IMAGE__HEIGHT] = img0.getHeight();
				fields[IMAGE__FILE] = img0.getFile();
				table.addRecord(new egr.ebase.writer.Record(table, fields));
			} while ((img0 = img0.getNext()) != null);
		}
		writeMappingTable(db, IMAGE_PURPOSE_MAP__TABLE_NAME, purposeMap);
	}

	private void writeResourceTable(EBaseWriter db, CatalogBuilder builder, LanguageMap<Short> languageMap)
		throws EBaseLimitException, InvalidEBaseSchemaException, InvalidCatalogDataException
	{
		egr.ebase.writer.Table table = new egr.ebase.writer.Table(db, RESOURCE__TABLE_NAME);
		table.addField("id", FieldType.Int32);
		table.addField("language", FieldType.Int16);
		table.addField("type", FieldType.Int16);
		table.addField("value", FieldType.VString);
		table.addIndex(new SortedIndex(table, "id", new int[]{ RESOURCE__ID }));
		db.addTable(table);
		Object[] fields = new Object[RESOURCE__RECORD_SIZE];
		// Resource types are numbered while rows are written and saved to resource_type_map
		// afterwards, following the same chain walk as texts and images.
		HashMap<ResourceType,Short> typeMap = new HashMap<>();
		for (CatalogBuilder.Resource r : builder.getData().resources.values()) {
			CatalogBuilder.Resource r0 = r;
			do {
				fields[RESOURCE__ID] = r0.getId();
				fields[RESOURCE__LANGUAGE] = map(languageMap, r0.getLanguage());
				fields[RESOURCE__TYPE] = map(typeMap, r0.getType());
				fields[RESOURCE__VALUE] = r0.getValue();
				table.addRecord(new egr.ebase.writer.Record(table, fields));
			} while ((r0 = r0.getNext()) != null);
		}
		writeMappingTable(db, RESOURCE_TYPE_MAP__TABLE_NAME, typeMap);
	}

	private void writeArticleTable(EBaseWriter db, CatalogBuilder builder) throws EBaseLimitException, InvalidEBaseSchemaException
	{
		egr.ebase.writer.Table table = new egr.ebase.writer.Table(db, ARTICLE__TABLE_NAME);
		table.addField("cat_item_id", FieldType.Int32);
		table.addField("manu_id", FieldType.String);
		table.addField("series_id", FieldType.String);
		table.addField("art_pkg_id", FieldType.Int16);
		table.addField("var_code_type", FieldType.Int8);
		table.addField("article_nr", FieldType.String);
		table.addField("var_code", FieldType.VString);
		table.addIndex(new SortedIndex(table, "cat_item_id", new int[]{ ARTICLE__CAT_ITEM_ID }));
		table.addIndex(new HashIndex(table, "article_nr", new int[]{ ARTICLE__ARTICLE_NR }, true));
		db.addTable(table);
		Object[] fields = new Object[ARTICLE__RECORD_SIZE];
		// Only builder items that are article items get a row here. fetchArticleData(int) treats a
		// missing row as invalid data.
		for (CatalogBuilder.Item item : builder.getData().items.values()) {
			if (item instanceof CatalogBuilder.ArticleItem) {
				CatalogBuilder.ArticleItem article = (CatalogBuilder.ArticleItem) item;
				fields[ARTICLE__CAT_ITEM_ID] = article.getId();
				fields[ARTICLE__MANU_ID] = article.getManufacturerId();
				fields[ARTICLE__SERIES_ID] = article.getSeriesId();
				fields[ARTICLE__ART_PKG_ID] = article.getArticlePackageId();
				fields[ARTICLE__VAR_CODE_TYPE] = (byte) article.getVariantCodeType().ordinal();
				fields[ARTICLE__ARTICLE_NR] = article.getArticleNumber();
				fields[ARTICLE__VAR_CODE] = article.getVariantCode();
				table.addRecord(new egr.ebase.writer.Record(table, fields));
			}
		}
	}

	private void writeMethodCallTable(EBaseWriter db, CatalogBuilder builder) throws EBaseLimitException, InvalidEBaseSchemaException
	{
		egr.ebase.writer.Table table = new egr.ebase.writer.Table(db, METHOD_CALL__TABLE_NAME);
		table.addField("cat_item_id", FieldType.Int32);
		table.addField("mc_type", FieldType.Int8);
		table.addField("context", FieldType.VString);
		table.addField("call", FieldType.VString);
		table.addIndex(new SortedIndex(table, "cat_item_id", new int[]{ METHOD_CALL__CAT_ITEM_ID }));
		db.addTable(table);
		Object[] fields = new Object[METHOD_CALL__RECORD_SIZE];
		for (CatalogBuilder.Item item : builder.getData().items.values()) {
			// Only method-call items get a row, keyed by catalog item ID for fetchMethodCallData.
			if (item instanceof CatalogBuilder.MethodCallItem) {
				CatalogBuilder.MethodCallItem methodCall = (CatalogBuilder.MethodCallItem) item;
				fields[METHOD_CALL__CAT_ITEM_ID] = methodCall.getId();
				fields[METHOD_CALL__MC_TYPE] = (byte) methodCall.getMethodCallType().ordinal();
				fields[METHOD_CALL__CONTEXT] = methodCall.getContext();
				fields[METHOD_CALL__CALL] = methodCall.getMethodCall();
				table.addRecord(new egr.ebase.writer.Record(table, fields));
			}
		}
	}

	private void writeMetaPlanningTable(EBaseWriter db, CatalogBuilder builder) throws EBaseLimitException, InvalidEBaseSchemaException
	{
		egr.ebase.writer.Table table = new egr.ebase.writer.Table(db, META_PLANNING__TABLE_NAME);
		table.addField("cat_item_id", FieldType.Int32);
		table.addField("workflow", FieldType.String);
		table.addField("mp_class", FieldType.String);
		table.addField("argument", FieldType.VString);
		table.addIndex(new SortedIndex(table, "cat_item_id", new int[]{ META_PLANNING__CAT_ITEM_ID }));
		db.addTable(table);
		Object[] fields = new Object[META_PLANNING__RECORD_SIZE];
		for (CatalogBuilder.Item item : builder.getData().items.values()) {
			// Only meta-planning items get a row, keyed by catalog item ID for
			// fetchMetaPlanningData.
			if (item instanceof CatalogBuilder.MetaPlanningItem) {
				CatalogBuilder.MetaPlanningItem metaPlanning = (CatalogBuilder.MetaPlanningItem) item;
				fields[META_PLANNING__CAT_ITEM_ID] = metaPlanning.getId();
				fields[META_PLANNING__WORKFLOW] = metaPlanning.getWorkflow();
				fields[META_PLANNING__MP_CLASS] = metaPlanning.getMetaPlanningClass();
				fields[META_PLANNING__ARGUMENT] = metaPlanning.getMetaPlanningArgument();
				table.addRecord(new egr.ebase.writer.Record(table, fields));
			}
		}
	}

	private void writeTagTable(EBaseWriter db, CatalogBuilder builder) throws EBaseLimitException, InvalidEBaseSchemaException
	{
		egr.ebase.writer.Table table = new egr.ebase.writer.Table(db, TAG__TABLE_NAME);
		table.addField("cat_item_id", FieldType.Int32);
		table.addField("descriptor_id", FieldType.String);
		table.addIndex(new SortedIndex(table, "cat_item_id", new int[]{ TAG__CAT_ITEM_ID }));
		db.addTable(table);
		Object[] fields = new Object[TAG__RECORD_SIZE];
		// Writes one row per descriptor ID attached to an item, so items without descriptors add
		// no rows.
		for (CatalogBuilder.Item item : builder.getData().items.values()) {
			for (String did : item.getDescriptorIds()) {
				fields[TAG__CAT_ITEM_ID] = item.getId();
				fields[TAG__DESCRIPTOR_ID] = did;
				table.addRecord(new egr.ebase.writer.Record(table, fields));
			}
		}
	}

	private void writeDescriptorTable(EBaseWriter db, CatalogBuilder builder) throws EBaseLimitException, InvalidEBaseSchemaException
	{
		egr.ebase.writer.Table table = new egr.ebase.writer.Table(db, DESCRIPTOR__TABLE_NAME);
		table.addField("descriptor_id", FieldType.String);
		table.addField("type", FieldType.Int8);
		// Descriptors are found by ID through the hash index and by type through the sorted index
		// used by fetchDescriptorIds(DescriptorType).
		table.addIndex(new HashIndex(table, "descriptor_id", new int[]{ DESCRIPTOR__ID }, false));
		table.addIndex(new SortedIndex(table, "type", new int[]{ DESCRIPTOR__TYPE }));
		db.addTable(table);
		Object[] fields = new Object[DESCRIPTOR__RECORD_SIZE];
		for (CatalogBuilder.Descriptor d : builder.getData().descriptors.values()) {
			fields[DESCRIPTOR__ID] = d.getId();
			fields[DESCRIPTOR__TYPE] = (byte) d.getType().ordinal();
			table.addRecord(new egr.ebase.writer.Record(table, fields));
		}
	}

	private void writeSynonymTable(EBaseWriter db, CatalogBuilder builder, LanguageMap<Short> languageMap)
		throws EBaseLimitException, InvalidEBaseSchemaException, InvalidCatalogDataException
	{
		egr.ebase.writer.Table table = new egr.ebase.writer.Table(db, SYNONYM__TABLE_NAME);
		table.addField("descriptor_id", FieldType.String);
		table.addField("language", FieldType.Int16);
		table.addField("synonym", FieldType.String);
		table.addField("is_standard", FieldType.Int8);
		// Synonym languages go through the shared language map, so they use the same IDs as texts,
		// images and resources.
		table.addIndex(new HashIndex(table, "descriptor_id", new int[]{ SYNONYM__DESCRIPTOR_ID }, true));
		db.addTable(table);
		Object[] fields = new Object[SYNONYM__RECORD_SIZE];
		for (CatalogBuilder.Descriptor d : builder.getData().descriptors.values()) {
			for (CatalogBuilder.Synonym s : d.getSynonyms()) {
				fields[SYNONYM__DESCRIPTOR_ID] = d.getId();
				fields[SYNONYM__LANGUAGE] = map(languageMap, s.getLanguage());
				fields[SYNONYM__SYNONYM] = s.getValue();
				fields[SYNONYM__IS_STANDARD] = (byte) (s.isStandard() ? 1 : 0);
				table.addRecord(new egr.ebase.writer.Record(table, fields));
			}
		}
	}

	private void writeCategoryTable(EBaseWriter db, CatalogBuilder builder) throws EBaseLimitException, InvalidEBaseSchemaException
	{
		egr.ebase.writer.Table table = new egr.ebase.writer.Table(db, CATEGORY__TABLE_NAME);
		table.addField("descriptor_id", FieldType.String);
		table.addField("base_cat_id", FieldType.String);
		table.addIndex(new HashIndex(table, "descriptor_id", new int[]{ CATEGORY__DESCRIPTOR_ID }, true));
		table.addIndex(new HashIndex(table, "base_cat_id", new int[]{ CATEGORY__BASE_CAT_ID }, true));
		db.addTable(table);
		ArrayList<String[]> list = new ArrayList<>();
		for (CatalogBuilder.Descriptor d : builder.getData().descriptors.values()) {
			if (d.getType() == DescriptorType.Category) {
				String did = d.getId();
				// A category without base categories still gets one row, with an empty base ID, so
				// fetchSubCategoryIds("") can find it. fetchBaseCategoryIds drops that empty
				// value.
				if (d.getBaseCategories().isEmpty()) {
					list.add(new String[]{did,""});
				}
				else {
					for (String cid : d.getBaseCategories()) {
						list.add(new String[]{did,cid});
					}
				}
			}
		}
		// Rows are sorted by base category ID before they are added.
		Collections.sort(list, (a,b) -> a[1].compareTo(b[1]));
		for (String[] x : list) {
			table.addRecord(new egr.ebase.writer.Record(table, x));
		}
	}

	/**
	 * Writes each entry as its key's string form and its short ID. readMappingTable parses the
	 * keys back through a ValueFactory, so each key's toString must be a form that factory
	 * accepts.
	 */
	private void writeMappingTable(EBaseWriter db, String tableName, Map<?,Short> m)
		throws EBaseLimitException, InvalidEBaseSchemaException
	{
		egr.ebase.writer.Table table = new egr.ebase.writer.Table(db, tableName);
		table.addField("key", FieldType.String);
		table.addField("value", FieldType.Int16);
		db.addTable(table);
		Object[] fields = new Object[MAP__RECORD_SIZE];
		for (Map.Entry<?,Short> e : m.entrySet()) {
			fields[MAP__KEY] = e.getKey().toString();
			fields[MAP__VALUE] = e.getValue();
			table.addRecord(new egr.ebase.writer.Record(table, fields));
		}
	}

	/**
	 * Numbers entries by list position, starting at 0. A null entry writes no row but still uses
	 * up a number: [null, A, B] gives the rows A→1 and B→2.
	 */
	private void writeMappingTable(EBaseWriter db, String tableName, List<?> l)
		throws EBaseLimitException, InvalidEBaseSchemaException
	{
		egr.ebase.writer.Table table = new egr.ebase.writer.Table(db, tableName);
		table.addField("key", FieldType.String);
		table.addField("value", FieldType.Int16);
		db.addTable(table);
		Object[] fields = new Object[MAP__RECORD_SIZE];
		short value = 0;
		for (Object key : l) {
			if (key != null) {
				fields[MAP__KEY] = key.toString();
				fields[MAP__VALUE] = value;
				table.addRecord(new egr.ebase.writer.Record(table, fields));
			}
			value++;
		}
	}

	/**
	 * Reads a whole mapping table into a BidiMapping, pairing each key parsed by the factory with
	 * its stored short ID. A key the factory rejects with ParseException or
	 * IllegalArgumentException makes the table invalid data.
	 */
	@Override
	protected <T> BidiMapping<T> readMappingTable(String table, ValueFactory<T> factory) throws CatalogDatabaseException
	{
		try {
			Table tbl = m_cacheDb.getTable(table, 0);
			List<Record> records = tbl.lookupRecords(0, tbl.getDescription().getNumberOfRecords(), 0);
			BidiMapping<T> m = new BidiMapping<>();
			for (Record rec : records) {
				String key = rec.getField(MAP__KEY).getStringValue();
				// The Int16 column is read as an int and narrowed back to short.
				short value = (short) rec.getField(MAP__VALUE).getIntValue();
				try {
					T k = factory.getInstance(key);
					m.add(k, value);
				}
				catch (ParseException | IllegalArgumentException ex) {
					throw new InvalidCatalogDataException("table '%s' contains invalid key '%s'", table, key);
				}
			}
			return m;
		}
		catch (EBaseException ex) {
			throw new CatalogDataAccessException(ex, "failed to fetch '%s' table from cached OAS database", table);
		}
	}

	/**
	 * Joins the catalog ID, with ':' replaced by '_', a '~' and the result of CRC32.compute over
	 * the UTF-8 bytes of the package profile path as eight hex digits. A catalog ID 'a:b' becomes
	 * 'a_b~' plus those digits, so the same catalog under another profile path gets its own cache.
	 */
	private static String makeCatalogDatabaseName(ICatalogProfile cat)
    {
		IPackageProfile pkg = cat.getPackageProfile();
		CatalogId catId = cat.getCatalogId();
		int crc32 = CRC32.compute(pkg.getProfilePath().toString().getBytes(StandardCharsets.UTF_8));
		return String.format(Locale.ROOT, "%s~%08x", catId.toString().replace(':','_'), crc32);
	}

	/**
	 * Builds <user app dir>/eproduct/catalog/<catDbName> and creates each level that is not yet a
	 * directory. Levels are created parent first because Files.createDirectory does not create
	 * missing parents.
	 */
	private static Path makeCatalogDatabaseDirectory(final IApplication app, final String catDbName)
		throws CatalogDataAccessException
	{
		Path rootDir = app.getUserAppDir().resolve("eproduct");

		if (!Files.isDirectory(rootDir)) {
			try {
				rootDir = Files.createDirectory(rootDir);
			}
			catch (IOException ex) {
				throw new CatalogDataAccessException(ex, "can't create directory '%s'", rootDir);
			}
		}

		Path catRoot = rootDir.resolve("catalog");

		if (!Files.isDirectory(catRoot)) {
			try {
				catRoot = Files.createDirectory(catRoot);
			}
			catch (IOException ex) {
				throw new CatalogDataAccessException("can't create directory '%s'", catRoot);
			}
		}

		try {
			// gResolveFileName places the cache name inside catRoot. An InvalidPathException or
			// I/O error becomes CatalogDataAccessException.
			Path catDir = egr.generic.io.Paths.gResolveFileName(catRoot, catDbName);
			if (!Files.isDirectory(catDir)) {
				catDir = Files.createDirectory(catDir);
			}
			return catDir;
		}
		catch (InvalidPathException | IOException ex) {
			throw new CatalogDataAccessException(ex, "can't create directory '%s' in '%s'", catDbName, catRoot);
		}
	}

	/**
	 * Walks the catalog_items table by record position rather than through an index. It fetches
	 * CHUNK_SIZE records at a time, unpacks one per nextItem call, and returns null after the last
	 * record.
	 */
	private final class EBaseCatalogItemIterator extends CatalogItemIterator
	{
		private final Table m_table;
		/**
		 * Record count read once at construction and used as the end marker.
		 */
		private final int m_numRecords;
		/**
		 * Position of the next record to return, starting at 0.
		 */
		private int m_nextRecord;

		EBaseCatalogItemIterator() throws CatalogDataAccessException
		{
			try {
				m_table = m_cacheDb.getTable(CATALOG_ITEMS__TABLE_NAME, 0);
				m_numRecords = m_table.getDescription().getNumberOfRecords();
			}
			catch (EBaseException ex) {
				throw new CatalogDataAccessException(ex, "%s: failed to initialize catalog item iterator", m_catDbName);
			}
		}

		@Override
		public void close()
		{
			// nothing to do
		}

		@Override
		AbstractCatalogItem nextItem() throws CatalogDatabaseException
		{
			if (m_nextRecord == m_numRecords) {
				return null;
			}

			// records are fetched in chunks of CHUNK_SIZE
			try {
				// A new chunk is fetched whenever the position is a multiple of 16, that is at 0,
				// 16, 32 and so on.
				if ((m_nextRecord & CHUNK_MASK) == 0) {
					m_records = m_table.lookupRecords(m_nextRecord, CHUNK_SIZE, 0);
				}
			}
			catch (EBaseException ex) {
				throw new CatalogDataAccessException(ex, "%s: failed to fetch catalog item record %d", m_catDbName, m_nextRecord);
			}

			// The low four bits pick the record inside the current chunk: position 17 gives index
			// 1 of the chunk fetched at 16.
			Record record = m_records.get(m_nextRecord++ & CHUNK_MASK);
			return unpackCatalogItem(record);
		}

		/**
		 * A shift of 4 gives chunks of 16 records and a mask of 15.
		 */
		private static final int CHUNK_SHIFT = 4;
		private static final int CHUNK_SIZE = 1 << CHUNK_SHIFT;
		private static final int CHUNK_MASK = (1 << CHUNK_SHIFT) - 1;

		/**
		 * Records of the current chunk, replaced every 16 calls.
		 */
		private List<Record> m_records;
	}
}
