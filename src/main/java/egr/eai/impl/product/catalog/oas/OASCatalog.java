/*
 * Serves one catalog out of a CatalogDatabase back end, which newInstance picks from an
 * application property; each query is handed to that database. Catalog paths are resolved from an
 * optional view name down through structure nodes by parent ID and name. Node keys map either to
 * structure nodes or to catalog items wrapped in HiddenNode. Article and resource searches filter
 * database rows and turn each matching item into nodes through getCatalogNodes. The views are read
 * once in the constructor; the class also keeps an LRU cache of folder nodes, concurrent maps of
 * resolved package directories (misses stored as EMPTY_PATH) and a search index built on first
 * use.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.dsr.IPackage;
import egr.eai.dsr.IPackageProfile;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.datastore.IDataStore;
import egr.eai.impl.product.catalog.ArticleLookupResultComparator;
import egr.eai.impl.product.catalog.Catalog;
import egr.eai.impl.product.catalog.CatalogImplementation;
import egr.eai.product.catalog.ArticleLookupResult;
import egr.eai.product.catalog.CatalogDataAccessException;
import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.CatalogItem;
import egr.eai.product.catalog.CatalogItemType;
import egr.eai.product.catalog.CatalogNodeNotFoundException;
import egr.eai.product.catalog.CatalogNodeNotVisibleException;
import egr.eai.product.catalog.DescriptorType;
import egr.eai.product.catalog.DisplayMode;
import egr.eai.product.catalog.ICatalogItemInfo;
import egr.eai.product.catalog.ICatalogNodeKey;
import egr.eai.product.catalog.ICatalogResource;
import egr.eai.product.catalog.ICatalogText;
import egr.eai.product.catalog.IDescriptor;
import egr.eai.product.catalog.InvalidCatalogDataException;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.catalog.ScoredCatalogNode;
import egr.eai.product.catalog.SearchArticleParameterSet;
import egr.eai.product.catalog.SearchFlag;
import egr.eai.product.catalog.SearchParameterSet;
import egr.eai.product.catalog.SearchResourceParameterSet;
import egr.eai.product.catalog.TopCatalogNodes;
import egr.eai.product.catalog.VariantCodes;
import egr.eai.product.ofml.IOFMLDataCache;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.PackageId;
import egr.eai.util.Translator;
import egr.epr.LanguageTag;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LRUCache;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.SortedArrayMap;
import egr.generic.Strings;
import egr.generic.Util;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;

public final class OASCatalog extends CatalogImplementation {

	/**
	 * Key for m_folderCache: a child name under a given parent structure ID, with parent ID 0
	 * meaning the top level. m_name must not be null, because equals and hashCode dereference it.
	 */
	private static final class FolderCacheKey {

		FolderCacheKey(int parentId, String name) {
			m_parentId = parentId;
			m_name = name;
		}

		@Override
		public boolean equals(final Object other) {
			if (other instanceof FolderCacheKey) {
				FolderCacheKey o = (FolderCacheKey)other;
				return
					m_parentId == o.m_parentId &&
					m_name.equals(o.m_name);
			}
			else
				return false;
		}

		@Override
		public int hashCode() {
			// Combines both fields with the usual 31-style scheme but uses 47; equal keys such as
			// (0, "Chairs") and (0, "Chairs") give equal hashes, as the equals contract requires.
			int result = 5;
			result = 47 * result + m_parentId;
			result = 47 * result + m_name.hashCode();
			return result;
		}

		private final int m_parentId;
		private final String m_name;
	} // class OASCatalog.FolderCacheKey


	public static OASCatalog newInstance(IApplication app,
		Catalog catalog) throws CatalogDatabaseException {

		// The back end defaults to "ods" when the property is unset; "ebase" selects
		// EBaseCatalogDatabase, and any other value fails with InvalidCatalogDataException before
		// a catalog is built.
		String cacheDbProperty = "egr.eai.product.catalog.oas.cachedb";

		String cacheDbName =
			Funcs.getProperty(app, cacheDbProperty, "ods");

		final CatalogDatabase db;

		switch (cacheDbName) {
			case "ebase":
				db = new EBaseCatalogDatabase(app, catalog);
				break;

			case "ods":
				// Only the ODS back end needs the data store; getDataStore turns a missing OFML
				// data cache service into CatalogDataAccessException.
				IDataStore store = getDataStore(app);
				db = new ODSCatalogDatabase(app, catalog, store);
				break;

			default:
				throw new InvalidCatalogDataException(
					"application property '%s' has invalid value '%s'",
					cacheDbProperty, cacheDbName);

		} // switch

		return new OASCatalog(db);

	} // newInstance()


	@Override
	protected void close() {
		m_db.close();
	} // close()

	@Override
	protected CatalogItem getItem(List<LanguageTag> preferences,
		DisplayMode displayMode, Flags<CatalogItemType> itemTypes,
		List<String> catalogPath, int iconPixSize)
		throws ArgumentException, CatalogDatabaseException,
		CatalogNodeNotFoundException, CatalogNodeNotVisibleException {

		// getNode may return null for an empty path, so makeCatalogItem gets a null node in that
		// case.
		AbstractCatalogNode node =
			getNode(displayMode, itemTypes, catalogPath);

		return makeCatalogItem(node, preferences, iconPixSize);

	} // getItem()

	@Override
	protected List<CatalogItem> listItems(List<LanguageTag> preferences,
		DisplayMode displayMode, Flags<CatalogItemType> itemTypes,
		List<String> nodePath, int iconPixSize)
		throws ArgumentException, CatalogDatabaseException,
		CatalogNodeNotFoundException, CatalogNodeNotVisibleException {

		List<AbstractCatalogNode> nodes =
			listNodes(displayMode, itemTypes, nodePath);

		List<CatalogItem> items = new ArrayList<>(nodes.size());

		for (AbstractCatalogNode node : nodes)
			items.add(makeCatalogItem(node, preferences, iconPixSize));

		return items;

	} // listItems()

	@Override
	protected AbstractCatalogNode getNode(DisplayMode displayMode,
		Flags<CatalogItemType> itemTypes, List<String> catalogPath)
		throws ArgumentException, CatalogDatabaseException,
		CatalogNodeNotFoundException, CatalogNodeNotVisibleException {

		// Stays null when catalogPath is empty, so an empty path yields null rather than an
		// exception.
		StructureNode result = null;

		Iterator<String> iterator = catalogPath.iterator();

		if (iterator.hasNext()) {

			final ViewNode view;

			// Without the CatalogView flag the path holds no view name: all its elements are
			// structure names, checked against the default view, which is null when the catalog
			// has no views.
			if (!itemTypes.isSet(CatalogItemType.CatalogView)) {
				view = getDefaultView();
			}
			else {
				// Check name of view to open.
				String viewName = iterator.next();
				view = m_views.get(viewName);
				if (view == null)
					throw new CatalogNodeNotFoundException(
						"view '%s' not found in %s", viewName,
						getCatalogDatabaseName());
				else if (!view.isVisible(displayMode, itemTypes))
					throw new CatalogNodeNotVisibleException(
						"view '%s' not visible", view.getName());
				else if (!iterator.hasNext()) {
					// The path names only the view, so return the view node.
					return view;
				}
			}

			// Walks one level per path element; each lookup uses the previous node's ID as parent,
			// starting at 0. Example with CatalogView set: ["DEFAULT", "Chairs", "Office"] opens
			// view DEFAULT, fetches (0, "Chairs"), checks that its ID is a root of DEFAULT, then
			// fetches (thatId, "Office").
			do { // for all structural elements
				String name = iterator.next();

				int parentId = result != null ? result.getId() : 0;

				result = fetchStructureNode(parentId, name);

				// Only the first structure level is checked against the view, since deeper nodes
				// are reached through their parent.
				if (parentId == 0 && view != null) {
					Set<Integer> rootNodeIds = view.getRootNodeIds();
					if (!rootNodeIds.contains(Integer.valueOf(result.getId())))
						throw new CatalogNodeNotFoundException(
							"node '%s' not a root node of view '%s'",
							result.getName(), view.getName());
				}

				// Visibility is checked at each level, so one hidden ancestor makes the whole path
				// fail.
				if (!result.isVisible(displayMode, itemTypes))
					throw new CatalogNodeNotVisibleException(
						"node '%s' not visible", result.getName());

			} while (iterator.hasNext());

		} // if

		return result;

	} // getNode()

	@Override
	protected List<AbstractCatalogNode> listNodes(DisplayMode displayMode,
		Flags<CatalogItemType> itemTypes, List<String> catalogPath)
		throws ArgumentException, CatalogDatabaseException,
		CatalogNodeNotFoundException, CatalogNodeNotVisibleException {

		final Collection<? extends AbstractCatalogNode> nodes;

		// Three sources of children: those of the node the path names; all views when the caller
		// asked for views at the top; otherwise the roots of the default view, or all parentless
		// nodes when there are no views.
		if (!catalogPath.isEmpty()) {
			// The specified catalog path leads to a structure node.
			AbstractCatalogNode node =
				getNode(displayMode, itemTypes, catalogPath);
			nodes = node.getChildNodes();
		}
		else if (itemTypes.isSet(CatalogItemType.CatalogView)) {
			nodes = m_views.values();
		}
		else {
			nodes = getRootNodesOfDefaultView();
		}

		// The result keeps the source order and drops only nodes that are not visible for the
		// given mode and item types.
		List<AbstractCatalogNode> visibleNodes = new ArrayList<>(nodes.size());
		for (AbstractCatalogNode node : nodes)
			if (node.isVisible(displayMode, itemTypes))
				visibleNodes.add(node);

		return visibleNodes;

	} // listNodes()

	@Override
	protected AbstractCatalogNode getNodeFromNodeKey(String nodeKey)
		throws ArgumentException, CatalogDatabaseException,
		CatalogNodeNotFoundException {

		NodeKey key;
		try {
			// Text keys are parsed into NodeKey; a syntax error becomes ArgumentException for the
			// parameter "nodeKey", with the ParseException as cause.
			key = NodeKey.parseString(nodeKey);
		}
		catch (ParseException e) {
			throw new ArgumentException("nodeKey", e,
				"'%s' is not a valid node key", nodeKey);
		}

		return getNodeFromNodeKey(key);

	} // getNodeFromNodeKey()

	@Override
	protected AbstractCatalogNode getNodeFromNodeKey(
		ICatalogNodeKey nodeKey) throws CatalogNodeNotFoundException,
		CatalogDatabaseException {

		if (nodeKey instanceof NodeKey) {
			NodeKey key = (NodeKey)nodeKey;
			NodeKeyType type = key.getType();
			String keyStr = key.toString();
			AbstractCatalogNode node;

			// Structure keys map to tree nodes, catalog item keys to a HiddenNode wrapping the
			// item, and XCF keys try the tree first and fall back to a catalog item.
			switch (type) {

				case OASStructureItem:
					node = tryFetchStructureNode(keyStr);
					break;

				case OASCatalogItem:
					AbstractCatalogItem item = tryFetchCatalogItem(keyStr);
					node = item != null ? new HiddenNode(this, item) : null;
					break;

				case XCFItem:
					node = tryFetchStructureNode(keyStr);
					if (node == null) {
						item = tryFetchCatalogItem(keyStr);
						if (item != null)
							node = new HiddenNode(this, item);
					}
					break;

				default:
					throw new AssertionError(type);

			} // switch

			// Each branch leaves node null when nothing matched, so all three key types report a
			// miss the same way.
			if (node == null)
				throw new CatalogNodeNotFoundException(
					"node %s not found in %s", key, getCatalogDatabaseName());

			return node;

		}
		else if (nodeKey == null)
			throw new NullArgumentException("nodeKey");
		else
			throw new IllegalArgumentException("nodeKey: not an OAS node key");

	} // getNodeFromNodeKey()

	@Override
	protected List<String> getPathFromNodeKey(String nodeKey)
		throws ArgumentException, CatalogDatabaseException,
		CatalogNodeNotFoundException {

		AbstractCatalogNode node =
			getNodeFromNodeKey(nodeKey);

		// HiddenNode results have no place in the structure tree, so only a StructureNode can be
		// turned into a path.
		if (node instanceof StructureNode)
			return getPathFromNode((StructureNode)node);
		else
			throw new CatalogNodeNotFoundException(
				"node '%s' not in catalog tree", nodeKey);

	} // getPathFromNodeKey()

	@Override
	protected List<String> getPathFromNodeKey(ICatalogNodeKey nodeKey)
		throws CatalogDatabaseException, CatalogNodeNotFoundException {

		AbstractCatalogNode node = getNodeFromNodeKey(nodeKey);

		if (node instanceof StructureNode)
			return getPathFromNode((StructureNode)node);
		else
			throw new CatalogNodeNotFoundException(
				"node '%s' not in catalog tree", nodeKey);

	} // getPathFromNodeKey()

	@Override
	protected ICatalogItemInfo getCatalogItemInfo(List<String> catalogPath)
		throws CatalogNodeNotFoundException {

		throw new UnsupportedOperationException();

	} // getCatalogItemInfo()

	@Override
	protected List<ArticleLookupResult> lookupArticle(
		String manufacturerId, String seriesId, String baseArticleNumber,
		VariantCodes variantCodes, Flags<SearchFlag> flags)
		throws CatalogDatabaseException {

		HashSet<PackageId> packageIds = null;
		ArrayList<ArticleLookupResult> results = new ArrayList<>();

		// Each article row whose base article number matches is checked against the manufacturer
		// and series filters. An empty filter, or an empty value in the row, lets the row pass the
		// manufacturer test.
		for (ArticleItem.ArticleData data : fetchArticleData(baseArticleNumber)) {

			if (!manufacturerId.isEmpty() &&
				!data.manuId.isEmpty() &&
				!data.manuId.equals(manufacturerId))
				continue;

			if (!seriesId.isEmpty()) {
				if (!data.seriesId.isEmpty()) {
					if (!data.seriesId.equals(seriesId))
						continue;
				}
				else {
					// Rows without a series ID are matched through their article package instead.
					// The set of packages for this manufacturer and series is built at most once
					// per call, and only when such a row turns up.
					if (packageIds == null)
						packageIds =
							collectArticlePackageIds(
								manufacturerId, seriesId);

					if (!packageIds.contains(data.artPkgId))
						continue;
				}
			}

			AbstractCatalogItem item = fetchCatalogItem(data.catItemId);

			if (item instanceof ArticleItem) {

				ArticleItem articleItem = (ArticleItem)item;
				// The fetched row is attached to the item before its nodes are resolved, so the
				// node keys and later reads see this row's data.
				articleItem.setData(data);

				// An empty view set turns off view filtering here; the flags decide whether tree
				// nodes, a hidden node or both are returned.
				List<? extends AbstractCatalogNode> nodes = getCatalogNodes(
					item, flags, Collections.emptySet());

				if (!nodes.isEmpty()) {

					// Every node of one item gets the same score, derived from how well the row's
					// variant code fits the requested one.
					int score = variantCodes.compare(data.varCodeType,
						data.varCode);

					for (AbstractCatalogNode node : nodes)
						results.add(new ArticleLookupResult(getCatalog(),
							node.getNodeKey(), score));
				}
			}
			else {
				throw new InvalidCatalogDataException("%s: catalog item type " +
					"mismatch (item with ID %d is expected to be an article " +
					"item)", getCatalogDatabaseName(),
					Integer.valueOf(data.catItemId));
			}

		} // for data

		// Results are ordered by ArticleLookupResultComparator after all rows have been collected.
		Collections.sort(results, new ArticleLookupResultComparator(true));
		return results;

	} // lookupArticle()

	@Override
	protected TopCatalogNodes searchArticle(SearchArticleParameterSet searchParams,
		int index, int count) throws CatalogDatabaseException {

		String manufacturerId = searchParams.getManufacturerId();
		String seriesId = searchParams.getSeriesId();
		String baseArticleNumber = searchParams.getBaseArticleNumber();
		Flags<SearchFlag> flags = searchParams.getFlags();
		SortedSet<String> views = searchParams.getViews();
		DisplayMode displayMode = searchParams.getDisplayMode();
		VariantCodes variantCodes = new VariantCodes(
			searchParams.getVariantCodeType(), searchParams.getVariantCode());

		HashSet<PackageId> packageIds = null;
		ArrayList<ScoredCatalogNode> nodes = new ArrayList<>();
		int totalCount = 0;

		// Only the top upper = index + count nodes by score are needed. The list may grow to one
		// and a half times that before it is pruned, and the long arithmetic keeps a large index +
		// count from overflowing. Example: index 10 and count 20 give upper 30 and maxArraySize
		// 45.
		final int lower = index;
		final int upper = index + count;
		final int maxArraySize = (int)Math.min((long)upper + ((long)upper >> 1), Integer.MAX_VALUE);

		// Score a node must beat to be stored. It starts unbounded and rises to the score at rank
		// upper after each pruning.
		float minScore = Float.NEGATIVE_INFINITY;

		for (ArticleItem.ArticleData data : fetchArticleData(baseArticleNumber)) {

			if (!manufacturerId.isEmpty() &&
				!data.manuId.isEmpty() &&
				!data.manuId.equals(manufacturerId))
				continue;

			if (!seriesId.isEmpty()) {
				if (!data.seriesId.isEmpty()) {
					if (!data.seriesId.equals(seriesId))
						continue;
				}
				else {
					if (packageIds == null)
						packageIds =
							collectArticlePackageIds(
								manufacturerId, seriesId);

					if (!packageIds.contains(data.artPkgId))
						continue;
				}
			}

			AbstractCatalogItem item =
				fetchCatalogItem(data.catItemId);

			// Items not visible in the requested display mode are skipped before any nodes are
			// resolved, and they are not counted in totalCount.
			if (!displayMode.checkVisibility(item.getVisibility()))
				continue;

			if (item instanceof ArticleItem) {

				ArticleItem articleItem = (ArticleItem)item;
				articleItem.setData(data);

				List<? extends AbstractCatalogNode> catalogNodes =
					getCatalogNodes(item, flags, views);

				if (catalogNodes.isEmpty())
					continue;

				float score = variantCodes.compare(
					data.varCodeType, data.varCode);

				// Candidates that cannot reach the top upper are only counted. A score equal to
				// minScore is also only counted, because upper entries at least as good are
				// already stored.
				if (score > minScore) {
					for (AbstractCatalogNode node : catalogNodes) {
						// When the list is full it is sorted by descending score and cut back to
						// upper entries. In the example, 45 entries shrink to 30, and minScore
						// becomes the score of entry 29.
						if (nodes.size() == maxArraySize) {
							// Sort nodes in descending score order.
							nodes.sort((node1, node2) -> -Float.compare(node1.getScore(), node2.getScore()));
							// Remove nodes with indices >= upper bound.
							nodes.subList(upper, maxArraySize).clear();
							// Update the minimum score value.
							minScore = upper > 0 ? nodes.get(upper - 1).getScore() : Float.POSITIVE_INFINITY;
						}
						nodes.add(new ScoredCatalogNode(node, score));
						// totalCount counts every matching node, including those pruned later, so
						// callers get the full hit count and not only the page size.
						++totalCount;
					}
				}
				else
					totalCount += catalogNodes.size();
			}
			else {
				throw new InvalidCatalogDataException("%s: catalog item type mismatch " +
					"(item with ID %d is expected to be an article item)",
					getCatalogDatabaseName(), Integer.valueOf(data.catItemId));
			}

		} // for data

		// Final ordering before the page is cut out: the first index entries are dropped, then
		// everything after count entries.
		nodes.sort((node1, node2) -> -Float.compare(node1.getScore(), node2.getScore()) );

		if (lower != 0)
			nodes.subList(0, Math.min(lower, nodes.size())).clear();
		if (count < nodes.size())
			nodes.subList(count, nodes.size()).clear();

		return new TopCatalogNodes(nodes, totalCount);

	} // searchArticle()

	@Override
	protected TopCatalogNodes searchResource(
		SearchResourceParameterSet searchParams, int index, int count)
		throws CatalogDatabaseException {

		// Load the filter settings from the search parameter set.
		Optional<PackageId> packageId =
			searchParams.getCatalogPackageId();

		Flags<CatalogItemType> itemTypes =
			searchParams.getItemTypes();

		LanguageTag languageTag =
			searchParams.getLanguage();

		// Resource types are compared in canonical form on both sides, so different spellings of
		// one type match; no type means any type.
		ResourceType resourceType =
			searchParams.getResourceType().map(ResourceType::canonicalize).orElse(null);

		String resourceValue =
			searchParams.getResourceValue();

		Flags<SearchFlag> flags = searchParams.getFlags();
		SortedSet<String> views = searchParams.getViews();
		DisplayMode displayMode = searchParams.getDisplayMode();

		// Collect and filter the database entries for nodes whose items
		// are related to the requested resource type and value.
		ArrayList<ScoredCatalogNode> results = new ArrayList<>();
		int totalCount = 0;
		// A resource can turn up in several rows, for example in related languages; each resource
		// ID is expanded into its items only once.
		HashSet<Integer> resourceIds = new HashSet<>();

		for (ResourceItem resource : fetchResources(resourceValue)) {

			if (!resource.getLanguage().isRelated(languageTag))
				continue;

			if (resourceType != null &&
				!resource.getType().canonicalize().equals(resourceType))
				continue;

			int resourceId = resource.getResourceId();

			if (!resourceIds.add(resourceId))
				continue;

			for (AbstractCatalogItem item :
				fetchCatalogItemsForResource(resourceId)) {

				// Filters run in order: catalog package, item type (an empty set allows all types)
				// and display-mode visibility.
				if (packageId.isPresent() &&
					!item.getCatalogPackageId().equals(packageId.get()))
					continue;

				if (!itemTypes.isEmpty() &&
					!itemTypes.test(item.getItemType()))
					continue;

				if (!displayMode.checkVisibility(item.getVisibility()))
					continue;

				for (AbstractCatalogNode node :
					getCatalogNodes(item, flags, views)) {

					// Results stay in database order with score 0. Only nodes at positions index
					// through index + count - 1 of the running count are kept, while totalCount
					// keeps counting past the page.
					if (totalCount >= index &&
						results.size() < count) {

						results.add(new ScoredCatalogNode(node, 0.0f));

					}

					++totalCount;

				}

			} // for items

		} // for resources

		return new TopCatalogNodes(results, totalCount);

	} // searchResource()

	@Override
	protected TopCatalogNodes search(SearchParameterSet searchParams,
		int index, int count) throws ArgumentException,
		CatalogDatabaseException {

		return openSearchIndex().simpleSearch(searchParams, index, count);

	} // search()

	@Override
	protected SearchIndex getSearchIndex() throws CatalogDatabaseException {

		return openSearchIndex();

	} // getSearchIndex()

	@Override
	protected List<String> getDescriptorIds(DescriptorType descrType)
		throws ArgumentException, CatalogDatabaseException {

		// Undefined is rejected as a filter, and categories are listed from the category store
		// rather than the general descriptor table.
		switch (descrType) {

			case Undefined:
				throw new ArgumentException("descrType",
					"'Undefined' is not allowed here");

			case Category:
				return fetchSubCategoryIds("");

			default:
				return fetchDescriptorIds(descrType);

		} // switch

	} // getDescriptorIds()

	@Override
	protected List<? extends IDescriptor> getDescriptors(
		List<LanguageTag> preferredLanguages, List<String> descriptorIds)
		throws ArgumentException, CatalogDatabaseException {

		// Fetch all descriptors.
		List<Descriptor> descriptors =
			new ArrayList<>(descriptorIds.size());
		// IDs are resolved in the given order; a null, empty or unknown ID aborts the whole call
		// with ArgumentException instead of being skipped.
		for (String descrId : descriptorIds)
			if (!Strings.gIsNullOrEmpty(descrId)) {
				Descriptor descriptor =
					fetchDescriptor(descrId);
				if (descriptor != null)
					descriptors.add(descriptor);
				else
					throw new ArgumentException("descrIds",
						"unknown descriptor ID");
			}
			else
				throw new ArgumentException("descrIds",
					"descriptor ID must not be neither null nor empty");

		return descriptors;

	} // getDescriptors()

	String getCatalogDatabaseName() {

		return m_db.getCatalogDatabaseName();

	} // getCatalogDatabaseName()

	Set<LanguageTag> getLanguages() {

		return m_db.getLanguages();

	} // getLanguages()

	Path getImageDirectory(PackageId packageId) {

		return getIconDirectory(packageId, -1);

	} // getImageDirectory()

	Path getIconDirectory(PackageId packageId, int iconPixSize) {

		// Negative sizes are folded into 0, which selects the plain image directory;
		// getImageDirectory uses -1 for this.
		if (iconPixSize < 0)
			iconPixSize = 0;

		Pair<PackageId, Integer> key =
			new Pair<PackageId, Integer>(packageId, iconPixSize);

		// Misses are cached as EMPTY_PATH because ConcurrentHashMap cannot store null values.
		// Lookup and put are separate steps, so concurrent callers may both resolve the same key,
		// and the last put wins.
		Path path = m_imgDirs.get(key);

		if (path == null) {

			if (packageId == null)
				path = null;
			else {
				try {
					IPackage pkg = getCatalogProfile()
						.getPackageManager().getPackage(packageId);

					// A size of 32, for example, selects the folder "image.0032" under the
					// package's product data path; Locale.ROOT keeps the digits ASCII whatever the
					// default locale is.
					String name = iconPixSize == 0 ? "image" :
						String.format(Locale.ROOT, "image.%04d", iconPixSize);

					Path imgDir = pkg.getProductDataPath().resolve(name);
					// The directory is stored only if it exists, as an absolute path; otherwise
					// path stays null and EMPTY_PATH is cached.
					if (Files.isDirectory(imgDir))
						path = imgDir.toAbsolutePath();
				}
				catch (PackageNotFoundException e) {
					log().info("failed to get icon directory for " +
						"package %s: %s", packageId, e.getMessage());
				}
			}

			if (path == null)
				path = EMPTY_PATH;

			m_imgDirs.put(key, path);

		} // if

		// Identity comparison is enough because the cache holds the EMPTY_PATH instance itself.
		return path != EMPTY_PATH ? path : null;

	} // getIconDirectory()

	Path lookupResource(PackageId packageId, List<LanguageTag> tags,
		ResourceType resourceType, String fileName) {

		// Without a package there is no product data directory to search.
		if (packageId == null)
			return null;

		Path resourcePath;
		ResourceType type = resourceType.canonicalize();

		try {
			final ConcurrentHashMap<Pair<PackageId, LanguageTag>, Path> map;
			final String name;

			// HTML is searched per language, in a folder named by each tag's language subtag. MIME
			// and XCF_PEC resources ignore languages and are read from "etc". Other types give
			// null.
			if (type == ResourceType.OAS_HTML) {
				map = m_htmlDirs;
				name = "html";
			}
			else if (type == ResourceType.OAS_MIME ||
				type == ResourceType.XCF_PEC) {
				tags = Immutable.emptyList();
				map = m_etcDirs;
				name = "etc";
			}
			else {
				return null;
			}

			// Example for HTML tags [de, en] and "a.htm": html/de/a.htm is tried, then
			// html/en/a.htm, each returned only if it exists.
			for (LanguageTag tag : tags) {

				Path dir = getResourceDirectory(map, name, packageId, tag);

				if (dir != null) {

					resourcePath = dir.resolve(fileName);

					if (Files.exists(resourcePath))
						return resourcePath;

				}

			} // for tags

			// The language-neutral directory is the last resort, and its path is returned without
			// checking that the file exists.
			Path dir =
				getResourceDirectory(map, name, packageId, LanguageTag.UNDETERMINED);

			if (dir != null)
				return dir.resolve(fileName);

		} // try
		catch (InvalidPathException e) {
			// A file name that cannot form a path on this file system is logged and treated as not
			// found.
			log().info("invalid resource file name '%s' in package %s",
				fileName, packageId);
		}

		return null;

	} // lookupResource()

	Set<String> getViewNames() {

		// Read-only view of the names of the views read at construction.
		return Collections.unmodifiableSet(m_views.keySet());

	} // getViewNames()

	String getDefaultViewName() {

		ViewNode node = getDefaultView();

		// An empty string stands for "no view" when the catalog has none.
		return node != null ? node.getName() : "";

	} // getDefaultViewName()

	List<Integer> fetchRootNodeIds(String viewName)
		throws CatalogDatabaseException {

		return m_db.fetchRootNodeIds(viewName);

	} // fetchRootNodeIds()

	StructureNode fetchStructureNode(int id)
		throws CatalogDatabaseException {

		return m_db.fetchStructureNode(id);

	} // fetchStructureNode()

	StructureNode tryFetchStructureNode(String nodeKey)
		throws CatalogDatabaseException {

		return m_db.tryFetchStructureNode(nodeKey);

	} // tryFetchStructureNode()

	StructureNode fetchStructureNode(int parentId, String name)
		throws CatalogDatabaseException, CatalogNodeNotFoundException {

		FolderCacheKey key = new FolderCacheKey(parentId, name);

		// Only FolderNode results are cached. Other structure nodes are fetched again on each
		// call, and the node returned by insert replaces the fetched one.
		StructureNode node = m_folderCache.get(key);
		if (node == null) {
			node = m_db.fetchStructureNode(parentId, name);
			if (node instanceof FolderNode)
				node = m_folderCache.insert(key, (FolderNode)node);
		}

		return node;

	} // fetchStructureNode()

	List<StructureNode> fetchStructureNodes(int id)
		throws CatalogDatabaseException {

		return m_db.fetchStructureNodes(id);

	} // fetchStructureNodes()

	List<StructureNode> fetchStructureNodes(AbstractCatalogItem item)
		throws CatalogDatabaseException {

		return m_db.fetchStructureNodes(item);

	} // fetchStructureNodes()

	AbstractCatalogItem fetchCatalogItem(int id)
		throws CatalogDatabaseException {

		return m_db.fetchCatalogItem(id);

	} // fetchCatalogItem()

	AbstractCatalogItem tryFetchCatalogItem(String catalogItemId)
		throws CatalogDatabaseException {

		return m_db.tryFetchCatalogItem(catalogItemId);

	} // tryFetchCatalogItem()

	CatalogItemIterator newCatalogItemIterator()
		throws CatalogDatabaseException {

		return m_db.newCatalogItemIterator();

	} // newCatalogItemIterator()

	List<AbstractCatalogItem> fetchCatalogItemsForResource(int resourceId)
		throws CatalogDatabaseException {

		return m_db.fetchCatalogItemsForResource(resourceId);

	} // fetchCatalogItemsForResource()

	ArticleItem.ArticleData fetchArticleData(int catalogItemId)
		throws CatalogDatabaseException {

		return m_db.fetchArticleData(catalogItemId);

	} // fetchArticleData()

	List<ArticleItem.ArticleData> fetchArticleData(String baseArticleNumber)
		throws CatalogDatabaseException {

		return m_db.fetchArticleData(baseArticleNumber);

	} // fetchArticleData()

	MethodCallItem.MethodCallData fetchMethodCallData(int catalogItemId)
		throws CatalogDatabaseException {

		return m_db.fetchMethodCallData(catalogItemId);

	} // fetchMethodCallData()

	MetaPlanningItem.MetaPlanningData fetchMetaPlanningData(int catalogItemId)
		throws CatalogDatabaseException {

		return m_db.fetchMetaPlanningData(catalogItemId);

	} // fetchMetaPlanningData()

	SortedMap<ICatalogText.Key, TextItem> fetchText(int catalogItemId)
		throws CatalogDatabaseException {

		// Text rows are sorted by ICatalogText.COMPARATOR before insertion, so the SortedArrayMap
		// receives its entries in key order.
		ArrayList<TextItem> textItems = new ArrayList<>();
		fetchText(catalogItemId, textItems);
		Collections.sort(textItems, ICatalogText.COMPARATOR);

		SortedArrayMap<ICatalogText.Key, TextItem> map =
			new SortedArrayMap<>(textItems.size());

		for (TextItem item : textItems) {
			map.put(item.getKey(), item);
		}

		return map;

	} // fetchText()

	void fetchText(int catalogItemId, ArrayList<TextItem> textItems)
		throws CatalogDatabaseException {

		// ID 0 means no catalog item: nothing is fetched and the list stays unchanged, as do the
		// empty results of the image, resource and resource-type fetches below.
		if (catalogItemId != 0)
			m_db.fetchText(catalogItemId, textItems);

	} // fetchText()

	SortedSet<ImageItem> fetchImages(int catalogItemId)
		throws CatalogDatabaseException {

		if (catalogItemId != 0)
			return m_db.fetchImages(catalogItemId);
		else
			return Collections.emptySortedSet();

	} // fetchImages()

	SortedMap<ICatalogResource.Key, ResourceItem> fetchResources(int catalogItemId)
		throws CatalogDatabaseException {

		if (catalogItemId != 0)
			return m_db.fetchResources(catalogItemId);
		else
			return Collections.emptySortedMap();

	} // fetchResources()

	Set<ResourceType> fetchResourceTypes(int catalogItemId)
		throws CatalogDatabaseException {

		if (catalogItemId != 0)
			return m_db.fetchResourceTypes(catalogItemId);
		else
			return Collections.emptySet();

	} // fetchResourceTypes()

	List<ResourceItem> fetchResources(String resourceValue)
		throws CatalogDatabaseException {

		return m_db.fetchResources(resourceValue);

	} // fetchResources()

	List<String> fetchDescriptorIds(int catalogItemId,
		ArrayList<String> descriptorIds) throws CatalogDatabaseException {

		// These assertions are checked only when the JVM runs with assertions enabled; otherwise
		// the arguments go to the database unchecked.
		assert catalogItemId != 0;
		return m_db.fetchDescriptorIds(catalogItemId, descriptorIds);

	} // fetchDescriptorIds()

	List<String> fetchDescriptorIds(DescriptorType descrType)
		throws CatalogDatabaseException {

		return m_db.fetchDescriptorIds(descrType);

	} // fetchDescriptorIds()

	Descriptor fetchDescriptor(String descrId)
		throws CatalogDatabaseException {

		assert !descrId.isEmpty();
		return m_db.fetchDescriptor(descrId);

	} // fetchDescriptor()

	DescriptorType fetchDescriptorType(String descrId)
		throws CatalogDatabaseException {

		assert !descrId.isEmpty();
		return m_db.fetchDescriptorType(descrId);

	} // fetchDescriptorType()

	List<String> fetchBaseCategoryIds(String categoryId)
		throws CatalogDatabaseException {

		return m_db.fetchBaseCategoryIds(categoryId);

	} // fetchBaseCategoryIds()

	List<String> fetchSubCategoryIds(String categoryId)
		throws CatalogDatabaseException {

		return m_db.fetchSubCategoryIds(categoryId);

	} // fetchSubCategoryIds()

	List<Synonym> fetchSynonyms(String term, ArrayList<Synonym> result)
		throws CatalogDatabaseException {

		assert !term.isEmpty();
		return m_db.fetchSynonyms(term, result);

	} // fetchSynonyms()

	List<? extends AbstractCatalogNode> getCatalogNodes(AbstractCatalogItem item,
		Flags<SearchFlag> flags, Set<String> views)
		throws CatalogDatabaseException {

		// Flag combinations: neither flag gives tree nodes, or a hidden node when there are none.
		// ViewItems alone gives tree nodes only. CatalogItems alone gives a hidden node only. Both
		// give tree nodes followed by a hidden node.
		final boolean viewItems = flags.test(SearchFlag.ViewItems);
		final boolean catalogItems = flags.test(SearchFlag.CatalogItems);

		List<StructureNode> nodes =
			(viewItems || !catalogItems) ? fetchStructureNodes(item) : Immutable.emptyList();

		if (!nodes.isEmpty() && !views.isEmpty()) {

			// Copied before removing entries, so the list returned by fetchStructureNodes is left
			// unchanged.
			nodes = new ArrayList<>(nodes);

			for (Iterator<StructureNode> it = nodes.iterator(); it.hasNext(); ) {

				StructureNode node = it.next();

				// Climbs parent links until a node with parent ID 0 is reached; that top-level
				// node decides which views contain the original node.
				for (int parentId = node.getParentId(); parentId != 0;
					parentId = node.getParentId()) {

					node = fetchStructureNode(parentId);

				}

				int rootNodeId = node.getId();

				boolean keepNode = false;

				// A node is kept if any named view lists its root; names with no matching view are
				// ignored.
				for (String viewName : views) {
					ViewNode view = m_views.get(viewName);
					if (view != null) {
						if (view.getRootNodeIds().contains(rootNodeId)) {
							keepNode = true;
							break;
						}
					}
				}

				if (!keepNode)
					it.remove();

			} // for nodes

		} // if

		// With neither flag set, the emptiness test runs after view filtering, so an item whose
		// tree nodes all fall outside the views gets a hidden node.
		HiddenNode hiddenNode = (catalogItems || (!viewItems && nodes.isEmpty())) ?
			new HiddenNode(this, item) : null;

		if (hiddenNode == null)
			return nodes;

		if (nodes.isEmpty())
			return Immutable.singletonList(hiddenNode);

		ArrayList<AbstractCatalogNode> newNodes =
			new ArrayList<>(nodes.size() + 1);

		newNodes.addAll(nodes);
		newNodes.add(hiddenNode);

		return newNodes;

	} // getCatalogNodes()

	ILogger log() {

		return Logger.get(getApp(), LOG_FACILITY.get());

	} // log()


	private CatalogItem makeCatalogItem(AbstractCatalogNode node,
		List<LanguageTag> preferences, int iconPixSize)
		throws CatalogDatabaseException {

		// Load the display name of the node.
		String name = node.getName();

		// Resolve the icon (if possible).
		Path icon = node.getIcon(preferences, iconPixSize);

		// Load the node text (which can be empty).
		String text = node.getText(preferences);

		// Get the type of the catalog item.
		CatalogItemType itemType = node.getItemType();

		// Check for root node, if a root node is found and the node has no
		// text attached to it, make the program name of the catalog package
		// the text of this node.
		if (text.isEmpty() && node instanceof FolderNode &&
			((FolderNode)node).getId() == 0) {

			try {
				PackageId pkgId =
					((FolderNode)node).getCatalogPackageId();

				IPackage pkg =
					getCatalogProfile().getPackageManager().getPackage(pkgId);

				// The language preferences are converted to ISO two-letter codes for the package
				// lookup.
				text = pkg.getProgramName(
					Util.gToISO2LanguageList(preferences, true));
			}
			catch (PackageNotFoundException e) {
				log().debug(e);
			}
		}

		// Make the catalog item and return it as the result.
		return new CatalogItem(itemType, name, icon, text);

	} // makeCatalogItem()

	private ViewNode getDefaultView() {

		ViewNode view = null;

		// Picks the view named "DEFAULT" if present, otherwise the first view in the map's
		// iteration order, and null when there are no views.
		for (ViewNode v : m_views.values()) {
			if (v.getName().equals("DEFAULT")) {
				view = v;
				break;
			}
			else if (view == null)
				view = v;
		}

		return view;

	} // getDefaultView()

	private List<StructureNode> getRootNodesOfDefaultView()
		throws CatalogDatabaseException {

		ViewNode view = getDefaultView();

		// With no views, the parentless structure nodes stand in as roots.
		return
			view == null ?
			fetchStructureNodes(0) : view.getChildNodes();

	} // getRootNodesOfDefaultView()

	private List<String> getPathFromNode(StructureNode node)
		throws CatalogDatabaseException {

		// Names are gathered from the node up to the top level and then reversed. Example: Office
		// (parent Chairs) and Chairs (parent 0) give ["Office", "Chairs"], which becomes
		// ["Chairs", "Office"]. No view name is added, so the result fits getNode without the
		// CatalogView flag.
		ArrayList<String> path = new ArrayList<>();

		while (true) {

			path.add(node.getName());

			int parentId = node.getParentId();
			if (parentId != 0)
				node = fetchStructureNode(parentId);
			else
				break;

		} // while true

		Collections.reverse(path);

		return path;

	} // getPathFromNode()

	private HashSet<PackageId> collectArticlePackageIds(
		String manufacturerId, String seriesId) {

		IPackageProfile profile = getCatalogProfile().getPackageProfile();
		HashSet<PackageId> packageIds = new HashSet<>();

		for (IPackage pkg : profile.getPackages()) {

			// Only packages with product data qualify; as in the article filters, an empty
			// manufacturer or series ID matches every package.
			if (!pkg.getPackageType().hasProductData())
				continue;

			if (!manufacturerId.isEmpty() &&
				!pkg.getManufacturerId().equals(manufacturerId))
				continue;

			if (!seriesId.isEmpty() &&
				!pkg.getSeriesIds().contains(seriesId))
				continue;

			packageIds.add(pkg.getPackageId());

		} // for packages

		return packageIds;

	} // collectArticlePackageIds()

	private Path getResourceDirectory(Map<Pair<PackageId, LanguageTag>, Path> map,
		String resourceType, PackageId packageId, LanguageTag tag) {

		Pair<PackageId, LanguageTag> key =
			new Pair<PackageId, LanguageTag>(packageId, tag);

		Path path = map.get(key);

		if (path == null) {

			try {
				IPackage pkg = getCatalogProfile()
					.getPackageManager().getPackage(packageId);

				path = pkg.getProductDataPath().resolve(resourceType);

				// An undetermined tag selects the resource folder itself; any other tag adds a
				// subfolder named by its language subtag.
				if (!tag.isUndetermined())
					path = path.resolve(tag.getLanguageSubtag());

				if (!Files.isDirectory(path))
					path = EMPTY_PATH;
			}
			catch (PackageNotFoundException e) {
				log().info("failed to get resource directory for " +
					"package %s: %s", packageId, e.getMessage());
				// A missing package is cached like a missing directory, so it is logged once per
				// key instead of on every lookup.
				path = EMPTY_PATH;
			}

			map.put(key, path);

		} // if

		return path != EMPTY_PATH ? path : null;

	} // getResourceDirectory()

	/**
	 * Synchronized so that concurrent first callers share one SearchIndex; once built, it is
	 * reused for the life of the catalog.
	 */
	private synchronized SearchIndex openSearchIndex()
		throws CatalogDatabaseException {

		SearchIndex si = m_searchIndex;

		if (si == null) {

			// Open the search index.
			si = new SearchIndex(this);
			m_searchIndex = si;

		}

		return si;

	} // openSearchIndex()

	private OASCatalog(CatalogDatabase db) throws CatalogDatabaseException {

		super(db.getApp(), db.getCatalog());
		m_db = db;
		// The database receives this catalog before readViews is called, and the views are then
		// kept for the whole life of the instance.
		m_db.setOASCatalog(this);
		m_views = db.readViews();
		// At most 32 folder nodes are kept; older entries are evicted according to LRUCache.
		m_folderCache = new LRUCache<>(32);
		m_imgDirs = new ConcurrentHashMap<>();
		m_htmlDirs = new ConcurrentHashMap<>();
		m_etcDirs = new ConcurrentHashMap<>();

	} // OASCatalog()

	private static IDataStore getDataStore(IApplication app) throws CatalogDataAccessException {

		try {
			return app.getAppService(IOFMLDataCache.class).getDataStore();
		}
		catch (ServiceNotSupportedException e) {
			throw new CatalogDataAccessException(e, "OFML data cache not supported");
		}

	} // getDataStore()

	private static MsgStr i18n(String id) {

		return Translator.i18n(OASCatalog.class, id);

	} // i18n()


	private final CatalogDatabase m_db;
	private final Map<String, ViewNode> m_views;
	private final LRUCache<FolderCacheKey, FolderNode> m_folderCache;
	private SearchIndex m_searchIndex;
	private final ConcurrentHashMap<Pair<PackageId, Integer>, Path> m_imgDirs;
	private final ConcurrentHashMap<Pair<PackageId, LanguageTag>, Path> m_htmlDirs;
	private final ConcurrentHashMap<Pair<PackageId, LanguageTag>, Path> m_etcDirs;

	/**
	 * Sentinel for "looked up, not found" in the directory caches; it is matched by identity, not
	 * by equals.
	 */
	private static final Path EMPTY_PATH = FileSystems.getDefault().getPath("");

} // class OASCatalog
