/*
 * Keeps a catalog in an ODS database and answers the catalog's lookups from it. The constructor
 * hands the data store an importer that carries the origin URI, the schema text read from the
 * catalog.schema resource and the current catalog files with their timestamps and sizes. When the
 * store runs that importer, importDatabase builds the catalog in memory with CatalogBuilder and
 * writes its tables through the given transaction. After opening, five mapping tables are read
 * into BidiMapping fields, and the fetch and unpack methods use them to turn stored short IDs back
 * into purposes, languages, packages and resource types. Each fetch opens its own transaction and
 * result set in try-with-resources, while the catalog item iterator holds one open until it is
 * closed; store errors are rethrown as catalog exceptions whose messages start with the catalog
 * database name.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.dsr.ICatalogProfile;
import egr.eai.fw.IApplication;
import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.DataStoreException;
import egr.eai.fw.datastore.DatabaseImportFailedException;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.fw.datastore.IDataStore;
import egr.eai.fw.datastore.IDatabase;
import egr.eai.fw.datastore.IDatabaseImporter;
import egr.eai.fw.datastore.IResultSet;
import egr.eai.fw.datastore.ITransaction;
import egr.eai.fw.datastore.ImportSourceAttributes;
import egr.eai.fw.datastore.Schema;
import egr.eai.fw.datastore.TransientDataStoreException;
import egr.eai.impl.product.catalog.Catalog;
import egr.eai.product.catalog.CatalogDataAccessException;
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
import egr.eai.util.PackageId;
import egr.epr.LanguageTag;
import egr.generic.Algorithm;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageMap;
import egr.generic.SortedArrayMap;
import egr.generic.SortedArraySet;
import egr.generic.io.Paths;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * ODSCatalogDatabase is a {@link CatalogDatabase} implementation using an ODS database for persisting the catalog
 * data.
 */
final class ODSCatalogDatabase extends CatalogDatabase {

	/** The ODS Data Store. */
	private final IDataStore m_dataStore;

	/** The URI of the database {@link #m_odsDb origin} within the {@link #m_dataStore Data Store}. */
	private final URI m_dbOrigin;

	/** The ODS Database. */
	private final IDatabase m_odsDb;

	/** The database's schema. */
	private final CatalogSchema m_schema;

	/** The database's {@code language_map} table. */
	private final BidiMapping<LanguageTag> m_languageMap;

	/** The database's {@code package_map} table. */
	private final BidiMapping<PackageId> m_packageMap;

	/** The database's {@code text_purpose_map} table. */
	private final BidiMapping<TextPurpose> m_textPurposeMap;

	/** The database's {@code image_purpose_map} table. */
	private final BidiMapping<ImagePurpose> m_imagePurposeMap;

	/** The database's {@code resource_type_map} table. */
	private final BidiMapping<ResourceType> m_resourceTypeMap;

	/** The database's schema definition, read from the {@code catalog.schema} resource. */
	private static final String SCHEMA = getSchema();

	// =================================================================================================================
	// construction

	/**
	 * Creates a new {@link ODSCatalogDatabase} object that reads catalog data from the given catalog files and stores
	 * them in the given ODS data store.
	 * <p>
	 * Creating the {@link ODSCatalogDatabase} object ensures that the required database (with correct
	 * {@link #SCHEMA schema}) is {@linkplain #m_odsDb opened} and usable. If the database does not yet exist or is
	 * out-of-date, it is newly created / updated when the database is
	 * {@link IDataStore#openDatabase(IDatabaseImporter) opened}.
	 *
	 * @param app
	 *            the EAI application this database belongs to
	 * @param catalog
	 *            the object representing the catalog
	 * @param dataStore
	 *            the ODS data store for persisting the catalog data. It will <em>not</em> be closed.
	 * @throws CatalogDatabaseException
	 *             if an error occurs reading or accessing the catalog data
	 */
	ODSCatalogDatabase(IApplication app, Catalog catalog, IDataStore dataStore) throws CatalogDatabaseException {
		super(app, catalog);

		m_dataStore = dataStore;
		// The origin is computed once and captured by the importer's getOrigin below, so the store
		// sees the same URI for the whole lifetime of this object.
		m_dbOrigin = getDatabaseOrigin();

		// create catalog readers for the filtered catalog files
		ArrayList<CatalogReader> catReaders = buildListOfCatalogReaders();
		// Each current catalog file is described by its URI, its last-modified instant and its
		// byte length; the store receives these through the importer's getSources together with
		// the origin and the schema text.
		HashMap<URI, ImportSourceAttributes> sources = new HashMap<>();
		for (FileInfo info : getCurrentCatalogFileInfos(catReaders)) {
			URI uri = Paths.gPathToURI(info.file);
			// Instant.ofEpochMilli reads lastModified as milliseconds since the epoch, matching
			// how the file info records it.
			Instant modStamp = Instant.ofEpochMilli(info.lastModified);
			long size = info.length;
			sources.put(uri, new ImportSourceAttributes(modStamp, size));
		}

		// The anonymous importer only forwards: the store decides whether and when importDatabase
		// runs and supplies the schema and transaction to write into, while catReaders and sources
		// are captured so an import uses exactly the files listed above.
		IDatabaseImporter importer = new IDatabaseImporter() {
			@Override public URI getOrigin() {
				return m_dbOrigin;
			}
			@Override public String getSchema() {
				return SCHEMA;
			}
			@Override public Map<URI, ImportSourceAttributes> getSources() {
				return sources;
			}
			// The store's Schema is wrapped in a CatalogSchema so the write methods can address
			// tables and columns as fields; the boolean returned by the outer importDatabase is
			// passed straight back to the store.
			@Override public boolean importDatabase(Schema schema, ITransaction tr) throws DataStoreException {
				CatalogSchema catalogSchema = new CatalogSchema(schema);
				return ODSCatalogDatabase.this.importDatabase(catalogSchema, tr, catReaders);
			}
		};

		try {
			// openDatabase may run the importer before it returns, so import failures surface here
			// as DataStoreException just like failures to open.
			m_odsDb = dataStore.openDatabase(importer);
			// m_schema has to be assigned before the mapping tables are read, because
			// readMappingTable looks its table up in m_schema.maps.
			m_schema = new CatalogSchema(m_odsDb.getSchema());

			// The five maps are loaded once here and then used by all fetch and unpack methods to
			// translate stored short IDs; an ID that is missing from them is reported later as
			// invalid data by the method that meets it.
			m_languageMap = readLanguageMap(m_schema.language_map.TBL.getName());
			m_packageMap = readPackageMap(m_schema.package_map.TBL.getName());
			m_textPurposeMap = readTextPurposeMap(m_schema.text_purpose_map.TBL.getName());
			m_imagePurposeMap = readImagePurposeMap(m_schema.image_purpose_map.TBL.getName());
			m_resourceTypeMap = readResourceTypeMap(m_schema.resource_type_map.TBL.getName());

		} catch (DataStoreException err) {
			// When the store reports a failure with a CatalogDatabaseException as cause, for
			// instance the InvalidCatalogDataException wrapped by importDatabase, that cause is
			// rethrown unchanged so callers see the catalog error; every other store error becomes
			// a CatalogDataAccessException.
			Throwable cause = err.getCause();
			if (cause instanceof CatalogDatabaseException) {
				throw (CatalogDatabaseException) cause;
			}
			throw newDataAccessException(err, "failed to open cached ODS catalog database");
		}
	}

	@Override
	void close() {
		// Only the ODS database is closed; the data store passed to the constructor stays open, as
		// the constructor's documentation states.
		m_odsDb.close();
	}

	// =================================================================================================================
	// CatalogDatabase overrides

	@Override
	String getCatalogDatabaseName() {
		// This catalog ID text is also the prefix that prependCatalogDatabaseName puts in front of
		// every error message of this class.
		return getCatalog().getCatalogId().toString();
	}

	@Override
	Set<LanguageTag> getLanguages() {
		// Returns a read-only view of the values held by the language map, i.e. every language
		// that has an ID in the language_map table.
		return Collections.unmodifiableSet(m_languageMap.getValues());
	}

	@Override
	Map<String, ViewNode> readViews() throws CatalogDatabaseException {
		// Every row of the view table is read into a map keyed by view name; the unmodifiable
		// wrapper keeps callers from changing the returned views.
		CatalogSchema.ViewTable tbl = m_schema.view;

		try (ITransaction tr = m_odsDb.beginTransaction(); IResultSet searchResults = tr.lookupAll(tbl.TBL)) {

			HashMap<String, ViewNode> ret = new HashMap<>();
			while (searchResults.next()) {
				String name = searchResults.getValue(tbl.name_COL);
				int textId = (int) searchResults.getValue(tbl.text_id_COL);
				int imageId = (int) searchResults.getValue(tbl.image_id_COL);
				// Map.put returns the previous value for the name, so a non-null result means a
				// second row with the same name, which is rejected instead of silently replacing
				// the first view.
				if (ret.put(name, new ViewNode(getOASCatalog(), name, textId, imageId)) != null) {
					throw newInvalidDataException("table '%s' contains duplicate view '%s'", tbl.TBL.getName(), name);
				}
			}
			return Collections.unmodifiableMap(ret);

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch table '%s'", tbl.TBL.getName());
		}
	}

