/*
 * Builds a registry of catalogs from the package manager's catalog profiles, then answers catalog
 * lookups, article lookups and searches over one or more of those catalogs. The constructor fills
 * an immutable list and an id map once, and every later call reads them. Lists of catalogs sorted
 * by language, and combined search indices for sets of catalogs, are cached in concurrent maps.
 * Searching several catalogs either goes through a shared MultiSearchIndex or merges each
 * catalog's own results by score. Instances come only from the nested Factory, whose disposer
 * clears the caches and closes every catalog; after that, the guarded methods throw
 * ObjectDisposedException.
 */
package egr.eai.impl.product.catalog;

import egr.eai.dsr.ICatalogProfile;
import egr.eai.dsr.IManufacturerInfo;
import egr.eai.dsr.IPackageManager;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.impl.product.catalog.oas.MultiSearchIndex;
import egr.eai.impl.product.catalog.oas.SearchHitCache;
import egr.eai.impl.product.catalog.oas.SearchIndex;
import egr.eai.product.catalog.ArticleLookupResult;
import egr.eai.product.catalog.BasicSearchParameterSet;
import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.CatalogManagerFactory;
import egr.eai.product.catalog.CatalogNotFoundException;
import egr.eai.product.catalog.ICatalog;
import egr.eai.product.catalog.ICatalogManager;
import egr.eai.product.catalog.ScoredCatalogNode;
import egr.eai.product.catalog.SearchArticleParameterSet;
import egr.eai.product.catalog.SearchFlag;
import egr.eai.product.catalog.SearchParameterSet;
import egr.eai.product.catalog.SearchResourceParameterSet;
import egr.eai.product.catalog.TopCatalogNodes;
import egr.eai.product.catalog.VariantCodes;
import egr.eai.util.CatalogId;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.epr.LanguageTag;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.Pair;
import egr.generic.Tuple;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CatalogManager 
    implements ICatalogManager
{
	private final IApplication 		   		                                 m_app;
	private final IPackageManager 		   		                             m_pkgMng;
	/**
	 * Catalogs in profile order, each profile id at most once; searches with no explicit ids
	 * iterate over this list.
	 */
	private final ImmutableList<Catalog>            	                     m_catalogList; 
	/**
	 * Holds every profile id plus, for non-compatibility ids, the id without revision as an alias
	 * for the catalog with the highest revision.
	 */
	private final Map<CatalogId, Catalog> 		   	                    	 m_catalogMap; 
	/**
	 * Keyed by the requested language tags joined with commas; each value is built once per key
	 * and then only read.
	 */
	private final ConcurrentHashMap<String, ArrayList<Catalog>>   	    		 m_sortedCatalogs;
	/**
	 * One shared combined index per ordered set of sub-indices; entries are dropped when their
	 * index closes or can no longer be acquired.
	 */
	private final ConcurrentHashMap<MultiSearchIndexKey, MultiSearchIndex> 	 m_multiSearchIndices;
	private final SearchHitCache				                                 m_searchHitCache;
	/**
	 * Set only by dispose; the public entry points check it first.
	 */
	private boolean 		 	                					             m_disposed;

	private CatalogManager(IApplication app, IPackageManager pkgMng)
	{
		if (app == null) 
			throw new NullArgumentException("app");
		if (pkgMng == null) 
			throw new NullArgumentException("pkgMng");
			
		m_app = app;
		m_pkgMng = pkgMng;
		
		List<? extends ICatalogProfile> profiles = pkgMng.getCatalogProfiles();
		ArrayList<Catalog> catalogList = new ArrayList<>(profiles.size());
		HashMap<CatalogId, Catalog> catalogMap = new HashMap<>();

		for (ICatalogProfile pr : profiles) {
			CatalogId catId = pr.getCatalogId();
			
			// The map also holds revision-less aliases, so a profile whose id equals an alias
			// added earlier is skipped as a duplicate too; the first profile with an id always
			// wins.
			if (catalogMap.containsKey(catId)) {
				log().info("duplicate catalog id '%s', catalog ignored", catId);
				continue;	// already in the hashmap; it's a duplicate
			}
			// The same catalog may exist with different revisions. Unless the id is a
			// compatibility id, the id without revision maps to the catalog with the
			// latest revision.
			Catalog cat = new Catalog(app, this, pr);
			catalogList.add(cat);
			catalogMap.put(catId, cat);	
			
			// For example, profiles with revisions 1 and then 3 of the same id leave the alias on
			// revision 3; in the reverse order the strict comparison keeps 3, and an equal
			// revision keeps the earlier catalog.
			if (!catId.isCompatibilityId()) {
				CatalogId idWithoutRev = catId.removeRevision();
				Catalog cat2 = catalogMap.get(idWithoutRev);
				
				if (cat2 == null) {
					catalogMap.put(idWithoutRev, cat);
				} else { // check revision
					int rev1 = cat2.getCatalogId().getRevision();
					int rev2 = catId.getRevision();
					
					if (rev1 < rev2) {
						catalogMap.put(idWithoutRev, cat);
					}
				}
			}
		}
		m_catalogList = Immutable.copy(catalogList);
		m_catalogMap = Collections.unmodifiableMap(catalogMap);
		m_sortedCatalogs = new ConcurrentHashMap<>();
		m_multiSearchIndices = new ConcurrentHashMap<>();
		m_searchHitCache = new SearchHitCache();
	}
	
	//------------------------------------------------------------------------
	//	ICatalogManager
	//------------------------------------------------------------------------
	
	@Override
	public List<? extends ICatalog> getCatalogs()
	{
		if (m_disposed) 
			throw new ObjectDisposedException(this);
		
		return m_catalogList;
	}

	@Override
	public ICatalog getCatalog(CatalogId catId)
	{
		if (m_disposed) 
			throw new ObjectDisposedException(this);
        
        if (catId == null) 
    		throw new NullArgumentException("catId");
	
		// Returns null for an unknown id; a revision-less id resolves to the latest revision
		// through the alias.
		return m_catalogMap.get(catId);
	}

	@Override
	public List<? extends ICatalog> getSortedCatalogs(List<LanguageTag> langTags)
	{
		if (m_disposed) 
			throw new ObjectDisposedException(this);
		
		// For an empty tag list the key is the empty string and the collator below uses
		// Locale.ROOT.
		StringBuilder sb = new StringBuilder();
		
		for (LanguageTag tag : langTags) {
			if (sb.length() > 0) sb.append(',');
			sb.append(tag);
		}
		
		String key = sb.toString();
		
		// Two threads missing the cache together may both build the list; both lists have the same
		// content, and the later put replaces the earlier.
		ArrayList<Catalog> list = m_sortedCatalogs.get(key); 

		if (list == null) {
			ArrayList<Pair<CollationKey, Catalog>> sortedList = new ArrayList<>(m_catalogMap.size());

			// Only the first tag picks the collation locale, while the display names are taken
			// with all tags.
			Collator col = Collator.getInstance(langTags.isEmpty() ? Locale.ROOT : langTags.get(0).toLocale());

			// Only the catalog ids without revision are returned.

			for (Map.Entry<CatalogId, Catalog> e : m_catalogMap.entrySet()) {
				CatalogId catId = e.getKey();
				
				// The revision-less keys include the constructor's aliases, so a catalog present
				// in several revisions appears once, through its latest revision.
				if (catId.getRevision() >= 0) continue;
				
				Catalog cat = e.getValue();
				sortedList.add(Tuple.create(col.getCollationKey(cat.getName(langTags)), cat));
			}
			Collections.sort(sortedList, (p1, p2) -> p1.getFirst().compareTo(p2.getFirst()));
			
			list = new ArrayList<>(sortedList.size());
			
			for (Pair<CollationKey, Catalog> p : sortedList) {
				list.add(p.getSecond());
			}
			m_sortedCatalogs.put(key, list);
		}
		// Wrapped so callers cannot change the cached list shared by later calls.
		return Collections.unmodifiableList(list);
	}

	@Override
	public List<ArticleLookupResult> lookupArticle(String manuId, String seriesId, String baseArtNr, VariantCodes varCodes, Flags<SearchFlag> flags)
		throws CatalogDatabaseException
	{
		if (m_disposed) 
			throw new ObjectDisposedException(this);
			
		if (manuId == null) 
			throw new NullArgumentException("manuId");
		if (seriesId == null) 
			throw new NullArgumentException("seriesId");
		if (baseArtNr == null) 
			throw new NullArgumentException("baseArtNr");
		if (varCodes == null) 
			throw new NullArgumentException("varCodes");
			
		// An empty manufacturer id or base article number returns an empty list without querying
		// any catalog.
		if (manuId.isEmpty() || baseArtNr.isEmpty())
			return Collections.emptyList();

		List<ArticleLookupResult> list = new ArrayList<>();
		
		// A catalog listing manuId as a manufacturer is queried with it; otherwise a catalog whose
		// brand id equals manuId is queried with an empty manufacturer id. A catalog matching both
		// only takes the first branch.
		for (Catalog cat : m_catalogList) {
			if (cat.getManufacturerIds().contains(manuId)) {
				list.addAll(cat.lookupArticle(manuId, seriesId, baseArtNr, varCodes, flags));
			}
			else if (cat.getBrandId().equals(manuId)) {
				list.addAll(cat.lookupArticle("", seriesId, baseArtNr, varCodes, flags));
			}
		}
		// Results from all matching catalogs are merged into one list before sorting.
		Collections.sort(list, new ArticleLookupResultComparator(false));
		return list;
	}

	@Override
	public TopCatalogNodes search(SearchParameterSet search, List<CatalogId> catIds, int firstHitPos, int numHits)
		throws ArgumentException, CatalogNotFoundException, CatalogDatabaseException
	{
        if (m_disposed) 
			throw new ObjectDisposedException(this);
    		
		checkSearchArgs(search, catIds, firstHitPos, numHits);
		
		// Throws CatalogNotFoundException as soon as one id is unknown; an empty id list gives an
		// empty result.
		ArrayList<Catalog> catalogs = getCatalogs(catIds);
		
		// A single catalog is searched directly and skips the concern check.
		if (catalogs.size() == 1){ // short cut
			Catalog cat = catalogs.get(0);
			return cat.search(search, firstHitPos, numHits);
		}
		else if (catalogs.isEmpty()) {
			return TopCatalogNodes.EMPTY;
		}
		// ok: many catalogs to search, use a MultiSearchIndex
		
		// Verify that all catalogs belong to the same concern and that a concern DLM exists for each brand
		String reason = verifyCommonConcern(catalogs);
		
		// A non-empty reason from verifyCommonConcern rejects the whole set of catalogs.
		if (!reason.isEmpty()) {
			throw new ArgumentException("catalogIds", "unable to verify common concern (%s)", reason);
		}
		
		ArrayList<SearchIndex> indices = new ArrayList<>();
		
		for (Catalog cat : catalogs) {
			indices.add(cat.getSearchIndex());
		}
		
		// The index acquired by getMultiSearchIndex is closed when the search returns or throws.
		try (MultiSearchIndex mindex = getMultiSearchIndex(indices)) {
			return mindex.simpleSearch(search, firstHitPos, numHits);
		}
	}

	@Override
	public TopCatalogNodes searchArticle(SearchArticleParameterSet search, List<CatalogId> catIds, int firstHitPos, int numHits)
		throws ArgumentException, CatalogNotFoundException, CatalogDatabaseException
	{
        if (m_disposed) 
			throw new ObjectDisposedException(this);
    		
		checkSearchArgs(search, catIds, firstHitPos, numHits);
	
	    String brandId = search.getBrandId();
	    String manuId = search.getManufacturerId();
	    
		// Since && binds tighter than ||, this returns empty either when no ids, brand or
		// manufacturer are given at all, or when the base article number is empty.
		if (catIds.isEmpty() && brandId.isEmpty() && manuId.isEmpty() || search.getBaseArticleNumber().isEmpty()) {
			return TopCatalogNodes.EMPTY;
		}

		ArrayList<Catalog> catalogs = getCatalogs(catIds);

		// With no explicit ids, the brand and manufacturer filters each apply only when that value
		// is non-empty.
		if (catalogs.isEmpty()) { // search in all matching catalogs
			for (Catalog cat : m_catalogList) {
				if (!brandId.isEmpty() && !cat.getBrandId().equals(brandId)) continue;
				if (!manuId.isEmpty() && !cat.getManufacturerIds().contains(manuId)) continue;
				catalogs.add(cat);
			}
			if (catalogs.isEmpty()) {
				return TopCatalogNodes.EMPTY;
			}
		}
		return searchInCatalogs(catalogs, firstHitPos, numHits, 		
				(Catalog cat, int firstHit, int numberOfHits) -> cat.searchArticle(search, firstHit, numberOfHits));
	}

	@Override
	public TopCatalogNodes searchResource(SearchResourceParameterSet search, List<CatalogId> catIds, int firstHitPos, int numHits)
		throws ArgumentException, CatalogNotFoundException, CatalogDatabaseException
	{
        if (m_disposed) 
			throw new ObjectDisposedException(this);
    		
		checkSearchArgs(search, catIds, firstHitPos, numHits);
		
		PackageId pkgId = search.getCatalogPackageId().orElse(null);

		// Returns empty either when neither ids nor a package are given, or when the resource
		// value is empty.
		if (catIds.isEmpty() && pkgId == null || search.getResourceValue().isEmpty()) {
			return TopCatalogNodes.EMPTY;
		}
		ArrayList<Catalog> catalogs = getCatalogs(catIds);

		// A given package restricts the explicit catalogs, or picks the catalogs when no ids were
		// passed.
		if (pkgId != null) {
			if (catalogs.isEmpty()) { // search in all catalogs containing the package
				for (Catalog cat : m_catalogList) {
					if (cat.getCatalogProfile().hasPackage(pkgId)) {
						catalogs.add(cat);
					}
				}
			}
			else { // filter out the catalogs not containing the package
				for (Iterator<Catalog> iter = catalogs.iterator(); iter.hasNext();) {
					Catalog cat = iter.next();
					
					if (!cat.getCatalogProfile().hasPackage(pkgId)) {
						iter.remove();
					}
				}
			}
		}

		if (catalogs.isEmpty()) {
			return TopCatalogNodes.EMPTY;
		}
		return searchInCatalogs(catalogs, firstHitPos, numHits, 
				(Catalog cat, int firstHit, int numberOfHits) -> cat.searchResource(search, firstHit, numberOfHits));
	}

	//------------------------------------------------------------------------
	
	public IApplication getApplication()
	{
		return m_app;
	}

	public SearchHitCache getSearchHitCache()
	{
		if (m_disposed) 
			throw new ObjectDisposedException(this);

		return m_searchHitCache;
	}

	/**
	 * The key is rebuilt from the index's sub-indices and must equal the one used when it was
	 * stored; the two-argument remove drops the entry only if it still maps to this very instance,
	 * so a newer index under the same key survives.
	 */
	public void multiSearchIndexClosed(MultiSearchIndex sidx)
	{
		if (m_disposed) 
			throw new ObjectDisposedException(this);

		MultiSearchIndexKey key = new MultiSearchIndexKey(sidx.getSubIndices());
		m_multiSearchIndices.remove(key, sidx);
	}

	/**
	 * Synchronized so that concurrent disposal runs the cleanup once. If a close throws, the later
	 * catalogs stay open, but the finally block still marks the manager disposed.
	 */
	private synchronized void dispose()
	{	
		if (!m_disposed) {
			try {
				m_searchHitCache.clear();
				m_multiSearchIndices.clear();
				m_sortedCatalogs.clear();
				
				for (Catalog cat : m_catalogList) {
					cat.close();
				}
			}
			finally {
				m_disposed = true;
			}
		}
	}
	
	private ILogger log()
	{
		return Logger.get(m_app, LOG_FACILITY.get());
	}
	
	/**
	 * Returns the empty string on success, or a reason. The first pass requires every brand to
	 * have manufacturer info with the same non-empty concern id, taken from the first brand; the
	 * second pass then requires a concern DLM for each brand.
	 */
	private String verifyCommonConcern(List<Catalog> catalogs)
	{
		ImmutableList<String> brands = Immutable.map(catalogs, (Catalog cat) -> {return cat.getBrand();});
		String concernId = "";
		
		for (String brand : brands) {
			IManufacturerInfo aInfo = m_pkgMng.getManufacturerInfo(brand);
			if (aInfo == null) 
				return "no manufacturer info for brand '" + brand + "'";
			
			String id2 = aInfo.getConcernId();
			if (id2.isEmpty()) 
				return "brand '" + brand + "' not associated with any concern";

			if (concernId.isEmpty()) {
				concernId = id2;
			} else if (!concernId.equals(id2)) {
				return "brands '" + brands.get(0) + "' and '" + brand + 
							"' associated with different concerns ('" + concernId + "' and '" + id2 + "')";
			}
		}
		
		for (String brand : brands) {
			if (!m_pkgMng.validateConcernDLM(concernId, brand))
				return "no concern DLM found for concern '" + concernId + "' and brand '" + brand + "'";
		}
		return "";
	}
	
	/**
	 * computeIfAbsent creates at most one index per key. When acquire fails, that entry is removed
	 * only if it is still mapped, and the loop stores and tries a fresh index.
	 */
	private MultiSearchIndex getMultiSearchIndex(List<SearchIndex> sidxList)
	{	
		MultiSearchIndexKey key = new MultiSearchIndexKey(sidxList);
		
		for (;;) {
			MultiSearchIndex mindex = m_multiSearchIndices.computeIfAbsent(key, k -> {
	        	MultiSearchIndex newIndex = new MultiSearchIndex(this, sidxList);

	        	assert k.equals(new MultiSearchIndexKey(newIndex.getSubIndices()));
	        	return newIndex;
	        });
	        
	        if (mindex.acquire()) {
	        	return mindex;	// OK: mindex successfully acquired
	        }
	        m_multiSearchIndices.remove(key, mindex);
		}
	}

	/**
	 * Returns a new mutable list so callers may add or remove catalogs without touching the
	 * registry.
	 */
	private ArrayList<Catalog> getCatalogs(List<CatalogId> catIds)
		throws CatalogNotFoundException
	{
		ArrayList<Catalog> catList = new ArrayList<>(catIds.size());
		
		for (CatalogId catId : catIds) {
			Catalog cat = m_catalogMap.get(catId); 
			
			if (cat == null) 
			    throw new CatalogNotFoundException("catalog %s not found", catId);
			
			catList.add(cat);
		}
		return catList;
	}
	
	/**
	 * The sum check catches int overflow: firstHitPos Integer.MAX_VALUE with numHits 1 wraps to a
	 * negative value and is rejected.
	 */
	private static void checkSearchArgs(BasicSearchParameterSet search, List<CatalogId> catIds, int firstHitPos, int numHits)
	{
		if (search == null) 
			throw new NullArgumentException("search");
			
		if (catIds == null || catIds.stream().anyMatch((catId) -> (catId == null)))
			throw new NullArgumentException("catalogIds");
		
		if (firstHitPos < 0)
			throw new IllegalArgumentException("firstHitPos: must not be negative");
		
		if (numHits <= 0)
			throw new IllegalArgumentException("numHits: must be greater than zero");
		
		if (firstHitPos + numHits <= 0)
			throw new IllegalArgumentException("firstHitPos+numHits  is out of range");
	}
	
	/**
	 * Each catalog is asked for its best firstHitPos+numHits hits from position 0. After each
	 * catalog the merged list is sorted by descending score and trimmed to that count, and finally
	 * the first firstHitPos entries are skipped. For firstHitPos 10 and numHits 5, each catalog
	 * returns up to 15 hits, the best 15 are kept, and positions 10 to 14 are returned. The total
	 * hit count is the sum over all catalogs.
	 */
	static private TopCatalogNodes searchInCatalogs(List<Catalog> catalogs, int firstHitPos, int numHits, SearchFunction searcher)
		throws ArgumentException, CatalogDatabaseException
	{
		if (catalogs.size() == 1){ // short cut
			Catalog cat = catalogs.get(0);
			return searcher.invoke(cat, firstHitPos, numHits);
		}

		List<ScoredCatalogNode> nodes = new ArrayList<>();
		long totalNumberOfHits = 0;
		int lastHitPos = firstHitPos + numHits;
		
		for (Catalog cat : catalogs) {
			TopCatalogNodes cn = searcher.invoke(cat, 0, lastHitPos);
			
			nodes.addAll(cn.getScoredNodes());
			totalNumberOfHits += cn.getTotalNumberOfHits();
			
			// Collections.sort is stable, so hits with equal scores keep the order of the catalogs
			// they came from.
			Collections.sort(nodes, (n1, n2) -> -Float.compare(n1.getScore(), n2.getScore())); // NB: reverse: "-"
			
			int size = nodes.size();
			
			if (size > lastHitPos) {
				nodes.subList(lastHitPos, size).clear();
			}
		}
		if (firstHitPos > 0) {
			int size = nodes.size();
			// Fewer merged hits than firstHitPos leaves an empty page, while the summed total is
			// still reported.
			if (firstHitPos >= size) {
				nodes = Immutable.emptyList();
			}
			else {
				nodes = nodes.subList(firstHitPos, size);
			}
		}
		assert nodes.size() <= numHits;
		
		return new TopCatalogNodes(nodes, totalNumberOfHits);
	}
	
	//------------------------------------------------------------------------
	// Factory
	
	public static final class Factory 
		extends CatalogManagerFactory
	{
		@Override
		protected DispRef<ICatalogManager> _newInstance(IApplication app, IPackageManager pkgMng)
		{
			// The disposer runs dispose, which is otherwise unreachable from outside the class.
			return DispRef.wrap(new CatalogManager(app, pkgMng), CatalogManager::dispose);
		}
	}
	
	//------------------------------------------------------------------------
	// MultiSearchIndexKey
	
	private final static class MultiSearchIndexKey 
	{
		/**
		 * Unique ids of the sub-indices, stored in reverse list order; the key depends on order,
		 * so indices A,B and B,A give different keys.
		 */
		private final int[] m_uniqueIds;
		private final int m_hashCode;
		
		MultiSearchIndexKey(List<SearchIndex> sidxList)
		{
			int i = sidxList.size();
			int[] tmp = new int[i];
			
			for (SearchIndex sidx : sidxList) {
				tmp[--i] = sidx.getUniqueId();
			}
			m_uniqueIds = tmp;
			// The hash is computed once, since the key is used for every map lookup.
			m_hashCode = Arrays.hashCode(m_uniqueIds);
		}
		
		@Override
		public boolean equals(Object ox)
		{
			return (ox instanceof MultiSearchIndexKey) && Arrays.equals(m_uniqueIds, ((MultiSearchIndexKey)ox).m_uniqueIds);
		}
		
		@Override
		public int hashCode()
		{
			return m_hashCode;
		}
	}
	//------------------------------------------------------------------------
	// SearchFunction
	
	@FunctionalInterface
	interface SearchFunction
	{
		/**
		 * Lets searchInCatalogs run either article or resource searches against one catalog with a
		 * given hit window.
		 */
		public TopCatalogNodes invoke(Catalog cat, int firstHitPos, int numHits)
			throws ArgumentException, CatalogDatabaseException;
	}
}
