/*
 * Serves as the abstract base for a catalog database backend. It holds the application and
 * catalog, and one OAS catalog that setOASCatalog must set once before getOASCatalog is used. It
 * builds an initialized reader for each supported catalog package, decodes visibility values and
 * typed mapping tables, and assigns compact short codes to mapped values. updateItemTypes pushes
 * item-type bits from item nodes up through their parent folders. A static fair semaphore, sized
 * to a quarter of the maximum heap in MiB, throttles concurrent catalog imports through
 * CatalogImportHeapGuard. Subclasses supply the mapping-table reader and the abstract query
 * interface at the end.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.dsr.CatalogFormat;
import egr.eai.dsr.CatalogType;
import egr.eai.dsr.ICatalogProfile;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.impl.product.catalog.Catalog;
import egr.eai.product.catalog.CatalogDataAccessException;
import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.CatalogNodeNotFoundException;
import egr.eai.product.catalog.DescriptorType;
import egr.eai.product.catalog.ICatalogResource;
import egr.eai.product.catalog.ImagePurpose;
import egr.eai.product.catalog.InvalidCatalogDataException;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.catalog.TextPurpose;
import egr.eai.product.catalog.Visibility;
import egr.eai.types.Version;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.epr.LanguageTag;
import egr.generic.Flags;
import egr.generic.SparseIndexMap;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.concurrent.Semaphore;

/*package*/ abstract class CatalogDatabase
{
	/**
	 * Turns one string from a mapping table into a typed value; the read*Map methods each pass
	 * readMappingTable a factory built on that type's own parser.
	 */
	protected abstract static class ValueFactory<T>
	{
		abstract T getInstance(String value) throws ParseException, IllegalArgumentException;
	}
	
	/**
	 * Work-list entry for updateItemTypes: nodeId is the id of the node's parent, not the node
	 * itself, and itemTypes is the node's bits copied at the moment the entry is created.
	 */
	private static final class PendingItemTypeUpdate
	{
		final int nodeId;
		final int itemTypes;
		
		PendingItemTypeUpdate(CatalogBuilder.Node node)
		{
			this.nodeId = node.getParentId();
			this.itemTypes = node.getItemTypes();
		}
	}
	
	private final IApplication m_app;
	private final Catalog m_catalog;
	private OASCatalog m_oasCatalog;
	
	CatalogDatabase(IApplication app, Catalog catalog)
	{
		assert app != null && catalog != null;
		m_app = app;
		m_catalog = catalog;
	}
	
	/**
	 * Asserted to be called exactly once, and before any getOASCatalog call, which asserts the
	 * field is already set.
	 */
	final void setOASCatalog(OASCatalog oasCatalog)
	{
		assert oasCatalog != null;
		assert m_oasCatalog == null;
		m_oasCatalog = oasCatalog;
	}
	
	protected final IApplication getApp()
	{
		return m_app;
	}
	
	protected final Catalog getCatalog()
	{
		return m_catalog;
	}
	
	/**
	 * The logger is looked up on every call rather than kept in a field.
	 */
	protected final ILogger log()
	{
		return Logger.get(getApp(), LOG_FACILITY.get());
	}
	
	protected final OASCatalog getOASCatalog()
	{
		assert m_oasCatalog != null;
		return m_oasCatalog;
	}
	
	protected final ICatalogProfile getCatalogProfile()
	{
		return m_catalog.getCatalogProfile();
	}
	
	/**
	 * Returns one initialized reader per catalog package in profile order, possibly none; a
	 * package is skipped with a logged message when it has no "cat" directory under its product
	 * data path, when its type, major version and format match neither XCF 1 CSV nor OAS 2 CSV, or
	 * when initialize throws.
	 */
	protected final ArrayList<CatalogReader> buildListOfCatalogReaders()
	{
		final ArrayList<CatalogReader> list = new ArrayList<>();
		
		for (final IPackage ip: getCatalogProfile().getCatalogPackages()) {
			final Path dir = ip.getProductDataPath().resolve("cat");
			if (!Files.isDirectory(dir)) {
				this.log().warn("package '%s' is supposed to have a catalog, but directory '%s' doesn't exist", ip.getPackageId(), dir);
				continue;
			}
			
			final CatalogType catType = ip.getCatalogType();
			final Version catVersion = ip.getCatalogVersion();
			final CatalogFormat catFormat = ip.getCatalogFormat();
			
			CatalogReader reader = null;
			
			// The switch has no default, so any other catalog type leaves reader null and is
			// reported as unsupported below.
			switch (catType) {
			case XCF:
				if (catVersion.major() == 1 && catFormat == CatalogFormat.CSV) {
					reader = new XCF1CSVReader(this.getApp(), ip, dir);
				}
				break;
				
			case OAS:
				if (catVersion.major() == 2 && catFormat == CatalogFormat.CSV) {
					reader = new OAS2Reader(this.getApp(), ip, dir);
				}
				break;
			}
			
			if (reader == null) {
				this.log().warn("package '%s' uses an unuspported catalog type, version or format", ip.getPackageId());
				continue;
			}
			
			try {
				// A reader is added only after initialize succeeds, so callers never receive an
				// uninitialized reader.
				reader.initialize();
				list.add(reader);
			} catch (CatalogDataAccessException ex) {
				this.log().err(ex, "failed to initialize catalog reader");
			}
		}
		
		return list;
	}
	
	/**
	 * The package profile file always comes first, followed by each reader's files in the order
	 * the readers are listed.
	 */
	protected final ArrayList<FileInfo> getCurrentCatalogFileInfos(List<CatalogReader> readers)
	{
		ArrayList<FileInfo> list = new ArrayList<>();
		
		final Path spPath = getCatalogProfile().getPackageProfile().getProfilePath();
		list.add(new FileInfo(spPath));
		
		for (CatalogReader r: readers) {
			list.addAll(r.getFileInfos());
		}
		
		return list;
	}
	
	/**
	 * An invisible package yields None whatever the value; if the package can't be found this is
	 * only logged at debug level and the value is decoded as usual. A negative value means All, so
	 * -1 gives All while 3 gives Visibility.flags(3).
	 */
	protected final Flags<Visibility> decodeVisibility(PackageId packageId, int value)
	{
		try {
			// Items of an invisible package are hidden entirely
			if (!getCatalog().getCatalogProfile().getPackage(packageId).isVisible()) {
				return Visibility.None;
			}
		} catch (PackageNotFoundException ex) {
			this.log().debug(ex, "failed to find catalog package");
		}
		
		return (value >= 0) ? Visibility.flags(value) : Visibility.All;
	}
	
	protected final BidiMapping<LanguageTag> readLanguageMap(String tableName) throws CatalogDatabaseException
	{
		return readMappingTable(tableName, new ValueFactory<LanguageTag>() {
			@Override
			LanguageTag getInstance(String stringValue) throws IllegalArgumentException
			{
				return LanguageTag.getInstance(stringValue);
			}
		});
	}
	
	protected final BidiMapping<PackageId> readPackageMap(String tableName) throws CatalogDatabaseException
	{
		return readMappingTable(tableName, new ValueFactory<PackageId>() {
			@Override
			PackageId getInstance(String stringValue) throws ParseException
			{
				// Package ids are parsed with VersionDetail.Any, so no particular level of version
				// detail is required.
				return PackageId.parse(stringValue, PackageId.VersionDetail.Any);
			}
		});
	}
	
	protected final BidiMapping<TextPurpose> readTextPurposeMap(String tableName) throws CatalogDatabaseException
	{
		return readMappingTable(tableName, new ValueFactory<TextPurpose>() {
			@Override
			TextPurpose getInstance(String stringValue) throws IllegalArgumentException
			{
				return TextPurpose.getInstance(stringValue);
			}
		});
	}
	
	protected final BidiMapping<ImagePurpose> readImagePurposeMap(String tableName) throws CatalogDatabaseException
	{
		return readMappingTable(tableName, new ValueFactory<ImagePurpose>() {
			@Override
			ImagePurpose getInstance(String stringValue) throws IllegalArgumentException
			{
				return ImagePurpose.getInstance(stringValue);
			}
		});
	}
	
	protected final BidiMapping<ResourceType> readResourceTypeMap(String tableName) throws CatalogDatabaseException
	{
		return readMappingTable(tableName, new ValueFactory<ResourceType>() {
			@Override
			ResourceType getInstance(String stringValue) throws IllegalArgumentException
			{
				return ResourceType.getInstance(stringValue);
			}
		});
	}
	
	protected abstract <T> BidiMapping<T> readMappingTable(String tableName, ValueFactory<T> factory) throws CatalogDatabaseException;
	
	/**
	 * Two passes: first each node with an item ORs in the bit 1 << ordinal of its item type, and
	 * when updateItemTypes returns true its parent is queued; then the queue is drained, merging
	 * each entry's bits into its parent and queuing the grandparent whenever that returns true.
	 * For example, an item of type ordinal 2 sets bit 4 on its node, and that 4 is then merged
	 * into each folder above it while the merges keep reporting true.
	 */
	protected final void updateItemTypes(final CatalogBuilder catBuilder)
	{
		ArrayDeque<PendingItemTypeUpdate> pendingUpdates = new ArrayDeque<>();
		
		CatalogBuilder.CatalogData catData = catBuilder.getData();
		SparseIndexMap nodes = catData.nodes;
		SparseIndexMap items = catData.items;
		
		for (Object n: nodes.values()) {
			CatalogBuilder.Node node = (CatalogBuilder.Node) n;
			CatalogBuilder.Item item = (CatalogBuilder.Item) items.get(node.getItemId());
			
			// Item can only be null if this is a folder. It cannot be a folder if it has an item attached.
			assert (item == null) == (node.getType() == NodeType.Folder);
			
			// Folder nodes have no item and are skipped here; they get bits only from their
			// children in the second pass.
			if (item != null && node.updateItemTypes(1 << item.getType().ordinal())) {
				pendingUpdates.add(new PendingItemTypeUpdate(node));
			}
		}
		
		PendingItemTypeUpdate update;
		while ((update = pendingUpdates.poll()) != null) {
			CatalogBuilder.Node node = (CatalogBuilder.Node) nodes.get(update.nodeId);
			assert node instanceof CatalogBuilder.FolderNode; // Only a folder can have children
			
			if (node.updateItemTypes(update.itemTypes)) {
				pendingUpdates.add(new PendingItemTypeUpdate(node));
			}
		}
	}
	
	/**
	 * Returns the key's existing code or assigns the next one, equal to the map's current size, so
	 * keys get 0, 1, 2, … in first-seen order while nothing is removed. Size 32767 still gets code
	 * 32767; once the map holds 32768 keys, any new key throws.
	 */
	protected static <T> Short map(Map<T, Short> map, T key) throws InvalidCatalogDataException
	{
		Short mappedValue = map.get(key);
		
		if (mappedValue == null) {
			int value = map.size();
			if (value > Short.MAX_VALUE) {
				throw new InvalidCatalogDataException("%s mapping table size exceeded", key.getClass().getSimpleName());
			}
			map.put(key, (mappedValue = (short) value));
		}
		
		return mappedValue;
	}
	
	/**
	 * Static fields are initialized in text order, so this must stay above s_buildDbSem; placed
	 * after it, the semaphore would be created with 0 permits.
	 */
	private static final int MAX_CATALOG_IMPORT_HEAP_SIZE = computeMaximumCatalogImportHeapSizeMiB();
	
	/**
	 * One permit per MiB; fairness grants waiting threads in arrival order, so a large request is
	 * not passed over forever by smaller ones.
	 */
	private static final Semaphore s_buildDbSem = new Semaphore(MAX_CATALOG_IMPORT_HEAP_SIZE, true);
	
	// Computes the maximum heap size that can be consumed by all threads combined while importing catalog data.
	// We allow a maximum of 1/4th of the JVM's heap size.
	private static int computeMaximumCatalogImportHeapSizeMiB()
	{
		final long max;
		
		// If the heap query throws, the stack trace is printed and the limit falls back to a
		// single MiB.
		try {
			MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
			MemoryUsage usage = mbean.getHeapMemoryUsage();
			max = usage.getMax();
		} catch (RuntimeException ex) {
			ex.printStackTrace(System.err);
			return 1;
		}
		
		// Unknown or small heaps allow only a single MiB
		if (max <= 4*1024*1024) {
			return 1;
		}
		
		// Compute 1/4th of max, rounded up to the next MiB, and then convert to MiB, clamped to the int range.
		final long maxMiB = Math.min(((max + (1*1024*1024 - 1)) >>> 20) >>> 2, Integer.MAX_VALUE);
		
		// Example: a 1 GiB maximum heap of 1073741824 bytes rounds to 1024 MiB, and a quarter of
		// that gives 256 permits; 4 MiB plus one byte rounds to 5 MiB, and a quarter of that gives
		// 1.
		return (int) maxMiB;
	}

	/**
	 * Meant for try-with-resources: the constructor blocks, ignoring interrupts, until it holds
	 * permits for the requested size, and close returns exactly those permits.
	 */
	protected static final class CatalogImportHeapGuard implements AutoCloseable
	{
		private final int m_catImpHeapSizeMiB;

		protected CatalogImportHeapGuard(final long byteSize)
		{
			// The size is rounded up to whole MiB, so 3000000 bytes needs 3 permits and 0 bytes
			// needs none; it is capped at the semaphore's total, so a single request can always be
			// granted eventually. The cap is an int, which keeps the cast in range.
			m_catImpHeapSizeMiB = (int) Math.min(((byteSize + (1*1024*1024 - 1)) >>> 20), MAX_CATALOG_IMPORT_HEAP_SIZE);
			s_buildDbSem.acquireUninterruptibly(m_catImpHeapSizeMiB);
		}

		@Override
		public void close()
		{
			s_buildDbSem.release(m_catImpHeapSizeMiB);
		}
	}

	abstract void close();
	abstract String getCatalogDatabaseName();
	
	// The actual database interface
	abstract Set<LanguageTag> getLanguages();
	abstract Map<String, ViewNode> readViews() throws CatalogDatabaseException;
	abstract List<Integer> fetchRootNodeIds(String lngName) throws CatalogDatabaseException;
	abstract StructureNode fetchStructureNode(int nodeId) throws CatalogDatabaseException;
	abstract StructureNode tryFetchStructureNode(String lngName) throws CatalogDatabaseException;
	abstract StructureNode fetchStructureNode(int parentId, String nodeName) throws CatalogDatabaseException, CatalogNodeNotFoundException;
	abstract List<StructureNode> fetchStructureNodes(int parentId) throws CatalogDatabaseException;
	abstract List<StructureNode> fetchStructureNodes(AbstractCatalogItem item) throws CatalogDatabaseException;
	abstract AbstractCatalogItem fetchCatalogItem(int itemId) throws CatalogDatabaseException;
	abstract AbstractCatalogItem tryFetchCatalogItem(String name) throws CatalogDatabaseException;
	abstract CatalogItemIterator newCatalogItemIterator() throws CatalogDatabaseException;
	abstract List<AbstractCatalogItem> fetchCatalogItemsForResource(int resourceId) throws CatalogDatabaseException;
	abstract ArticleItem.ArticleData fetchArticleData(int itemId) throws CatalogDatabaseException;
	abstract List<ArticleItem.ArticleData> fetchArticleData(String name) throws CatalogDatabaseException;
	abstract MethodCallItem.MethodCallData fetchMethodCallData(int itemId) throws CatalogDatabaseException;
	abstract MetaPlanningItem.MetaPlanningData fetchMetaPlanningData(int itemId) throws CatalogDatabaseException;
	abstract void fetchText(int itemId, ArrayList<TextItem> textList) throws CatalogDatabaseException;
	abstract SortedSet<ImageItem> fetchImages(int itemId) throws CatalogDatabaseException;
	abstract SortedMap<ICatalogResource.Key, ResourceItem> fetchResources(int itemId) throws CatalogDatabaseException;
	abstract Set<ResourceType> fetchResourceTypes(int itemId) throws CatalogDatabaseException;
	abstract List<ResourceItem> fetchResources(String name) throws CatalogDatabaseException;
	abstract List<String> fetchDescriptorIds(int itemId, ArrayList<String> tmpList) throws CatalogDatabaseException;
	abstract List<String> fetchDescriptorIds(DescriptorType type) throws CatalogDatabaseException;
	abstract Descriptor fetchDescriptor(String id) throws CatalogDatabaseException;
	abstract DescriptorType fetchDescriptorType(String id) throws CatalogDatabaseException;
	abstract List<String> fetchBaseCategoryIds(String categoryId) throws CatalogDatabaseException;
	abstract List<String> fetchSubCategoryIds(String categoryId) throws CatalogDatabaseException;
	abstract List<Synonym> fetchSynonyms(String term, ArrayList<Synonym> tmpList) throws CatalogDatabaseException;
}