	@Override
	List<Integer> fetchRootNodeIds(String viewName) throws CatalogDatabaseException {
		CatalogSchema.RootNodesTable tbl = m_schema.root_nodes;

		try (ITransaction tr = m_odsDb.beginTransaction();
				IResultSet searchResults = tr.lookup(tbl.TBL, tbl.view_name_COL, viewName)) {

			// Root node IDs are kept in the order the result set yields them; writeRootNodesTable
			// inserts them per view in getOrderedRootNodeIds order.
			ArrayList<Integer> roots = new ArrayList<Integer>();
			while (searchResults.next()) {
				roots.add(searchResults.getValue(tbl.root_node_id_COL));
			}
			return Immutable.wrap(roots);

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch root nodes for view '%s'", viewName);
		}
	}

	@Override
	StructureNode fetchStructureNode(int id) throws CatalogDatabaseException {
		CatalogSchema.StructureNodesTable tbl = m_schema.structure_nodes;

		try (ITransaction tr = m_odsDb.beginTransaction();
				IResultSet searchResults = tr.lookup(tbl.TBL, tbl.id_COL, id)) {

			// check if a match has been found
			if (!searchResults.next()) {
				// A missing numeric ID counts as corrupt data, unlike tryFetchStructureNode, which
				// returns null for an unknown external ID.
				throw newInvalidDataException("structure item %d not found", id);
			}

			// Passing null as item makes unpackStructureNode fetch the catalog item itself when
			// the row is a proxy node.
			return unpackStructureNode(searchResults, null);

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch structure node %d", id);
		}
	}

	@Override
	StructureNode tryFetchStructureNode(String xid) throws CatalogDatabaseException {
		CatalogSchema.StructureNodesTable tbl = m_schema.structure_nodes;

		try (ITransaction tr = m_odsDb.beginTransaction();
				IResultSet searchResults = tr.lookup(tbl.TBL, tbl.xid_COL, xid)) {

			// check if a match has been found
			if (!searchResults.next()) {
				return null;
			}

			return unpackStructureNode(searchResults, null);

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch structure node '%s'", xid);
		}
	}

	@Override
	StructureNode fetchStructureNode(int parentId, String name)
			throws CatalogDatabaseException, CatalogNodeNotFoundException {
		CatalogSchema.StructureNodesTable tbl = m_schema.structure_nodes;

		// prepare search criteria
		FieldSet searchCriteria = new FieldSet(2);
		// Both criteria must match, so the child is found by name only among rows whose parent_id
		// equals parentId; only the first match is used, and no match raises
		// CatalogNodeNotFoundException rather than an invalid-data error.
		searchCriteria.put(tbl.name_COL, name);
		searchCriteria.put(tbl.parent_id_COL, parentId);

		try (ITransaction tr = m_odsDb.beginTransaction(); IResultSet searchResults = tr.lookup(tbl.TBL, searchCriteria)) {
			// check if a match has been found
			if (!searchResults.next()) {
				throw new CatalogNodeNotFoundException("structure node with ID %d has no child node named '%s'", parentId, name);
			}

			return unpackStructureNode(searchResults, null);

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch structure node with parent %d, name '%s'", parentId, name);
		}
	}

	@Override
	List<StructureNode> fetchStructureNodes(int parentId) throws CatalogDatabaseException {
		CatalogSchema.StructureNodesTable tbl = m_schema.structure_nodes;

		// Unlike the lookups by ID, a parent without children is valid and yields an empty
		// immutable list.
		try (ITransaction tr = m_odsDb.beginTransaction(); IResultSet searchResults = tr.lookup(tbl.TBL, tbl.parent_id_COL, parentId)) {

			ArrayList<StructureNode> ret = new ArrayList<>();
			while (searchResults.next()) {
				ret.add(unpackStructureNode(searchResults, null));
			}
			return Immutable.wrap(ret);

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch structure nodes with parent %d", parentId);
		}
	}

	@Override
	List<StructureNode> fetchStructureNodes(AbstractCatalogItem item) throws CatalogDatabaseException {
		CatalogSchema.StructureNodesTable tbl = m_schema.structure_nodes;

		// item is handed to unpackStructureNode so every proxy row reuses it instead of fetching
		// the same catalog item again per row.
		try (ITransaction tr = m_odsDb.beginTransaction(); IResultSet searchResults = tr.lookup(tbl.TBL, tbl.cat_item_id_COL, item.getId())) {

			if (!searchResults.next()) {
				// no structure nodes reference the catalog item at all
				return Immutable.emptyList();
			}

			// Three slots fit append's power-of-two-minus-one rule; a fourth node grows the array
			// to 7, an eighth to 15, and n, the count of filled slots, is passed to Immutable.wrap
			// with the array.
			StructureNode[] nodes = new StructureNode[3];
			int n = 0;
			do {
				nodes = append(nodes, n++, unpackStructureNode(searchResults, item));
			} while (searchResults.next());
			return Immutable.wrap(nodes, n);

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch structure nodes for catalog item %d", item.getId());
		}
	}

	@Override
	AbstractCatalogItem fetchCatalogItem(int id) throws CatalogDatabaseException {
		CatalogSchema.CatalogItemsTable tbl = m_schema.catalog_items;

		try (ITransaction tr = m_odsDb.beginTransaction();
				IResultSet searchResults = tr.lookup(tbl.TBL, tbl.id_COL, id)) {

			// check if a match has been found
			if (!searchResults.next()) {
				throw newInvalidDataException("catalog item %d not found", id);
			}

			// unpackCatalogItem picks the item subclass from the row's stored type, so callers get
			// an ArticleItem, InfoItem and so on rather than a generic item.
			return unpackCatalogItem(searchResults);

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch catalog item %d", id);
		}
	}

	@Override
	AbstractCatalogItem tryFetchCatalogItem(String xid) throws CatalogDatabaseException {
		CatalogSchema.CatalogItemsTable tbl = m_schema.catalog_items;

		try (ITransaction tr = m_odsDb.beginTransaction();
				IResultSet searchResults = tr.lookup(tbl.TBL, tbl.xid_COL, xid)) {

			// check if a match has been found
			if (!searchResults.next()) {
				return null;
			}

			// Returns null only when no row has this external ID; a row with a bad type or package
			// still throws.
			return unpackCatalogItem(searchResults);

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch catalog item '%s'", xid);
		}
	}

	@Override
	CatalogItemIterator newCatalogItemIterator() throws CatalogDatabaseException {

		try {
			// The iterator opens a transaction and result set that stay open across nextItem
			// calls, so the caller must close it to release them; failures while opening are
			// rewrapped with the catalog name.
			return new ODSCatalogItemIterator();
		} catch (TransientDataStoreException | DataStoreAccessException err) {
			throw newDataAccessException(err, "failed to create new catalog item iterator");
		}
	}

	@Override
	List<AbstractCatalogItem> fetchCatalogItemsForResource(int resourceId) throws CatalogDatabaseException {
		CatalogSchema.CatalogItemsTable tbl = m_schema.catalog_items;

		try (ITransaction tr = m_odsDb.beginTransaction();
				IResultSet searchResults = tr.lookup(tbl.TBL, tbl.resource_id_COL, resourceId)) {

			// A resource ID looked up here is expected to belong to at least one catalog item, so
			// an empty result is invalid data rather than an empty list.
			if (!searchResults.next()) {
				// no catalog items for the resource
				throw newInvalidDataException("no catalog item found for resource %d", resourceId);
			}

			// Same growth scheme as in fetchStructureNodes: 3 slots, then 7, 15 and so on, with n
			// passed along as the number of filled slots.
			AbstractCatalogItem[] items = new AbstractCatalogItem[3];
			int n = 0;
			do {
				items = append(items, n++, unpackCatalogItem(searchResults));
			} while (searchResults.next());
			return Immutable.wrap(items, n);

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch catalog items for resource %d", resourceId);
		}
	}

	@Override
	ArticleItem.ArticleData fetchArticleData(int catalogItemId) throws CatalogDatabaseException {
		CatalogSchema.ArticleTable tbl = m_schema.article;

		try (ITransaction tr = m_odsDb.beginTransaction();
				IResultSet searchResults = tr.lookup(tbl.TBL, tbl.cat_item_id_COL, catalogItemId)) {

			// check if a match has been found
			if (!searchResults.next()) {
				// Each article catalog item is expected to have its row in the article table, so a
				// miss is invalid data.
				throw newInvalidDataException("article data for catalog item %d not found", catalogItemId);
			}

			return unpackArticleData(searchResults);

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch article data for catalog item %d", catalogItemId);
		}
	}

