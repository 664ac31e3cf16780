/*
 * Runs catalog searches against a Lucene index. simpleSearch parses the free-text query and the
 * filter string and combines them. search then adds node-type, display-mode and item-type filter
 * clauses and runs the query either page by page, resuming from the shared hit cache, or with
 * deduplication. Subclasses supply the reader, the view names and the leaf index that turns a
 * Lucene document number back into a catalog node. Per-language field names are built once in the
 * constructor and looked up by the language's index, and the searcher is created on first use and
 * then shared.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.exceptions.ArgumentException;
import egr.eai.impl.product.catalog.CatalogManager;
import egr.eai.product.catalog.CatalogDataAccessException;
import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.CatalogItemType;
import egr.eai.product.catalog.DisplayMode;
import egr.eai.product.catalog.InvalidCatalogDataException;
import egr.eai.product.catalog.ScoredCatalogNode;
import egr.eai.product.catalog.SearchFlag;
import egr.eai.product.catalog.SearchParameterSet;
import egr.eai.product.catalog.TopCatalogNodes;
import egr.eai.product.catalog.Visibility;
import egr.epr.LanguageTag;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageMap;
import egr.generic.Pair;
import egr.generic.SortedArrayMap;
import egr.generic.SortedArraySet;
import egr.generic.Util;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.CharacterUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.simple.SimpleQueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.IndexSearcher.TooManyClauses;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.automaton.TooComplexToDeterminizeException;

abstract class SearchIndexBase {
  private static final char LANG_TAG_SEP = '@';
  static final String BAN_FIELD = "ban";
  static final String SERIES_FIELD = "series";
  static final String CATPKG_FIELD = "catpkg";
  static final String ARTPKG_FIELD = "artpkg";
  static final String DESCRIPTOR_FIELD = "descriptor";
  static final String CATEGORY_FIELD = "category";
  // Prefixes of the per-language fields, followed by the language tag
  static final String TEXT_FIELD_PREFIX = "_text" + LANG_TAG_SEP;
  static final String KEYWORD_FIELD_PREFIX = "_keyword" + LANG_TAG_SEP;
  static final String FOLDER_FIELD_PREFIX = "_folder" + LANG_TAG_SEP;

  /**
   * Fields matched by exact term in the filter clauses below; NODE_TYPE_FIELD holds
   * STRUCTURE_NODE_TYPE or CATALOG_NODE_TYPE.
   */
  static final String NODE_TYPE_FIELD = "_node_type";
  static final String STRUCT_ITEM_ID_FIELD = "_struct_item_id";
  static final String CATALOG_ITEM_ID_FIELD = "_catalog_item_id";
  static final String ITEM_TYPE_FIELD = "_item_type";
  static final String VIEW_FIELD = "_view";
  static final String VISIBILITY_FIELD = "_visibility";

  // Values of NODE_TYPE_FIELD
  static final String STRUCTURE_NODE_TYPE = "structure";
  static final String CATALOG_NODE_TYPE = "catalog";

  protected final CatalogManager m_catMng;
  // Supported languages, corresponding to index of Lucene fields in m_textFields[],
  // m_keywordFields[]:
  protected final LanguageMap<Integer> m_languages;
  protected final ImmutableList<String> m_textFields;
  protected final ImmutableList<String> m_keywordFields;
  protected final ImmutableList<String> m_folderFields;
  protected final CatalogDataAnalyzer m_analyzer;

  /**
   * Volatile so a searcher stored by getSearcher is visible to other threads, which read it
   * without locking.
   */
  private volatile IndexSearcher m_searcher;
  /**
   * Visibility lists that displayModeQuery turns into MUST, SHOULD or MUST_NOT term clauses on
   * VISIBILITY_FIELD.
   */
  private static final List<Visibility> VIS_PLANNING_2D =
      Immutable.asList(Visibility.Planning, Visibility.TwoDim);
  private static final List<Visibility> VIS_PLANNING_3D =
      Immutable.asList(Visibility.Planning, Visibility.ThreeDim);
  private static final List<Visibility> VIS_CONFIGURATION =
      Immutable.singletonList(Visibility.Configuration);
  private static final List<Visibility> VIS_ALL =
      Immutable.asList(Visibility.ThreeDim, Visibility.TwoDim,
                       Visibility.Planning, Visibility.Configuration);
  private static final List<Visibility> VIS_NOT_BASKET =
      Immutable.singletonList(Visibility.NotBasket);

  /**
   * Each language gets the next free index, map.size(), so indexes run 0..n-1 in the set's
   * iteration order. For example, {de, en} maps de to 0 and en to 1, with m_textFields holding
   * "_text@de" and "_text@en" at those positions.
   */
  protected SearchIndexBase(CatalogManager catMng, Set<LanguageTag> languages) {
    assert (catMng != null);
    m_catMng = catMng;
    int languageCount = languages.size();
    LanguageMap<Integer> map = new LanguageMap<>(languageCount);
    String[] textFields = new String[languageCount];
    String[] keywordFields = new String[languageCount];
    String[] folderFields = new String[languageCount];
    int index = 0;
    for (LanguageTag lang : languages) {
      index = map.size();
      // put returning a previous value means the tag was already in the map, which is treated as
      // an internal error.
      if (map.put(lang, index) != null) {
        throw new AssertionError();
      }
      textFields[index] = TEXT_FIELD_PREFIX + lang.toString();
      keywordFields[index] = KEYWORD_FIELD_PREFIX + lang.toString();
      folderFields[index] = FOLDER_FIELD_PREFIX + lang.toString();
    }
    m_languages = map.asImmutableMap();
    m_textFields = Immutable.copy(textFields);
    m_keywordFields = Immutable.copy(keywordFields);
    m_folderFields = Immutable.copy(folderFields);
    m_analyzer = CatalogDataAnalyzer.getInstance(catMng);
  }

  /**
   * Query and filter may each be empty, but not both. When both are present, the query clause
   * (MUST) scores the hits and the filter clause (FILTER) only restricts them without changing
   * scores.
   */
  public TopCatalogNodes simpleSearch(SearchParameterSet params,
                                      int firstHitPos, int maxHits)
    throws ArgumentException, CatalogDatabaseException {
    try {
      Flags<SearchFlag> searchFlags = params.getFlags();
      // Folder names are searched only with FolderText and when view items are wanted or catalog
      // items are not. For example, FolderText plus CatalogItems alone leaves folders out.
      boolean searchFolders = searchFlags.test(SearchFlag.FolderText) &&
                              (searchFlags.test(SearchFlag.ViewItems)
                               || !searchFlags.test(SearchFlag.CatalogItems));
      Query queryQuery = parseQuery(params.getLanguages(), params.getQuery(), searchFolders);
      Query filterQuery = parseFilter(params);
      Query query;
      if (queryQuery == null) {
        if (filterQuery == null)
          throw new ArgumentException("search", "at least one of query or filter must be specified");
        query = filterQuery;
      } else if (filterQuery == null) {
        query = queryQuery;
      } else {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        builder.add(queryQuery, Occur.MUST);
        builder.add(filterQuery, Occur.FILTER);
        query = builder.build();
      }
      return search(params, query, firstHitPos, maxHits);
    } catch (TooManyClauses | TooComplexToDeterminizeException ex) {
      throw new ArgumentException("search.query", ex, "query too complex");
    }
  }

  protected abstract Set<String> getViewNames();

  protected abstract Set<String> getDefaultViewNames();

  protected abstract IndexReader getReader() throws CatalogDataAccessException;

  protected abstract SearchIndex getLeafSearchIndex(int docNum);


  /**
   * An empty query string returns null so that simpleSearch can run a filter-only search.
   */
  private Query parseQuery(List<LanguageTag> preferredLanguages,
                           String queryString, boolean searchFolders)
    throws ArgumentException {
    if (queryString.isEmpty())
      return null;
    // null means none of the preferred languages is indexed. Otherwise the entry's value selects
    // the keyword, text and folder field for that language.
    Map.Entry<LanguageTag, Integer> langField = m_languages.lookupEntry(preferredLanguages);
    if (langField == null)
      throw new ArgumentException("search.languages", "no indexed languages found");
    int language = langField.getValue();
    Map<String, Float> weights = new SortedArrayMap(3);
    // Field boosts: BAN ranks highest, then keywords, then texts, then folder names
    weights.put(BAN_FIELD, 5.0F);
    weights.put(m_keywordFields.get(language), 2.0F);
    weights.put(m_textFields.get(language), 1.0F);
    // Folder names get a quarter of the text weight, so a folder match alone ranks below any text
    // match of equal strength.
    if (searchFolders) {
      weights.put(m_folderFields.get(language), 0.25F);
    }
    // Fuzzy and prefix terms are lowercased with Lucene's CharacterUtils before the parent builds
    // the query, so "Tab*" searches for the prefix "tab".
    SimpleQueryParser parser = new SimpleQueryParser(m_analyzer, weights) {
      @Override
      protected Query newFuzzyQuery(String text, int maxEdits) {
        String lowerText = toLowerCase(text);
        return super.newFuzzyQuery(lowerText, maxEdits);
      }

      @Override
      protected Query newPrefixQuery(String prefix) {
        String lowerPrefix = toLowerCase(prefix);
        return super.newPrefixQuery(lowerPrefix);
      }

      private String toLowerCase(String text) {
        char[] array = text.toCharArray();
        CharacterUtils.toLowerCase(array, 0, array.length);
        return new String(array);
      }
    };
    return parser.parse(queryString);
  }

  /**
   * An empty filter returns null. A ParseException from FilterParser becomes an ArgumentException
   * under "search.filter" carrying its message.
   */
  private Query parseFilter(SearchParameterSet params)
    throws ArgumentException, CatalogDatabaseException {
    String filter = params.getFilter();
    if (filter.isEmpty())
      return null;
    try {
      boolean allowWildcards = params.getFlags().isSet(SearchFlag.WildcardsInFilter);
      FilterParser parser = new FilterParser(allowWildcards);
      return parser.parse(filter);
    } catch (ParseException ex) {
      throw new ArgumentException("search.filter", ex.getMessage());
    }
  }

  /**
   * Returns the page starting at firstHitPos with at most maxHits nodes, plus Lucene's total hit
   * count.
   */
  private TopCatalogNodes search(SearchParameterSet params, Query query,
                                 int firstHitPos, int maxHits)
    throws ArgumentException, CatalogDatabaseException {
    // null from applyFilter means no node type can match, so an empty result with total 0 is
    // returned without querying Lucene.
    query = applyFilter(params, query);
    if (query == null) {
      return new TopCatalogNodes(Immutable.emptyList(), 0L);
    }
    // Deduplication always starts from the first hit, so paging is refused in that mode.
    if (params.getFlags().test(SearchFlag.RemoveDuplicates)) {
      if (firstHitPos != 0) {
        throw new ArgumentException("firstHitPos", "must be zero if RemoveDuplicates is set");
      }
      return searchNoDups(params, query, maxHits);
    }
    IndexSearcher searcher = getSearcher();
    List<ScoredCatalogNode> nodes = new ArrayList<>();
    List<ScoreDoc> scoreDocs;
    SearchHitCache hitCache = m_catMng.getSearchHitCache();
    int skipLucHits = firstHitPos;
    ScoreDoc lastHit = null;
    // When the hit cache holds a hit at a position p before firstHitPos, the search resumes after
    // it and skips only the hits in between. For example, firstHitPos 50 with a cached hit at 39
    // skips 50 - 40 = 10 hits and asks for 10 + maxHits. Without a cached hit, the search fetches
    // firstHitPos + maxHits hits from the start.
    if (firstHitPos > 0) {
      Pair<Integer, ScoreDoc> lastCachedHit = hitCache.getPreviousHit(this, params, firstHitPos);
      if (lastCachedHit != null) {
        skipLucHits = firstHitPos - (lastCachedHit.getFirst() + 1);
        lastHit = lastCachedHit.getSecond();
      }
    }
    try {
      TopDocs topDocs;
      if (lastHit == null) {
        topDocs = searcher.search(query, skipLucHits + maxHits);
      } else {
        topDocs = searcher.searchAfter(lastHit, query, skipLucHits + maxHits);
      }
      scoreDocs = Immutable.wrap(topDocs.scoreDocs);
      // Drops the skipped leading hits. If Lucene returned no more than the number to skip, the
      // page is empty.
      if (skipLucHits > 0) {
        int size = scoreDocs.size();  // MAY be less than skipLucHits + maxHits
        if (skipLucHits >= size) {
          scoreDocs = Immutable.emptyList();
        } else {
          scoreDocs = scoreDocs.subList(skipLucHits, size);
        }
      }
      // Records this page's hits under its start position so a later page can resume after them.
      hitCache.storeLastHit(this, params, scoreDocs, firstHitPos);
      StoredFields sf = searcher.storedFields();
      for (ScoreDoc scoreDoc : scoreDocs) {
        AbstractCatalogNode node = docIdToNode(sf, scoreDoc.doc);
        ScoredCatalogNode scoredNode = new ScoredCatalogNode(node, scoreDoc.score);
        nodes.add(scoredNode);
      }
      return new TopCatalogNodes(nodes, topDocs.totalHits.value);
    } catch (IOException ex) {
      throw new CatalogDataAccessException(ex, "search failed (I/O exception)");
    }
  }

  /**
   * Fetches batches of maxHits hits, each continuing after the last hit seen, and keeps only the
   * first node for each DedupKey. It stops once maxHits distinct nodes are collected or Lucene
   * returns an empty batch. The LinkedHashMap keeps nodes in the order first seen, which is
   * descending score order.
   */
  private TopCatalogNodes searchNoDups(SearchParameterSet params,
                                       Query query, int maxHits)
    throws CatalogDatabaseException {
    try {
      IndexSearcher searcher = getSearcher();
      StoredFields sf = searcher.storedFields();
      Map<DedupKey, ScoredCatalogNode> nodes = new LinkedHashMap<>();
      long luceneHits = 0;
      long luceneHitsSearched = 0;
      Iterator<ScoreDoc> hitIt = Collections.emptyIterator();
      ScoreDoc lastHit = null;
      eachLuceneHit:
      for (; nodes.size() < maxHits; ) {
        if (!hitIt.hasNext()) {
          TopDocs tsd = (lastHit == null) ?
                        searcher.search(query, maxHits) :
                        searcher.searchAfter(lastHit, query, maxHits);
          luceneHits = tsd.totalHits.value;
          if (tsd.scoreDocs.length == 0)
            break eachLuceneHit;
          hitIt = Util.gNewIterator(tsd.scoreDocs);
        }
        ScoreDoc scoredDoc = hitIt.next();
        luceneHitsSearched += 1;
        AbstractCatalogNode node = docIdToNode(sf, scoredDoc.doc);
        DedupKey key = new DedupKey(node.getCatalog().getCatalogId(), node.getCatalogPackageId(),
                                    node.getNodeKey());
        // A duplicate key keeps the earlier, higher-scoring entry and ignores the later hit.
        nodes.computeIfAbsent(key, idKey -> new ScoredCatalogNode(node, scoredDoc.score));
        lastHit = scoredDoc;
      }
      int nodesCount = nodes.size();
      long totalHits;
      // Fewer than maxHits distinct nodes means the hits ran out, so the count is exact. Otherwise
      // the total is estimated: for example, 200 Lucene hits with 20 distinct nodes among 40
      // searched gives 200 * 0.5 = 100, and the estimate is never below the count actually found.
      if (nodesCount < maxHits) {
        totalHits = nodesCount;
      } else {
        // Extrapolate the total from the share of unique nodes among the Lucene hits searched.
        totalHits = Math.max((long) (luceneHits *
                                     ((double) nodesCount / (double) luceneHitsSearched)),
                             nodesCount);
      }
      return new TopCatalogNodes(nodes.values(), totalHits);
    } catch (IOException ex) {
      throw new CatalogDataAccessException(ex, "search failed (I/O exception)");
    }
  }

  /**
   * Asks the leaf index that owns the document number to build a catalog item node first and then
   * a structure item node. A document yielding neither is treated as invalid catalog data.
   */
  private AbstractCatalogNode docIdToNode(StoredFields sf, int docID)
    throws CatalogDatabaseException, IOException {
    AbstractCatalogNode catalogNode;
    SearchIndex leafIndex = getLeafSearchIndex(docID);
    Document doc = sf.document(docID);
    catalogNode = leafIndex.getCatalogItemNode(doc);
    if (catalogNode != null)
      return catalogNode;
    catalogNode = leafIndex.getStructureItemNode(doc);
    if (catalogNode != null)
      return catalogNode;
    throw new InvalidCatalogDataException(
      "index entry has neither 'CatItemId' nor 'StructItemId' field");
  }

  /**
   * Builds the searcher from getReader on first use and stores it in the volatile field for later
   * calls.
   */
  private IndexSearcher getSearcher() throws CatalogDataAccessException {
    IndexSearcher searcher = m_searcher;
    if (searcher == null) {
      synchronized (this) {
        searcher = new IndexSearcher(getReader());
        m_searcher = searcher;
      }
    }
    return searcher;
  }

  /**
   * Each helper appends its clauses to filters. Because && short-circuits, a false from
   * nodeTypeQuery skips the other two and yields null, meaning nothing can match.
   */
  private Query applyFilter(SearchParameterSet params, Query
    query) {
    ArrayList<Query> filters = new ArrayList<>(4);
    if (!(nodeTypeQuery(params, filters) && displayModeQuery(
      params.getDisplayMode(), filters) && itemTypeQuery(params.getItemTypes(), filters)))
      return null;
    if (filters.isEmpty()) {
      return query;
    } else {
      BooleanQuery.Builder builder = new BooleanQuery.Builder();
      builder.add(query, Occur.MUST);
      for (Query filter : filters) {
        builder.add(filter, Occur.FILTER);
      }
      return builder.build();
    }
  }

  /**
   * mask bit 0x1 stands for ViewItems and bit 0x2 for CatalogItems. Views are looked up unless
   * only catalog items are wanted. With no matching views, a view-only search returns false, and
   * any other combination falls back to catalog nodes only.
   */
  private boolean nodeTypeQuery(SearchParameterSet params,
                                ArrayList<Query> filters) {
    Flags<SearchFlag> flags = params.getFlags();
    int mask = 0;
    if (flags.isSet(SearchFlag.ViewItems))
      mask |= 0x1;
    if (flags.isSet(SearchFlag.CatalogItems))
      mask |= 0x2;
    Set<String> views = Collections.emptySet();
    if (mask != 0x2) {
      views = getViewsToSearch(params);
      if (views.isEmpty()) {
        // No matching views: nothing to search unless catalog nodes may be searched
        if (mask == 0x1)
          return false;
        else
          mask = 0x2;
      }
    }
    switch (mask) {
      // Neither flag set: the filter allows structure nodes of the chosen views plus catalog nodes
      // tagged with none of those views.
      case 0x0:
        {
          // filters += ((view structure nodes = views)
          //             ∪ (catalog nodes not in views))
          Query structQuery = buildStructureNodeQuery(views);
          BooleanQuery.Builder catBuilder = new BooleanQuery.Builder();
          catBuilder.add(new TermQuery(new Term(NODE_TYPE_FIELD, CATALOG_NODE_TYPE)), Occur.MUST);
          for (String view : views) {
            catBuilder.add(new TermQuery(new Term(VIEW_FIELD, view)), Occur.MUST_NOT);
          }
          BooleanQuery catNodesQuery = catBuilder.build();
          BooleanQuery.Builder builder = new BooleanQuery.Builder();
          builder.add(structQuery, Occur.SHOULD);
          builder.add(catNodesQuery, Occur.SHOULD);
          filters.add(builder.build());
        }
        break;

      case 0x1:
        // filters += (view structure nodes = views)
        filters.add(buildStructureNodeQuery(views));
        break;

      case 0x2:
        // filters += (view nodes: node_type = catalog)
        filters.add(new TermQuery(new Term(NODE_TYPE_FIELD, CATALOG_NODE_TYPE)));
        break;

      // Both flags set: when the views are all views, no clause is added and every node type
      // passes; otherwise structure nodes of the chosen views or any catalog node pass.
      case 0x3:
        if (views.size() == getViewNames().size()) {
          assert (views.containsAll(getViewNames()));
          // filters += ()
        } else {
          // filters += ((view structure nodes = views)
          //             ∪ (view nodes: node_type = catalog))
          Query structQuery = buildStructureNodeQuery(views);
          TermQuery catNodesQuery = new TermQuery(new Term(NODE_TYPE_FIELD, CATALOG_NODE_TYPE));
          BooleanQuery.Builder builder;
          builder = new BooleanQuery.Builder();
          builder.add(structQuery, Occur.SHOULD);
          builder.add(catNodesQuery, Occur.SHOULD);
          filters.add(builder.build());
        }
        break;

      default:
        throw new AssertionError(mask);
    }
    return true;
  }

  /**
   * An empty request yields the default views. "*" or a request covering every view yields all
   * views. Otherwise the result is the requested names that are known views, in the order of
   * getViewNames; unknown names are dropped, so {a, x} against views {a, b} gives {a}.
   */
  private Set<String> getViewsToSearch(SearchParameterSet params) {
    Set<String> requestedViews = params.getViews();
    if (requestedViews.isEmpty()) {
      return getDefaultViewNames();
    }
    Set<String> allViews = getViewNames();
    if (requestedViews.contains("*") || requestedViews.containsAll(allViews)) {
      return allViews;
    }
    // A single match is returned as a singleton, and a SortedArraySet is created only once a
    // second match is found.
    String lastView = null;
    SortedArraySet<String> shouldViews = null;
    for (String view : allViews) {
      if (requestedViews.contains(view)) {
        if (lastView == null) {
          lastView = view;
        } else {
          if (shouldViews == null) {
            shouldViews = new SortedArraySet<>(allViews.size());
            shouldViews.add(lastView);
          }
          shouldViews.add(view);
        }
      }
    }
    if (shouldViews != null) {
      return shouldViews;
    } else {
      return (lastView == null) ? Collections.emptySet() : Collections.singleton(lastView);
    }
  }

  /**
   * Requires at least one view. A set as large as the full view set is taken to be the full set
   * and needs only the node-type term; otherwise the node type must match together with any one of
   * the views.
   */
  private Query buildStructureNodeQuery(Set<String> views) {
    assert (!views.isEmpty());
    TermQuery nodeTypeQuery = new TermQuery(new Term(NODE_TYPE_FIELD, STRUCTURE_NODE_TYPE));
    if (views.size() == getViewNames().size()) {
      assert (views.containsAll(getViewNames()));
      return nodeTypeQuery;
    } else {
      // Find the views to search
      BooleanQueryBuilder viewBuilder = new BooleanQueryBuilder(VIEW_FIELD);
      for (String viewName : views) {
        viewBuilder.addClause(viewName, Occur.SHOULD);
      }
      BooleanQuery.Builder builder = new BooleanQuery.Builder();
      builder.add(nodeTypeQuery, Occur.MUST);
      builder.add(viewBuilder.getQuery(), Occur.MUST);
      return builder.build();
    }
  }

  /**
   * Undefined and All add no clause. The other modes require every mustVis value, at least one
   * shouldVis value when no MUST clause is present, and no mustNotVis value. For example,
   * Configuration requires Configuration and excludes NotBasket, while Planning2D requires both
   * Planning and TwoDim.
   */
  private boolean displayModeQuery(DisplayMode displayMode, ArrayList<Query> filters) {
    List<Visibility> mustVis = Immutable.emptyList();
    List<Visibility> shouldVis = Immutable.emptyList();
    List<Visibility> mustNotVis = Immutable.emptyList();
    switch (displayMode) {
      case Undefined:
      case All:
        return true;

      case Planning2D:
        mustVis = VIS_PLANNING_2D;
        break;

      case Planning3D:
        mustVis = VIS_PLANNING_3D;
        break;

      case Configuration:
        mustVis = VIS_CONFIGURATION;
        mustNotVis = VIS_NOT_BASKET;
        break;

      case CAD:
        mustVis = VIS_CONFIGURATION;
        break;

      case AllVisible:
        shouldVis = VIS_ALL;
        break;

      case AllVisibleBasket:
        shouldVis = VIS_ALL;
        mustNotVis = VIS_NOT_BASKET;
        break;

      default:
        throw new AssertionError(displayMode);
    }

    // filters += (mustVis all must + shouldVis at least one should + not mustNotVis)
    BooleanQueryBuilder visBuilder = new BooleanQueryBuilder(VISIBILITY_FIELD);
    for (Visibility vis : mustVis) {
      visBuilder.addClause(vis.name(), Occur.MUST);
    }
    for (Visibility vis : shouldVis) {
      visBuilder.addClause(vis.name(), Occur.SHOULD);
    }
    for (Visibility vis : mustNotVis) {
      visBuilder.addClause(vis.name(), Occur.MUST_NOT);
    }
    filters.add(visBuilder.getQuery());
    return true;
  }

  /**
   * No selected item types means no restriction. Otherwise a node passes if its item type is any
   * selected type, added in enum declaration order.
   */
  private boolean itemTypeQuery(Flags<CatalogItemType> itemTypes,
                                ArrayList<Query> filters) {
    if (itemTypes.isEmpty())
      return true;
    BooleanQueryBuilder typeBuilder = new BooleanQueryBuilder(ITEM_TYPE_FIELD);
    for (CatalogItemType itemType : CatalogItemType.values()) {
      if (itemTypes.isSet(itemType)) {
        typeBuilder.addClause(itemType.name(), Occur.SHOULD);
      }
    }
    filters.add(typeBuilder.getQuery());
    return true;
  }

  /**
   * Builds clauses on one field without wrapping a lone term. The first non-MUST_NOT term is kept
   * as a plain TermQuery with its occur remembered. A second term, or any MUST_NOT term, switches
   * to a BooleanQuery that re-adds the kept term first, because a negation cannot stand alone as a
   * term query.
   */
  private static final class BooleanQueryBuilder {
    private final String m_field;
    private Query m_query;
    private Occur m_occur;
    private BooleanQuery.Builder m_builder;

    BooleanQueryBuilder(String field) {
      m_field = field;
    }

    void addClause(String value, Occur occur) {
      TermQuery tq = new TermQuery(new Term(m_field, value));
      Query query = m_query;
      BooleanQuery.Builder builder = m_builder;
      if (query != null || builder != null || occur == Occur.MUST_NOT) {
        if (builder == null) {
          m_builder = builder = new BooleanQuery.Builder();
          if (query != null) {
            builder.add(query, m_occur);
          }
        }
        builder.add(tq, occur);
      } else {
        m_query = tq;
        m_occur = occur;
      }
    }

    /**
     * Returns the built BooleanQuery when one was started, else the single kept term, which is
     * null if no clause was added.
     */
    Query getQuery() {
      BooleanQuery.Builder builder = m_builder;
      if (builder != null) {
        return builder.build();
      } else {
        return m_query;
      }
    }
  }
}