	@Override
	List<ArticleItem.ArticleData> fetchArticleData(String articleNr) throws CatalogDatabaseException {
		CatalogSchema.ArticleTable tbl = m_schema.article;

		try (ITransaction tr = m_odsDb.beginTransaction();
				IResultSet searchResults = tr.lookup(tbl.TBL, tbl.article_nr_COL, articleNr)) {

			// get any matching article data
			if (!searchResults.next()) {
				return Immutable.emptyList();
			}

			// Several catalog items can share one article number, so every matching row is
			// unpacked; no match gives an empty list.
			ArrayList<ArticleItem.ArticleData> ret = new ArrayList<>();
			do {
				ret.add(unpackArticleData(searchResults));
			} while (searchResults.next());
			return ret;

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch article data for article '%s'", articleNr);
		}
	}

	@Override
	MethodCallItem.MethodCallData fetchMethodCallData(int catalogItemId) throws CatalogDatabaseException {
		CatalogSchema.MethodCallTable tbl = m_schema.method_call;

		try (ITransaction tr = m_odsDb.beginTransaction();
				IResultSet searchResults = tr.lookup(tbl.TBL, tbl.cat_item_id_COL, catalogItemId)) {

			// check if a match has been found
			if (!searchResults.next()) {
				// As for articles, a method call item without its method_call row is treated as
				// corrupt data.
				throw newInvalidDataException("method call data for catalog item %d not found", catalogItemId);
			}

			return unpackMethodCallData(searchResults);

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch method call data for catalog item %d", catalogItemId);
		}
	}

	@Override
	MetaPlanningItem.MetaPlanningData fetchMetaPlanningData(int catalogItemId) throws CatalogDatabaseException {
		CatalogSchema.MetaPlanningTable tbl = m_schema.meta_planning;

		try (ITransaction tr = m_odsDb.beginTransaction();
				IResultSet searchResults = tr.lookup(tbl.TBL, tbl.cat_item_id_COL, catalogItemId)) {

			// check if a match has been found
			if (!searchResults.next()) {
				// A meta planning item without its meta_planning row is treated as corrupt data.
				throw newInvalidDataException("meta planning data for catalog item %d not found", catalogItemId);
			}

			return unpackMetaPlanningData(searchResults);

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch meta planning data for catalog item %d", catalogItemId);
		}
	}

	@Override
	void fetchText(int textId, ArrayList<TextItem> path) throws CatalogDatabaseException {
		CatalogSchema.TextTable tbl = m_schema.text;

		// A text ID without rows leaves path unchanged; otherwise one TextItem per stored purpose
		// and language is appended, so callers can gather texts from several IDs into one list.
		try (ITransaction tr = m_odsDb.beginTransaction(); IResultSet searchResults = tr.lookup(tbl.TBL, tbl.id_COL, textId)) {

			// check if a match has been found
			if (!searchResults.next()) {
				return;
			}

			do {
				// Purpose and language are stored as short IDs assigned during import and
				// translated back through the maps read in the constructor; an ID missing from a
				// map means the text table and its mapping tables disagree.
				short purposeId = (short) searchResults.getValue(tbl.purpose_COL);
				short languageId = (short) searchResults.getValue(tbl.language_COL);
				String text = searchResults.getValue(tbl.text_COL);

				TextPurpose purpose = m_textPurposeMap.get(purposeId);
				if (purpose == null) {
					throw newInvalidDataException("text item %d has unknown text purpose ID %d", textId, (int) purposeId);
				}

				LanguageTag language = m_languageMap.get(languageId);
				if (language == null) {
					throw newInvalidDataException("text item %d has unknown language ID %d", textId, (int) languageId);
				}

				path.add(new TextItem(getOASCatalog(), purpose, language, text));
			} while (searchResults.next());

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch text with ID %d", textId);
		}
	}

	@Override
	SortedSet<ImageItem> fetchImages(int id) throws CatalogDatabaseException {
		CatalogSchema.ImageTable tbl = m_schema.image;

		// All image rows sharing this ID are read; an ID without images yields the shared empty
		// sorted set instead of a new collection.
		try (ITransaction tr = m_odsDb.beginTransaction(); IResultSet searchResults = tr.lookup(tbl.TBL, tbl.id_COL, id)) {

			// check if a match has been found
			if (!searchResults.next()) {
				return Collections.emptySortedSet();
			}

			ArrayList<ImageItem> items = new ArrayList<>();
			do {
				items.add(unpackImage(searchResults));
			} while (searchResults.next());
			// The images are collected first and handed to SortedArraySet in one go, which gives
			// the sorted set this method returns.
			return new SortedArraySet<>(items);

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch images with ID %d", id);
		}
	}

	@Override
	SortedMap<ICatalogResource.Key, ResourceItem> fetchResources(int id) throws CatalogDatabaseException {
		CatalogSchema.ResourceTable tbl = m_schema.resource;

		// All resource rows sharing this ID are read; an ID without resources yields an empty
		// sorted map.
		try (ITransaction tr = m_odsDb.beginTransaction(); IResultSet searchResults = tr.lookup(tbl.TBL, tbl.id_COL, id)) {

			// check if a match has been found
			if (!searchResults.next()) {
				return Collections.emptySortedMap();
			}

			ArrayList<ResourceItem> items = new ArrayList<>();
			do {
				items.add(unpackResource(searchResults));
			} while (searchResults.next());

			// The items are sorted with ICatalogResource.COMPARATOR before being put, so the
			// SortedArrayMap, sized exactly to the item count, receives them in sorted order keyed
			// by each item's getKey.
			items.sort(ICatalogResource.COMPARATOR);

			SortedArrayMap<ICatalogResource.Key, ResourceItem> map = new SortedArrayMap<>(items.size());
			for (ResourceItem item : items) {
				map.put(item.getKey(), item);
			}
			return map;

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch resources with ID %d", id);
		}
	}

	@Override
	Set<ResourceType> fetchResourceTypes(int id) throws CatalogDatabaseException {
		CatalogSchema.ResourceTable tbl = m_schema.resource;

		try (ITransaction tr = m_odsDb.beginTransaction(); IResultSet searchResults = tr.lookup(tbl.TBL, tbl.id_COL, id)) {

			// check if a match has been found
			if (!searchResults.next()) {
				return Collections.emptySet();
			}

			// Rows of one resource ID can share a type, for example in different languages, and
			// the set keeps each type once.
			HashSet<ResourceType> types = new HashSet<>(8);
			do {
				short typeId = (short) searchResults.getValue(tbl.type_COL);

				ResourceType type = m_resourceTypeMap.get(typeId);
				if (type == null) {
					throw newInvalidDataException("resource %d has invalid type ID %d", id, (int) typeId);
				}

				types.add(type);
			} while (searchResults.next());

			return types;

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch resource types for ID %d", id);
		}
	}

	@Override
	List<ResourceItem> fetchResources(String value) throws CatalogDatabaseException {
		CatalogSchema.ResourceTable tbl = m_schema.resource;

		// This lookup searches the value column across all resource IDs, so resources of different
		// IDs can appear in one result.
		try (ITransaction tr = m_odsDb.beginTransaction(); IResultSet searchResults = tr.lookup(tbl.TBL, tbl.value_COL, value)) {

			// check if a match has been found
			if (!searchResults.next()) {
				return Immutable.emptyList();
			}

			// Same growth scheme as in fetchStructureNodes, starting at three slots.
			ResourceItem[] items = new ResourceItem[3];
			int n = 0;
			do {
				items = append(items, n++, unpackResource(searchResults));
			} while (searchResults.next());
			return Immutable.wrap(items, n);

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch resources with value '%s'", value);
		}
	}

	@Override
	List<String> fetchDescriptorIds(int catalogItemId, ArrayList<String> descriptorIds) throws CatalogDatabaseException {
		CatalogSchema.TagTable tbl = m_schema.tag;

		try (ITransaction tr = m_odsDb.beginTransaction();
				IResultSet searchResults = tr.lookup(tbl.TBL, tbl.cat_item_id_COL, catalogItemId)) {

			// When the caller passes a list, the descriptor IDs are appended to it and that same
			// list is returned, so IDs of several items can be accumulated; null gets a fresh
			// list, and an item without tags leaves the list as it was.
			if (descriptorIds == null) {
				descriptorIds = new ArrayList<>(); // create new array list
			}

			while (searchResults.next()) {
				descriptorIds.add(searchResults.getValue(tbl.descriptor_id_COL));
			}
			return descriptorIds;

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch descriptor IDs for catalog item %d", catalogItemId);
		}
	}

	@Override
	List<String> fetchDescriptorIds(DescriptorType type) throws CatalogDatabaseException {
		CatalogSchema.DescriptorTable tbl = m_schema.descriptor;

		// The type column holds the enum ordinal as a short, as written by writeDescriptorTable,
		// so the lookup key is cast the same way; a mismatch in width or value would find nothing.
		try (ITransaction tr = m_odsDb.beginTransaction();
				IResultSet searchResults = tr.lookup(tbl.TBL, tbl.type_COL, (short) type.ordinal())) {

			// check if a match has been found
			if (!searchResults.next()) {
				return Immutable.emptyList();
			}

			ArrayList<String> descriptorIds = new ArrayList<>();
			do {
				descriptorIds.add(searchResults.getValue(tbl.id_COL));
			} while (searchResults.next());
			return Immutable.wrap(descriptorIds);

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch descriptor IDs for type '%s'", type);
		}
	}

	@Override
	Descriptor fetchDescriptor(String id) throws CatalogDatabaseException {
		CatalogSchema.DescriptorTable tbl = m_schema.descriptor;

		try (ITransaction tr = m_odsDb.beginTransaction();
				IResultSet searchResults = tr.lookup(tbl.TBL, tbl.id_COL, id)) {

			// check if a match has been found
			if (!searchResults.next()) {
				return null;
			}

			short typeId = (short) searchResults.getValue(tbl.type_COL);
			// A null from fromOrdinal is taken as a stored type ID outside DescriptorType and
			// reported as invalid data.
			DescriptorType type = DescriptorType.fromOrdinal(typeId);
			if (type == null) {
				throw newInvalidDataException("descriptor '%s' has invalid type ID %d", id, (int) typeId);
			}

			OASCatalog oasCatalog = getOASCatalog();
			// Category descriptors get their own Category class; every other type shares the plain
			// Descriptor class.
			if (type == DescriptorType.Category) {
				return new Category(oasCatalog, id);
			} else {
				return new Descriptor(oasCatalog, type, id);
			}

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch descriptor '%s'", id);
		}
	}

	@Override
	DescriptorType fetchDescriptorType(String id) throws CatalogDatabaseException {
		CatalogSchema.DescriptorTable tbl = m_schema.descriptor;

		try (ITransaction tr = m_odsDb.beginTransaction();
				IResultSet searchResults = tr.lookup(tbl.TBL, tbl.id_COL, id)) {

			// check if a match has been found
			if (!searchResults.next()) {
				// Unlike fetchDescriptor, which returns null, an unknown ID here yields
				// DescriptorType.Undefined.
				return DescriptorType.Undefined;
			}

			short typeId = (short) searchResults.getValue(tbl.type_COL);
			DescriptorType type = DescriptorType.fromOrdinal(typeId);
			if (type == null) {
				throw newInvalidDataException("descriptor '%s' has invalid type ID %d", id, (int) typeId);
			}
			return type;

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch type of descriptor '%s'", id);
		}
	}

	@Override
	List<String> fetchBaseCategoryIds(String descriptorId) throws CatalogDatabaseException {
		CatalogSchema.CategoryTable tbl = m_schema.category;

		try (ITransaction tr = m_odsDb.beginTransaction();
				IResultSet searchResults = tr.lookup(tbl.TBL, tbl.descriptor_id_COL, descriptorId)) {

			// check if a match has been found
			if (!searchResults.next()) {
				// the descriptor has no base categories
				return Immutable.emptyList();
			}

			ArrayList<String> baseCategoryIds = new ArrayList<>();
			do {
				String baseCatId = searchResults.getValue(tbl.base_cat_id_COL);
				// writeCategoryTable stores a category without base categories as one row with an
				// empty base_cat_id; skipping the empty value turns that row into an empty result
				// instead of a list holding an empty string.
				if (!baseCatId.isEmpty()) {
					baseCategoryIds.add(baseCatId);
				}
			} while (searchResults.next());

			return baseCategoryIds;

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch base categories of '%s'", descriptorId);
		}
	}

	@Override
	List<String> fetchSubCategoryIds(String baseCategoryId) throws CatalogDatabaseException {
		CatalogSchema.CategoryTable tbl = m_schema.category;

		// Looking up the empty string returns the categories that have no base category, since
		// writeCategoryTable records each of them under an empty base_cat_id.
		try (ITransaction tr = m_odsDb.beginTransaction();
				IResultSet searchResults = tr.lookup(tbl.TBL, tbl.base_cat_id_COL, baseCategoryId)) {

			// check if a match has been found
			if (!searchResults.next()) {
				// the base category has no subcategories
				return Immutable.emptyList();
			}

			ArrayList<String> subCategoryIds = new ArrayList<>();
			do {
				subCategoryIds.add(searchResults.getValue(tbl.descriptor_id_COL));
			} while (searchResults.next());

			return subCategoryIds;

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch sub categories of '%s'", baseCategoryId);
		}
	}

	@Override
	List<Synonym> fetchSynonyms(String descriptorId, ArrayList<Synonym> synonyms) throws CatalogDatabaseException {
		CatalogSchema.SynonymTable tbl = m_schema.synonym;

		try (ITransaction tr = m_odsDb.beginTransaction();
				IResultSet searchResults = tr.lookup(tbl.TBL, tbl.descriptor_id_COL, descriptorId)) {

			// As in fetchDescriptorIds, a given list is filled and returned, and null gets a fresh
			// one.
			if (synonyms == null) {
				synonyms = new ArrayList<>(); // create new array list
			}

			while (searchResults.next()) {
				short languageId = (short) searchResults.getValue(tbl.language_COL);
				String syn = searchResults.getValue(tbl.synonym_COL);
				boolean standard = (boolean) searchResults.getValue(tbl.is_standard_COL);

				// Synonym languages go through the same language map as texts, images and
				// resources, because importDatabase numbers all of them with one shared
				// LanguageMap.
				LanguageTag language = m_languageMap.get(languageId);
				if (language == null) {
					throw newInvalidDataException("synonym for descriptor '%s' has unknown language ID %d", descriptorId,
							(int) languageId);
				}

				synonyms.add(new Synonym(getOASCatalog(), language, syn, standard));
			}
			return synonyms;

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch synonyms for descriptor '%s'", descriptorId);
		}
	}

	@Override
	protected <T> BidiMapping<T> readMappingTable(String tableName, ValueFactory<T> factory)
			throws CatalogDatabaseException {
		// tableName must name one of the mapping tables known to m_schema.maps; this relies on
		// m_schema being set, which the constructor does before reading any map.
		CatalogSchema.MappingTable tbl = m_schema.maps.get(tableName);

		try (ITransaction tr = m_odsDb.beginTransaction(); IResultSet searchResults = tr.lookupAll(tbl.TBL)) {

			BidiMapping<T> mapping = new BidiMapping<>();
			while (searchResults.next()) {
				String key = searchResults.getValue(tbl.key_COL);
				short value = (short) searchResults.getValue(tbl.value_COL);
				try {
					// The stored key is the toString text written by writeMappingTable, so the
					// factory must parse that text back; a ParseException or
					// IllegalArgumentException is reported as an invalid key together with the
					// table name.
					mapping.add(factory.getInstance(key), value);
				} catch (ParseException | IllegalArgumentException err) {
					throw newInvalidDataException("table '%s' contains invalid key '%s'", tableName, key);
				}
			}
			return mapping;

		} catch (DataStoreException err) {
			throw newDataAccessException(err, "failed to fetch '%s' table from cached ODS catalog database", tableName);
		}
	}

	// =================================================================================================================
	// internal

	/**
	 * Determines the URI of the {@link #m_odsDb origin} to use within the {@link #m_dataStore Data Store}.
	 * <p>
	 * The URI is built from the {@link ICatalogProfile#getPackageProfile() package profile}'s profile path, with the
	 * catalog ID from the catalog profile and the schema name attached as query.
	 * 
	 * @return the origin URI
	 */
	private URI getDatabaseOrigin() {
		// The profile path's scheme, authority and path are kept, any query and fragment are
		// dropped, and the query carries the catalog ID and a fixed schema name, so catalogs with
		// different IDs under one package profile get distinct origins.
		ICatalogProfile catalogProfile = getCatalogProfile();
		// get profile path from package profile
		URI uri = Paths.gPathToURI(catalogProfile.getPackageProfile().getProfilePath());
		try {
			// attach catalog ID and schema name as query
			return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(),
					"catalog=" + catalogProfile.getCatalogId() + ";schema=catalog", null);
		} catch (URISyntaxException err) {
			throw new AssertionError(err); // should never happen
		}
	}

	/**
	 * Builds a FolderNode or ProxyNode from the current row according to its stored node type.
	 * item is an already loaded catalog item for proxy rows; when it is null, the proxy's catalog
	 * item is fetched through fetchCatalogItem. Folder rows must be unpacked with item null, which
	 * the assertion checks when assertions are enabled.
	 */
	private StructureNode unpackStructureNode(IResultSet searchResults, AbstractCatalogItem item)
			throws DataStoreException, CatalogDatabaseException {
		CatalogSchema.StructureNodesTable tbl = m_schema.structure_nodes;

		int id = (int) searchResults.getValue(tbl.id_COL);
		String xid = searchResults.getValue(tbl.xid_COL);
		short typeId = (short) searchResults.getValue(tbl.type_COL);
		int parentId = (int) searchResults.getValue(tbl.parent_id_COL);
		int textId = (int) searchResults.getValue(tbl.text_id_COL);
		int imageId = (int) searchResults.getValue(tbl.image_id_COL);
		String name = searchResults.getValue(tbl.name_COL);

		NodeType nodeType = NodeType.fromOrdinal(typeId);
		if (nodeType == null) {
			throw newInvalidDataException("structure item %d has invalid node type ID %d", id, (int) typeId);
		}

		OASCatalog oasCatalog = getOASCatalog();
		// Folder rows take package, visibility and item types from their own columns, while proxy
		// rows take them from the catalog item they point to, so each case reads only the columns
		// it needs.
		switch (nodeType) {
			case Folder: {
				assert item == null;
				short visibilityId = (short) searchResults.getValue(tbl.xcf_visibility_COL);
				short pkgId = (short) searchResults.getValue(tbl.cat_pkg_id_COL);
				int itemTypes = (int) searchResults.getValue(tbl.item_types_COL);
				PackageId pkgID = m_packageMap.get(pkgId);
				if (pkgID == null) {
					throw newInvalidDataException("structure item %d has unknown catalog package ID %d", id, (int) pkgId);
				}
				// decodeVisibility receives the resolved package together with the stored
				// visibility value, so an unknown package is rejected before any visibility is
				// decoded.
				Flags visibilityFlags = decodeVisibility(pkgID, visibilityId);
				// item_types is the int written by writeStructureNodesTable from node.getItemTypes
				// and is turned back into flags here.
				Flags types = ItemType.getCatalogItemTypes(itemTypes);

				return new FolderNode(oasCatalog, id, xid, parentId, textId, imageId, name, pkgID, types, visibilityFlags);
			}
			case CatItemProxy: {
				int catItemId = (int) searchResults.getValue(tbl.cat_item_id_COL);
				assert item == null || item.getId() == catItemId;
				if (item == null) {
					// Fetching here opens a second transaction while the caller's result set is
					// still open.
					item = fetchCatalogItem(catItemId);
				}
				return new ProxyNode(oasCatalog, id, xid, parentId, textId, imageId, name, item);
			}
		}
		// Reached only if NodeType has a constant that the switch above does not handle.
		throw new AssertionError(nodeType);
	}

	/**
	 * Maps one catalog_items row to the item class chosen by its stored type ordinal; package and
	 * visibility are resolved before the switch, so an unknown package fails for every item type
	 * alike.
	 */
	private AbstractCatalogItem unpackCatalogItem(IResultSet searchResults)
			throws DataStoreException, InvalidCatalogDataException {
		CatalogSchema.CatalogItemsTable tbl = m_schema.catalog_items;

		int id = (int) searchResults.getValue(tbl.id_COL);
		String xid = searchResults.getValue(tbl.xid_COL);
		short typeId = (short) searchResults.getValue(tbl.type_COL);
		short visibilityId = (short) searchResults.getValue(tbl.xcf_visibility_COL);
		short pkgId = (short) searchResults.getValue(tbl.cat_pkg_id_COL);
		int textId = (int) searchResults.getValue(tbl.text_id_COL);
		int imageId = (int) searchResults.getValue(tbl.image_id_COL);
		int resourceId = (int) searchResults.getValue(tbl.resource_id_COL);

		ItemType type = ItemType.fromOrdinal(typeId);
		if (type == null) {
			throw newInvalidDataException("catalog item %d has invalid item type ID %d", id, (int) typeId);
		}

		PackageId pkgID = m_packageMap.get(pkgId);
		if (pkgID == null) {
			throw newInvalidDataException("catalog item %d has unknown catalog package ID %d", id, (int) pkgId);
		}

		OASCatalog oasCatalog = getOASCatalog();
		Flags visibilityFlags = decodeVisibility(pkgID, visibilityId);
		switch (type) {
			case Article:
				return new ArticleItem(oasCatalog, id, xid, textId, imageId, resourceId, pkgID, visibilityFlags);
			case Info:
				return new InfoItem(oasCatalog, id, xid, textId, imageId, resourceId, pkgID, visibilityFlags);
			case Graphics:
				return new GraphicsItem(oasCatalog, id, xid, textId, imageId, resourceId, pkgID, visibilityFlags);
			case MethodCall:
				return new MethodCallItem(oasCatalog, id, xid, textId, imageId, resourceId, pkgID, visibilityFlags);
			case MetaPlanning:
				return new MetaPlanningItem(oasCatalog, id, xid, textId, imageId, resourceId, pkgID, visibilityFlags);
			case Container:
				return new ContainerItem(oasCatalog, id, xid, textId, imageId, resourceId, pkgID, visibilityFlags);
		}
		// Reached only if ItemType has a constant that the switch above does not handle.
		throw new AssertionError(type);
	}
	
	/**
	 * cat_item_id is read first so the error messages can name the row's catalog item; the article
	 * package is resolved through the same package map as catalog packages.
	 */
	private ArticleItem.ArticleData unpackArticleData(IResultSet searchResults)
			throws DataStoreException, InvalidCatalogDataException {
		CatalogSchema.ArticleTable tbl = m_schema.article;
		
		int catalogItemId = (int) searchResults.getValue(tbl.cat_item_id_COL);
		String manuId = searchResults.getValue(tbl.manu_id_COL);
		String seriesId = searchResults.getValue(tbl.series_id_COL);
		short pkgId = (short) searchResults.getValue(tbl.art_pkg_id_COL);
		String articleNr = searchResults.getValue(tbl.article_nr_COL);
		short varcodetypeId = (short) searchResults.getValue(tbl.var_code_type_COL);
		String varCode = searchResults.getValue(tbl.var_code_COL);
		
		PackageId pkgID = m_packageMap.get(pkgId);
		if (pkgID == null) {
			throw newInvalidDataException("article data for catalog item %d has unknown article package ID %d", catalogItemId, (int) pkgId);
		}
		VarCodeType varCodeType = VarCodeType.fromOrdinal(varcodetypeId);
		if (varCodeType == null) {
			throw newInvalidDataException("article data for catalog item %d has invalid var code type ID %d", catalogItemId, (int) varcodetypeId);
		}
		
		return new ArticleItem.ArticleData(catalogItemId, manuId, seriesId, pkgID, articleNr, varCodeType, varCode);
	}
	
	/**
	 * Resolves the stored method call type ordinal; the catalog item ID is read only for error
	 * messages and is not part of the returned data.
	 */
	private MethodCallItem.MethodCallData unpackMethodCallData(IResultSet searchResults)
			throws DataStoreException, InvalidCatalogDataException {
		CatalogSchema.MethodCallTable tbl = m_schema.method_call;
		
		int catalogItemId = (int) searchResults.getValue(tbl.cat_item_id_COL);
		short mcTypeId = (short) searchResults.getValue(tbl.mc_type_COL);
		String context = searchResults.getValue(tbl.context_COL);
		String call = searchResults.getValue(tbl.call_COL);
		
		MethodCallType methodCallType = MethodCallType.fromOrdinal(mcTypeId);
		if (methodCallType == null) {
			throw newInvalidDataException("method call data for catalog item %d has invalid method call type ID %d", catalogItemId, (int) mcTypeId);
		}
		
		return new MethodCallItem.MethodCallData(methodCallType, context, call);
	}

	/**
	 * Meta planning rows hold only strings, so no mapping lookup can fail here.
	 */
	private MetaPlanningItem.MetaPlanningData unpackMetaPlanningData(IResultSet searchResults) throws DataStoreException {
		CatalogSchema.MetaPlanningTable tbl = m_schema.meta_planning;

		String workflow = searchResults.getValue(tbl.workflow_COL);
		String mpClass = searchResults.getValue(tbl.mp_class_COL);
		String argument = searchResults.getValue(tbl.argument_COL);

		return new MetaPlanningItem.MetaPlanningData(workflow, mpClass, argument);
	}

	/**
	 * The row's id is used only for error messages; the ImageItem is built from purpose, language,
	 * resolution flag, size, file and package.
	 */
	private ImageItem unpackImage(IResultSet searchResults) throws DataStoreException, InvalidCatalogDataException {
		CatalogSchema.ImageTable tbl = m_schema.image;

		int id = (int) searchResults.getValue(tbl.id_COL);
		short purposeId = (short) searchResults.getValue(tbl.purpose_COL);
		short languageId = (short) searchResults.getValue(tbl.language_COL);
		boolean highRes = (boolean) searchResults.getValue(tbl.high_res_COL);
		short pkgId = (short) searchResults.getValue(tbl.cat_pkg_id_COL);
		int width = (int) searchResults.getValue(tbl.width_COL);
		int height = (int) searchResults.getValue(tbl.height_COL);
		String file = searchResults.getValue(tbl.file_COL);

		ImagePurpose purpose = m_imagePurposeMap.get(purposeId);
		if (purpose == null) {
			throw newInvalidDataException("image item %d has unknown image purpose ID %d", id, (int) purposeId);
		}

		LanguageTag language = m_languageMap.get(languageId);
		if (language == null) {
			throw newInvalidDataException("image item %d has unknown language ID %d", id, (int) languageId);
		}

		PackageId pkgID = m_packageMap.get(pkgId);
		if (pkgID == null) {
			throw newInvalidDataException("image item %d has unknown catalog package ID %d", id, (int) pkgId);
		}

		OASCatalog oasCatalog = getOASCatalog();
		return new ImageItem(oasCatalog, purpose, language, highRes, width, height, file, pkgID);
	}

	/**
	 * Language and type are resolved through the maps read at construction; either unknown ID is
	 * reported with the resource ID.
	 */
	private ResourceItem unpackResource(IResultSet searchResults) throws DataStoreException, InvalidCatalogDataException {
		CatalogSchema.ResourceTable tbl = m_schema.resource;

		int id = (int) searchResults.getValue(tbl.id_COL);
		short languageId = (short) searchResults.getValue(tbl.language_COL);
		short typeId = (short) searchResults.getValue(tbl.type_COL);
		String value = searchResults.getValue(tbl.value_COL);

		LanguageTag language = m_languageMap.get(languageId);
		if (language == null) {
			throw newInvalidDataException("resource item %d has unknown language ID %d", id, (int) languageId);
		}

		ResourceType type = m_resourceTypeMap.get(typeId);
		if (type == null) {
			throw newInvalidDataException("resource item %d has unknown resource type ID %d", id, (int) typeId);
		}

		return new ResourceItem(getOASCatalog(), id, language, type, value);
	}

	/**
	 * Called by the store through the importer. It sums the byte length of every catalog file the
	 * readers report and sizes the heap guard from that sum; inside the guard, CatalogBuilder
	 * reads all catalogs into memory and the write methods copy its data table by table into tr.
	 * An IOException becomes DataStoreAccessException and invalid data becomes
	 * DatabaseImportFailedException, both naming the catalog ID.
	 */
	private boolean importDatabase(CatalogSchema schema, ITransaction tr, List<CatalogReader> catReaders)
			throws DataStoreException {

		// Example: two files of 1000 and 3000 bytes give fileSize 4000, and the guard is created
		// with 20000.
		long fileSize = 0;
		for (CatalogReader reader : catReaders) {
			for (FileInfo info : reader.getFileInfos()) {
				fileSize += info.length;
			}
		}

		try (CatalogImportHeapGuard heapGuard = new CatalogImportHeapGuard(fileSize * 5)) {
			CatalogBuilder catBuilder = new CatalogBuilder(getApp(), getCatalogProfile());

			// read catalog file(s)
			catBuilder.readCatalogs(catReaders);

			// One LanguageMap numbers the languages for the text, image, resource and synonym
			// tables, so all four share one set of language IDs; LanguageTag.UNDETERMINED is
			// passed to map before any of them runs.
			LanguageMap<Short> languageMap = new LanguageMap<>();
			map(languageMap, LanguageTag.UNDETERMINED);

			// Each write method takes the schema and the same transaction, so all rows of one
			// import go through tr.
			writeViewsTable(schema, tr, catBuilder);
			writeRootNodesTable(schema, tr, catBuilder);

			writeStructureNodesTable(schema, tr, catBuilder);
			writeCatalogItemsTable(schema, tr, catBuilder);

			writeTextTable(schema, tr, catBuilder, languageMap);
			writeImageTable(schema, tr, catBuilder, languageMap);
			writeResourceTable(schema, tr, catBuilder, languageMap);

			writeArticleTable(schema, tr, catBuilder);
			writeMethodCallTable(schema, tr, catBuilder);
			writeMetaPlanningTable(schema, tr, catBuilder);
			writeTagTable(schema, tr, catBuilder);
			writeDescriptorTable(schema, tr, catBuilder);
			writeSynonymTable(schema, tr, catBuilder, languageMap);
			writeCategoryTable(schema, tr, catBuilder);

			// The language and package mappings are written last, after every table that adds
			// entries to languageMap has run; the purpose and type mappings are written by their
			// own table writers.
			writeMappingTable(tr, schema.language_map, languageMap);
			writeMappingTable(tr, schema.package_map, catBuilder.getPackageIds());

			return true;

		} catch (IOException err) {
			throw new DataStoreAccessException(err, "I/O-Error reading catalog '%s'", getCatalogProfile().getCatalogId());
		} catch (CatalogDataException | InvalidCatalogDataException err) {
			throw new DatabaseImportFailedException(err, "invalid catalog data reading catalog '%s'",
					getCatalogProfile().getCatalogId());
		}
	}

	private void writeViewsTable(CatalogSchema schema, ITransaction tr, CatalogBuilder catBuilder)
			throws DataStoreException {
		CatalogSchema.ViewTable tbl = schema.view;
		Objects.requireNonNull(tbl);
		// One FieldSet is reused for every row; each column is put again before each insert, so no
		// value carries over from the previous row.
		FieldSet fields = new FieldSet(3);
		for (CatalogBuilder.View view : catBuilder.getData().views.values()) {
			fields.put(tbl.name_COL, view.getName());
			fields.put(tbl.text_id_COL, view.getTextId());
			fields.put(tbl.image_id_COL, view.getImageId());
			tr.insert(tbl.TBL, fields);
		}
	}

	private void writeRootNodesTable(CatalogSchema schema, ITransaction tr, CatalogBuilder catBuilder)
			throws DataStoreException {
		CatalogSchema.RootNodesTable tbl = schema.root_nodes;
		Objects.requireNonNull(tbl);
		FieldSet fields = new FieldSet(2);
		for (CatalogBuilder.View view : catBuilder.getData().views.values()) {
			String viewName = view.getName();
			// One row per pair of view and root node, inserted in the view's ordered sequence.
			for (Integer rootNodeId : view.getOrderedRootNodeIds()) {
				fields.put(tbl.view_name_COL, viewName);
				fields.put(tbl.root_node_id_COL, rootNodeId);
				tr.insert(tbl.TBL, fields);
			}
		}
	}

	private void writeStructureNodesTable(CatalogSchema schema, ITransaction tr, CatalogBuilder catBuilder)
			throws DataStoreException {
		// updateItemTypes is applied to the builder before the nodes are copied, so the item_types
		// values written below are those present after that call.
		updateItemTypes(catBuilder);
		CatalogSchema.StructureNodesTable tbl = schema.structure_nodes;
		Objects.requireNonNull(tbl);
		FieldSet fields = new FieldSet(11);

		// order nodes by parent ID, then by their order within the parent
		ArrayList<CatalogBuilder.Node> orderedNodes = new ArrayList<>(catBuilder.getData().nodes.values());
		// Siblings end up next to each other in their order; e.g. nodes with (parent 2, order 1),
		// (parent 1, order 5) and (parent 2, order 0) are inserted as (1, 5), (2, 0), (2, 1).
		Collections.sort(orderedNodes, (node1, node2) -> {
			int cmp = Integer.compare(node1.getParentId(), node2.getParentId());
			if (cmp == 0) {
				cmp = Integer.compare(node1.getOrder(), node2.getOrder());
			}
			return cmp;
		});

		for (CatalogBuilder.Node node : orderedNodes) {
			fields.put(tbl.id_COL, node.getId());
			fields.put(tbl.xid_COL, node.getExternalId());
			// Enum values are stored as ordinal shorts and read back with NodeType.fromOrdinal, so
			// reordering the NodeType constants would change how stored rows are read.
			fields.put(tbl.type_COL, (short) node.getType().ordinal());
			fields.put(tbl.xcf_visibility_COL, (short) node.getXCFVisibility());
			fields.put(tbl.cat_pkg_id_COL, node.getCatalogPackageId());
			fields.put(tbl.parent_id_COL, node.getParentId());
			fields.put(tbl.cat_item_id_COL, node.getItemId());
			fields.put(tbl.text_id_COL, node.getTextId());
			fields.put(tbl.image_id_COL, node.getImageId());
			fields.put(tbl.name_COL, node.getName());
			fields.put(tbl.item_types_COL, node.getItemTypes());
			tr.insert(tbl.TBL, fields);
		}
	}

	private void writeCatalogItemsTable(CatalogSchema schema, ITransaction tr, CatalogBuilder catBuilder)
			throws DataStoreException {
		CatalogSchema.CatalogItemsTable tbl = schema.catalog_items;
		Objects.requireNonNull(tbl);
		FieldSet fields = new FieldSet(8);
		for (CatalogBuilder.Item item : catBuilder.getData().items.values()) {
			fields.put(tbl.id_COL, item.getId());
			fields.put(tbl.xid_COL, item.getExternalId());
			// The item type is stored as its ordinal and read back by unpackCatalogItem through
			// ItemType.fromOrdinal.
			fields.put(tbl.type_COL, (short) item.getType().ordinal());
			fields.put(tbl.xcf_visibility_COL, (short) item.getXCFVisibility());
			fields.put(tbl.cat_pkg_id_COL, item.getCatalogPackageId());
			fields.put(tbl.text_id_COL, item.getTextId());
			fields.put(tbl.image_id_COL, item.getImageId());
			fields.put(tbl.resource_id_COL, item.getResourceId());
			tr.insert(tbl.TBL, fields);
		}
	}

	private void writeTextTable(CatalogSchema schema, ITransaction tr, CatalogBuilder catBuilder, LanguageMap<Short> languageMap)
			throws DataStoreException, InvalidCatalogDataException {
		CatalogSchema.TextTable tbl = schema.text;
		Objects.requireNonNull(tbl);
		FieldSet fields = new FieldSet(4);

		// Text purposes get short IDs through map as they are first seen; purposeMap is local, so
		// its mapping table is written at the end of this method.
		HashMap<TextPurpose, Short> purposeMap = new HashMap<>();

		for (CatalogBuilder.Text item : catBuilder.getData().texts.values()) {
			// Each builder entry heads a chain linked through getNext; the do-while writes the
			// head before getNext is checked, and every chain element becomes its own row.
			do {
				fields.put(tbl.id_COL, item.getId());
				fields.put(tbl.purpose_COL, map(purposeMap, item.getPurpose()));
				fields.put(tbl.language_COL, map(languageMap, item.getLanguage()));
				fields.put(tbl.text_COL, item.getText());
				tr.insert(tbl.TBL, fields);
			} while ((item = item.getNext()) != null);
		}

		writeMappingTable(tr, schema.text_purpose_map, purposeMap);
	}

	private void writeImageTable(CatalogSchema schema, ITransaction tr, CatalogBuilder catBuilder, LanguageMap<Short> languageMap)
			throws DataStoreException, InvalidCatalogDataException {
		CatalogSchema.ImageTable tbl = schema.image;
		Objects.requireNonNull(tbl);
		FieldSet fields = new FieldSet(8);

		// Image purposes are numbered locally, as text purposes are, and written to
		// image_purpose_map at the end of the method.
		HashMap<ImagePurpose, Short> purposeMap = new HashMap<>();

		for (CatalogBuilder.Image item : catBuilder.getData().images.values()) {
			// Same chain walk as for texts: the head and every element reached through getNext
			// each give one row.
			do {
				fields.put(tbl.id_COL, item.getId());
				fields.put(tbl.purpose_COL, map(purposeMap, item.getPurpose()));
				fields.put(tbl.language_COL, map(languageMap, item.getLanguage()));
				fields.put(tbl.high_res_COL, item.getHighRes());
				fields.put(tbl.cat_pkg_id_COL, item.getCatalogPackageId());
				fields.put(tbl.width_COL, item.getWidth());
				fields.put(tbl.height_COL, item.getHeight());
				fields.put(tbl.file_COL, item.getFile());
				tr.insert(tbl.TBL, fields);
			} while ((item = item.getNext()) != null);
		}

		writeMappingTable(tr, schema.image_purpose_map, purposeMap);
	}

	private void writeResourceTable(CatalogSchema schema, ITransaction tr, CatalogBuilder catBuilder, LanguageMap<Short> languageMap)
			throws DataStoreException, InvalidCatalogDataException {
		CatalogSchema.ResourceTable tbl = schema.resource;
		Objects.requireNonNull(tbl);
		FieldSet fields = new FieldSet(4);

		// Resource types are numbered locally and written to resource_type_map after all resource
		// rows.
		HashMap<ResourceType, Short> typeMap = new HashMap<>();

		for (CatalogBuilder.Resource item : catBuilder.getData().resources.values()) {
			// Same chain walk as for texts and images, one row per chain element.
			do {
				fields.put(tbl.id_COL, item.getId());
				fields.put(tbl.language_COL, map(languageMap, item.getLanguage()));
				fields.put(tbl.type_COL, map(typeMap, item.getType()));
				fields.put(tbl.value_COL, item.getValue());
				tr.insert(tbl.TBL, fields);
			} while ((item = item.getNext()) != null);
		}

		writeMappingTable(tr, schema.resource_type_map, typeMap);
	}

	private void writeArticleTable(CatalogSchema schema, ITransaction tr, CatalogBuilder catBuilder)
			throws DataStoreException {
		CatalogSchema.ArticleTable tbl = schema.article;
		Objects.requireNonNull(tbl);
		FieldSet fields = new FieldSet(7);
		for (CatalogBuilder.Item item : catBuilder.getData().items.values()) {
			// Only ArticleItem entries of the builder's item map produce article rows; other item
			// kinds are skipped here and handled by their own writers.
			if (item instanceof CatalogBuilder.ArticleItem) {
				CatalogBuilder.ArticleItem art = (CatalogBuilder.ArticleItem) item;
				fields.put(tbl.cat_item_id_COL, art.getId());
				fields.put(tbl.manu_id_COL, art.getManufacturerId());
				fields.put(tbl.series_id_COL, art.getSeriesId());
				fields.put(tbl.art_pkg_id_COL, art.getArticlePackageId());
				// The variant code type is stored as its ordinal, which unpackArticleData resolves
				// with VarCodeType.fromOrdinal.
				fields.put(tbl.var_code_type_COL, (short) art.getVariantCodeType().ordinal());
				fields.put(tbl.article_nr_COL, art.getArticleNumber());
				fields.put(tbl.var_code_COL, art.getVariantCode());
				tr.insert(tbl.TBL, fields);
			}
		}
	}

	private void writeMethodCallTable(CatalogSchema schema, ITransaction tr, CatalogBuilder catBuilder)
			throws DataStoreException {
		CatalogSchema.MethodCallTable tbl = schema.method_call;
		Objects.requireNonNull(tbl);
		FieldSet fields = new FieldSet(4);
		for (CatalogBuilder.Item item : catBuilder.getData().items.values()) {
			// Only MethodCallItem entries produce rows; the type is stored as the ordinal that
			// unpackMethodCallData resolves.
			if (item instanceof CatalogBuilder.MethodCallItem) {
				CatalogBuilder.MethodCallItem mc = (CatalogBuilder.MethodCallItem) item;
				fields.put(tbl.cat_item_id_COL, mc.getId());
				fields.put(tbl.mc_type_COL, (short) mc.getMethodCallType().ordinal());
				fields.put(tbl.context_COL, mc.getContext());
				fields.put(tbl.call_COL, mc.getMethodCall());
				tr.insert(tbl.TBL, fields);
			}
		}
	}

	private void writeMetaPlanningTable(CatalogSchema schema, ITransaction tr, CatalogBuilder catBuilder)
			throws DataStoreException {
		CatalogSchema.MetaPlanningTable tbl = schema.meta_planning;
		Objects.requireNonNull(tbl);
		FieldSet fields = new FieldSet(4);
		for (CatalogBuilder.Item item : catBuilder.getData().items.values()) {
			// Only MetaPlanningItem entries produce rows in this table.
			if (item instanceof CatalogBuilder.MetaPlanningItem) {
				CatalogBuilder.MetaPlanningItem mp = (CatalogBuilder.MetaPlanningItem) item;
				fields.put(tbl.cat_item_id_COL, mp.getId());
				fields.put(tbl.workflow_COL, mp.getWorkflow());
				fields.put(tbl.mp_class_COL, mp.getMetaPlanningClass());
				fields.put(tbl.argument_COL, mp.getMetaPlanningArgument());
				tr.insert(tbl.TBL, fields);
			}
		}
	}

	private void writeTagTable(CatalogSchema schema, ITransaction tr, CatalogBuilder catBuilder)
			throws DataStoreException {
		CatalogSchema.TagTable tbl = schema.tag;
		Objects.requireNonNull(tbl);
		FieldSet fields = new FieldSet(2);
		for (CatalogBuilder.Item item : catBuilder.getData().items.values()) {
			// One tag row per pair of item and descriptor ID; items without descriptor IDs add no
			// rows.
			for (String descriptorId : item.getDescriptorIds()) {
				fields.put(tbl.cat_item_id_COL, item.getId());
				fields.put(tbl.descriptor_id_COL, descriptorId);
				tr.insert(tbl.TBL, fields);
			}
		}
	}

	private void writeDescriptorTable(CatalogSchema schema, ITransaction tr, CatalogBuilder catBuilder)
			throws DataStoreException {
		CatalogSchema.DescriptorTable tbl = schema.descriptor;
		Objects.requireNonNull(tbl);
		FieldSet fields = new FieldSet(2);
		// The type ordinal is stored as a short, which fetchDescriptorIds(DescriptorType) and
		// fetchDescriptor rely on when they look rows up or decode them.
		for (CatalogBuilder.Descriptor desc : catBuilder.getData().descriptors.values()) {
			fields.put(tbl.id_COL, desc.getId());
			fields.put(tbl.type_COL, (short) desc.getType().ordinal());
			tr.insert(tbl.TBL, fields);
		}
	}

	private void writeSynonymTable(CatalogSchema schema, ITransaction tr, CatalogBuilder catBuilder, LanguageMap<Short> languageMap)
			throws DataStoreException, InvalidCatalogDataException {
		CatalogSchema.SynonymTable tbl = schema.synonym;
		Objects.requireNonNull(tbl);
		FieldSet fields = new FieldSet(4);
		for (CatalogBuilder.Descriptor desc : catBuilder.getData().descriptors.values()) {
			// One row per synonym, keyed by its descriptor ID; the language goes through the
			// shared languageMap.
			for (CatalogBuilder.Synonym syn : desc.getSynonyms()) {
				fields.put(tbl.descriptor_id_COL, desc.getId());
				fields.put(tbl.language_COL, map(languageMap, syn.getLanguage()));
				fields.put(tbl.synonym_COL, syn.getValue());
				fields.put(tbl.is_standard_COL, syn.isStandard());
				tr.insert(tbl.TBL, fields);
			}
		}
	}

	private void writeCategoryTable(CatalogSchema schema, ITransaction tr, CatalogBuilder catBuilder)
			throws DataStoreException {
		// sort all base categories beforehand such that root categories appear first, i.e. column 'base_cat_id' is sorted
		// (i.e. '' < 'A')
		ArrayList<String[]> baseCategories = new ArrayList<>();
		for (CatalogBuilder.Descriptor desc : catBuilder.getData().descriptors.values()) {
			// Only Category descriptors enter the category table.
			if (desc.getType() == DescriptorType.Category) {
				String id = desc.getId();
				if (desc.getBaseCategories().isEmpty()) {
					// A category without base categories is recorded once with the empty string as
					// base, so it still gets a row and fetchSubCategoryIds can find it as a root.
					baseCategories.add(new String[] { id, "" });
				} else {
					for (String bk : desc.getBaseCategories()) {
						baseCategories.add(new String[] { id, bk });
					}
				}
			}
		}
		// Collections.sort is stable, so categories sharing a base keep the order in which the
		// descriptor map yielded them.
		Collections.sort(baseCategories, ((keys1, keys2) -> keys1[1].compareTo(keys2[1]))); // sort by base category
		
		CatalogSchema.CategoryTable tbl = schema.category;
		Objects.requireNonNull(tbl);
		FieldSet fields = new FieldSet(2);
		for (String[] keys : baseCategories) {
			fields.put(tbl.descriptor_id_COL, keys[0]);
			fields.put(tbl.base_cat_id_COL, keys[1]);
			tr.insert(tbl.TBL, fields);
		}
	}

	/**
	 * Writes each entry as the key's toString and its short ID; readMappingTable later parses that
	 * text with a value factory, so toString must produce text the factory accepts.
	 */
	private void writeMappingTable(ITransaction tr, CatalogSchema.MappingTable schema, Map<?, Short> map) throws DataStoreException {
		Objects.requireNonNull(schema);
		FieldSet fields = new FieldSet(2);
		for (Map.Entry<?, Short> e : map.entrySet()) {
			fields.put(schema.key_COL, e.getKey().toString());
			fields.put(schema.value_COL, e.getValue());
			tr.insert(schema.TBL, fields);
		}
	}

	/**
	 * Here the list position is the ID. Null entries write no row but still use up their index, so
	 * [A, null, B] stores A as 0 and B as 2, keeping IDs equal to list positions.
	 */
	private void writeMappingTable(ITransaction tr, CatalogSchema.MappingTable schema, List<?> map) throws DataStoreException {
		Objects.requireNonNull(schema);
		FieldSet fields = new FieldSet(2);
		short index = 0;
		for (Object entry : map) {
			if (entry != null) {
				fields.put(schema.key_COL, entry.toString());
				fields.put(schema.value_COL, index);
				tr.insert(schema.TBL, fields);
			}
			++index;
		}
	}

	// =================================================================================================================
	// error handling methods taking care of prepending the catalog name

	private CatalogDataAccessException newDataAccessException(DataStoreException cause, String format, Object... args) {
		// The catalog database name becomes the first format argument, which lines up with the
		// leading "%s: " added in front of format.
		return new CatalogDataAccessException(cause, "%s: " + format, prependCatalogDatabaseName(args));
	}

	private InvalidCatalogDataException newInvalidDataException(String format, Object... args) {
		// Uses the same prefixing as newDataAccessException, without a cause.
		return new InvalidCatalogDataException("%s: " + format, prependCatalogDatabaseName(args));
	}

	/**
	 * Returns a new array with the database name in front of the given arguments; the given array
	 * itself is not modified.
	 */
	private Object[] prependCatalogDatabaseName(Object[] args) {
		String dbName = getCatalogDatabaseName();
		int nArgs = args.length;
		Object[] prependedArgs;
		if (nArgs == 0) {
			// With no arguments the result is just the database name, which fills the single "%s"
			// of the prefix.
			prependedArgs = new Object[] { dbName };
		} else {
			prependedArgs = Arrays.copyOf(args, nArgs + 1);
			// System.arraycopy copies overlapping ranges as if through a temporary array, shifting
			// the arguments one slot right: [5, "x"] becomes [5, 5, "x"] after copyOf and
			// arraycopy, then [name, 5, "x"].
			System.arraycopy(prependedArgs, 0, prependedArgs, 1, nArgs);
			prependedArgs[0] = dbName;
		}
		return prependedArgs;
	}

	// =================================================================================================================
	// auxiliary methods

	/**
	 * Stores the given element at the given index of the given array and returns the (possibly reallocated) array.
	 * <p>
	 * The length of the array is expected to be a power of two minus one. If the array is full (i.e. its length equals
	 * {@code index}), it is {@link Arrays#copyOf(Object[], int) reallocated} with a size of
	 * <code>(index + 1) * 2 - 1</code> elements, otherwise no reallocation is done.
	 * 
	 * @param <T>
	 *            the type of the array elements
	 * @param array
	 *            the array to insert the element in
	 * @param index
	 *            the index in the array to insert the element at
	 * @param element
	 *            the element to be added
	 * @return the array containing the given element
	 * @throws ArrayIndexOutOfBoundsException
	 *             if the index was negative or was larger than the resp. reallocated array
	 * @throws NullPointerException
	 *             if array is <code>null</code>
	 */
	private static <T> T[] append(T[] array, int index, T element) {
		// Checked only when assertions are enabled; callers start with length 3, which keeps
		// length + 1 a power of two.
		assert Algorithm.gIsPowerOf2(array.length + 1);

		// Growth happens only when index equals the length, i.e. the next free slot is just past
		// the end; with length 3 and index 3 the new length is 7, then 15, 31 and so on.
		if (array.length == index) {
			// grow array to the next power of 2 minus 1:
			array = Arrays.copyOf(array, index << 1 | 1); // = (index + 1) * 2 - 1
		}

		array[index] = element;
		return array;
	}

	/**
	 * Reads the catalog.schema resource next to this class as UTF-8 and rejoins its lines with
	 * '\n', so the text handed to the store uses '\n' whatever line endings the resource has and
	 * ends with a newline; it runs once, from the static initializer of SCHEMA.
	 */
	private static String getSchema() {
		try (InputStream stream = ODSCatalogDatabase.class.getResourceAsStream("catalog.schema");
				InputStreamReader streamReader = new InputStreamReader(stream, StandardCharsets.UTF_8);
				BufferedReader reader = new BufferedReader(streamReader)) {
			StringBuilder str = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				str.append(line).append('\n');
			}
			return str.toString();
		} catch (IOException err) {
			throw new AssertionError(err); // should never happen unless there is a bug or the class path is corrupted
		}
	}

	// =================================================================================================================
	// subclasses

	/**
	 * ODSCatalogItemIterator implements {@link CatalogItemIterator} for iterating over all catalog items contained in
	 * the database.
	 */
	private final class ODSCatalogItemIterator extends CatalogItemIterator {

		/** The database table to lookup matches in. */
		private final CatalogSchema.CatalogItemsTable m_tbl;

		/** The transaction for the lookup. */
		private final ITransaction m_tr;

		/** The result set for next items. */
		private final IResultSet m_results;

		/** Iterator flag, <code>true</code> if the iterator has been closed. */
		private boolean m_closed;

		/**
		 * Creates a new {@link ODSCatalogItemIterator}.
		 * 
		 * @throws TransientDataStoreException
		 *             if a transient error occurs
		 * @throws DataStoreAccessException
		 *             if a persistent error occurs
		 */
		ODSCatalogItemIterator() throws TransientDataStoreException, DataStoreAccessException {
			// The transaction and lookup are opened here and held until close; each nextItem
			// unpacks the next row of m_results.
			m_tbl = m_schema.catalog_items;
			m_tr = m_odsDb.beginTransaction();
			m_results = m_tr.lookupAll(m_tbl.TBL);
		}

		/**
		 * m_closed makes repeated close calls do nothing. The try-with-resources closes the result
		 * set first and then the transaction, and a store error from either is rethrown as
		 * CatalogDataAccessException.
		 */
		@Override public void close() throws CatalogDataAccessException {
			if (!m_closed) {
				m_closed = true;
				try (ITransaction tr = m_tr) {
					// close the result set
					IResultSet results = m_results;
					if (results != null) {
						results.close();
					}
				} catch (DataStoreException err) {
					throw newDataAccessException(err, "failed to close catalog item iterator");
				}
			}
		}

		/**
		 * Each call advances the shared result set by one row; null marks the end, and the
		 * iterator still has to be closed afterwards to release its transaction.
		 */
		@Override AbstractCatalogItem nextItem() throws CatalogDatabaseException {
			try {
				// check if another result can be fetched
				if (!m_results.next()) {
					// no more matching results found
					return null;
				}

				return unpackCatalogItem(m_results);

			} catch (DataStoreException err) {
				throw newDataAccessException(err, "failed to fetch next catalog item");
			}
		}
	}
}
