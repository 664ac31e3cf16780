/*
 * Builds an in-memory Lucene index of one catalog when constructed, then serves it read-only
 * through the search logic of SearchIndexBase. The inner IndexBuilder first walks every view's
 * structure tree and then iterates all catalog items, adding one document per item that has text.
 * The structure pass must run first because it records, per catalog item, which views reference
 * it, and the catalog pass reads that record to add view terms. After building, the constructor
 * logs the index size and build time. Callers get the reader lazily through getReader, which opens
 * it once and caches it.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.fw.ILogger;
import egr.eai.product.catalog.CatalogDataAccessException;
import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.DescriptorType;
import egr.eai.product.catalog.ICatalogText;
import egr.eai.product.catalog.InvalidCatalogDataException;
import egr.eai.product.catalog.TextPurpose;
import egr.eai.product.catalog.Visibility;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.epr.CommonCleaner;
import egr.epr.LanguageTag;
import egr.generic.Algorithm;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.Pair;
import egr.generic.Stopwatch;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;

public final class SearchIndex extends SearchIndexBase {

    /**
     * Taken from the static counter, so each instance created in this JVM gets a distinct value
     * starting at 1.
     */
    private final int m_uniqueId;
    private final OASCatalog m_catalog;
    private final Directory m_directory;
    /**
     * Volatile so the double-checked locking in getReader publishes a fully opened reader to other
     * threads without them taking the lock.
     */
    private volatile IndexReader m_reader;

    private final static AtomicInteger s_nextUniqueId = new AtomicInteger();

    /**
     * Builds the whole index before returning, so a constructed instance is always complete; any
     * IOException from Lucene is rethrown as CatalogDataAccessException.
     */
    SearchIndex(OASCatalog catalog) throws CatalogDatabaseException {
        super(catalog.getCatalogManager(), catalog.getLanguages());

        Stopwatch sw = Stopwatch.startNew();

        m_uniqueId = s_nextUniqueId.incrementAndGet();
        m_catalog = catalog;
        m_directory = new ByteBuffersDirectory();

        // The try-with-resources closes the IndexWriter even when building fails, and closing it
        // commits the added documents so a later DirectoryReader.open sees them.
        try (IndexBuilder builder = new IndexBuilder()) {
            builder.buildIndex();
        } catch (IOException e) {
            throw new CatalogDataAccessException(e, "index database access error");
        }

        ILogger logger = Logger.get(catalog.getApp(), LOG_FACILITY.get());

        long indexSize = 0;

        // Sums the lengths of all directory files for the log message only; a file that disappears
        // between listing and measuring is skipped, and any other I/O failure merely leaves the
        // total incomplete.
        try {
            for (String filename : m_directory.listAll()) {
                try {
                    indexSize += m_directory.fileLength(filename);
                } catch (FileNotFoundException | NoSuchFileException e) {
                    logger.debug(e);
                }
            }
        } catch (IOException e) {
            logger.debug(e);
        }

        // elapsed() is treated as nanoseconds here, so dividing by 1e9 gives the seconds printed
        // below.
        double indexTime = sw.elapsed() / 1e9;
        String dbName = catalog.getCatalogDatabaseName();

        // Rounds up to whole KBytes, e.g. 1025 bytes gives (1025 + 1023) / 1024 = 2.
        logger.info("index of '%s' consumes %d KBytes", dbName, (indexSize + 1023) / 1024);
        logger.info("indexing of '%s' took %.3f seconds", dbName, indexTime);
    }

    public int getUniqueId() {
        return m_uniqueId;
    }

    OASCatalog getCatalog() {
        return m_catalog;
    }

    /**
     * Returns null when the document has no stored structure id, which is the case for documents
     * built from catalog items, so callers can try both getters on any hit.
     */
    AbstractCatalogNode getStructureItemNode(Document doc) throws CatalogDatabaseException {
        IndexableField idField = doc.getField("_struct_item_id");

        if (idField == null) {
            return null;
        }

        Number idNumber = idField.numericValue();

        if (idNumber == null) {
            throw new InvalidCatalogDataException("field 'StructItemId' of index entry does not have a numeric value");
        }

        int id = idNumber.intValue();

        return m_catalog.fetchStructureNode(id);
    }

    /**
     * Catalog-item documents carry only the item id, so the fetched item is wrapped in a
     * HiddenNode instead of being looked up as a structure node.
     */
    AbstractCatalogNode getCatalogItemNode(Document doc) throws CatalogDatabaseException {
        IndexableField idField = doc.getField("_catalog_item_id");

        if (idField == null) {
            return null;
        }

        Number idNumber = idField.numericValue();

        if (idNumber == null) {
            throw new InvalidCatalogDataException("field 'CatItemId' of index entry does not have a numeric value");
        }

        int id = idNumber.intValue();
        AbstractCatalogItem catalogItem = m_catalog.fetchCatalogItem(id);

        return new HiddenNode(m_catalog, catalogItem);
    }

    /**
     * Unlike getReader, this never opens the reader; it only fails fast if getReader has not run
     * yet.
     */
    IndexReader getExistingReader() {
        if (m_reader == null) {
            throw new IllegalStateException("index reader has not been constructed yet");
        }

        return m_reader;
    }

    @Override
    protected Set<String> getViewNames() {
        return m_catalog.getViewNames();
    }

    @Override
    protected Set<String> getDefaultViewNames() {
        // An empty default view name means there is no default view, giving an empty set rather
        // than a set holding "".
        String viewName = m_catalog.getDefaultViewName();

        if (viewName.isEmpty()) {
            return Collections.emptySet();
        }

        return Collections.singleton(viewName);
    }

    @Override
    protected IndexReader getReader() throws CatalogDataAccessException {
        IndexReader reader = m_reader;

        // Double-checked locking: the unlocked read is the fast path, and the second read under
        // the lock keeps two threads from both opening a reader.
        if (reader == null) {
            synchronized (this) {
                reader = m_reader;

                if (reader == null) {
                    try {
                        reader = DirectoryReader.open(m_directory);
                        m_reader = reader;

                        // The reader is handed to CommonCleaner together with this index, so
                        // nothing here closes it explicitly.
                        CommonCleaner.registerCloseable(this, reader);
                    } catch (IOException e) {
                        throw new CatalogDataAccessException(e, "%s: failed to open search index", m_catalog.getCatalogDatabaseName());
                    }
                }
            }
        }

        return reader;
    }

    @Override
    protected SearchIndex getLeafSearchIndex(int docId) {
        return this;
    }

    /**
     * This class handles building the entire search index.
     */
    private final class IndexBuilder implements Closeable {

        /**
         * Opened with OpenMode.CREATE, so any prior content of the directory is discarded.
         */
        private final IndexWriter m_indexWriter;
        /**
         * These three lists are scratch buffers reused by indexText, indexKeywords and the synonym
         * lookup, cleared at the start of each use; they are separate so that nested calls do not
         * clobber a list still being iterated.
         */
        private final ArrayList<TextItem> m_textItems = new ArrayList<>();
        private final ArrayList<String> m_descrIds = new ArrayList<>();
        private final ArrayList<Synonym> m_synonyms = new ArrayList<>();
        private final Comparator<Synonym> m_synonymComparator;
        private final List<String> m_viewNames;
        /**
         * Maps a catalog item id to a bit set of the views whose structure trees reference it, one
         * bit per index into m_viewNames.
         */
        private final HashMap<Integer, byte[]> m_catItemViews = new HashMap<>();
        /**
         * Memo of getAllCategories: category descriptor id to the sorted, duplicate-free list of
         * itself plus all transitive base categories.
         */
        private final HashMap<String, List<String>> m_allCategories = new HashMap<>();

        IndexBuilder() throws IOException {
            IndexWriterConfig config = new IndexWriterConfig(m_analyzer);

            config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
            m_indexWriter = new IndexWriter(m_directory, config);
            m_synonymComparator = (s1, s2) -> s1.getLanguage().compareTo(s2.getLanguage());
            m_viewNames = Immutable.copy(m_catalog.getViewNames());
        }

        @Override
        public void close() throws IOException {
            m_indexWriter.close();
        }

        /**
         * Structure items must be indexed before catalog items, because indexCatalogItems reads
         * m_catItemViews, which indexStructureItems fills.
         */
        void buildIndex() throws CatalogDatabaseException, IOException {
            indexStructureItems();
            indexCatalogItems();
        }

        private void indexStructureItems() throws CatalogDatabaseException, IOException {
            int numViews = m_viewNames.size();

            for (int viewIndex = 0; viewIndex < numViews; viewIndex++) {
                // A fresh FolderText per view, so folder text from one view's tree never reaches
                // another view's documents.
                FolderText folderText = new FolderText();

                for (Integer rootNodeId : m_catalog.fetchRootNodeIds(m_viewNames.get(viewIndex))) {
                    indexStructureItem(viewIndex, folderText, m_catalog.fetchStructureNode(rootNodeId));
                }
            }
        }

        /**
         * Depth-first: indexes the node, records its view membership, recurses into children, then
         * restores folderText. Only nodes with children snapshot the folder text lengths and pass
         * a non-null folderText to indexText, so only folder nodes append their texts for
         * descendants to inherit.
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        private void indexStructureItem(
            int viewIndex, FolderText folderText, StructureNode structureItem
        ) throws CatalogDatabaseException, IOException {
            List children = m_catalog.fetchStructureNodes(structureItem.getId());
            int[] folderTextLength = children.isEmpty() ? null : folderText.getLength();
            Document doc = createDocument(structureItem, viewIndex, folderText, folderTextLength != null);

            if (doc != null) {
                m_indexWriter.addDocument(doc);
            }

            AbstractCatalogItem catItem = structureItem.getCatalogItem();

            if (catItem != null) {
                Integer catItemId = Integer.valueOf(catItem.getId());
                byte[] views = m_catItemViews.get(catItemId);

                if (views == null) {
                    // One bit per view rounded up to whole bytes, e.g. 10 views gives (10 + 7) >>>
                    // 3 = 2 bytes.
                    views = new byte[(m_viewNames.size() + Byte.SIZE - 1) >>> 3];
                    m_catItemViews.put(catItemId, views);
                }

                // Sets bit viewIndex: for viewIndex 9 that is byte 9 >>> 3 = 1, bit 9 & 7 = 1.
                views[viewIndex >>> 3] |= 1 << (viewIndex & (Byte.SIZE - 1));
            }

            for (StructureNode child : (List<StructureNode>) children) {
                indexStructureItem(viewIndex, folderText, child);
            }

            // Truncating back to the snapshot removes this folder's own text, so siblings see only
            // their common ancestors' text.
            if (folderTextLength != null) {
                folderText.setLength(folderTextLength);
            }
        }

        private void indexCatalogItems() throws CatalogDatabaseException, IOException {
            try (CatalogItemIterator iter = m_catalog.newCatalogItemIterator()) {
                AbstractCatalogItem catItem;

                while ((catItem = iter.nextItem()) != null) {
                    Document doc = createDocument(catItem);

                    if (doc != null) {
                        m_indexWriter.addDocument(doc);
                    }
                }
            }
        }

        /**
         * Returns null when neither the node nor its catalog item has text, so textless nodes get
         * no document. The folder field is added before indexText appends this node's text, so it
         * holds only ancestor text.
         */
        private Document createDocument(
            StructureNode structureItem, int viewIndex, FolderText folderText, boolean hasChildren
        ) throws CatalogDatabaseException {
            AbstractCatalogItem catItem = structureItem.getCatalogItem();
            int textId = structureItem.getTextId();
            int catItemTextId = ((catItem != null) ? catItem.getTextId() : 0);

            if (textId == 0 && catItemTextId == 0) {
                return null;
            }

            PackageId catPkgId = structureItem.getCatalogPackageId();
            Document doc = new Document();

            doc.add(new StringField("_node_type", "structure", Field.Store.NO));
            doc.add(new StoredField("_struct_item_id", structureItem.getId()));
            doc.add(new StringField("catpkg", catPkgId.toString(), Field.Store.NO));
            doc.add(new StringField("_view", m_viewNames.get(viewIndex), Field.Store.NO));
            doc.add(new StringField("_item_type", structureItem.getItemType().name(), Field.Store.NO));

            indexVisibility(doc, structureItem.getVisibility());
            indexFolderText(doc, folderText);
            indexText(doc, textId, catItemTextId, hasChildren ? folderText : null);

            if (catItem != null) {
                indexKeywords(doc, catItem.getId());
                indexArticleData(doc, catItem);
            }

            return doc;
        }

        /**
         * Items with text id 0 are not indexed; view terms come only from the bits recorded during
         * the structure pass, and an item referenced by no structure node gets no _view term.
         */
        private Document createDocument(AbstractCatalogItem catItem) throws CatalogDatabaseException {
            int textId = catItem.getTextId();

            if (textId == 0) {
                return null;
            }

            int catItemId = catItem.getId();
            PackageId catPkgId = catItem.getCatalogPackageId();
            Document doc = new Document();

            doc.add(new StringField("_node_type", "catalog", Field.Store.NO));
            doc.add(new StoredField("_catalog_item_id", catItemId));
            doc.add(new StringField("catpkg", catPkgId.toString(), Field.Store.NO));
            doc.add(new StringField("_item_type", catItem.getItemType().name(), Field.Store.NO));

            indexViews(doc, catItemId);
            indexVisibility(doc, catItem.getVisibility());
            indexText(doc, textId, 0, null);
            indexKeywords(doc, catItemId);
            indexArticleData(doc, catItem);

            return doc;
        }

        private void indexViews(Document doc, int catItemId) {
            byte[] views = m_catItemViews.get(catItemId);

            if (views == null) {
                return;
            }

            // Walks the bit set: m is the mask within the current byte, and shifting the byte mask
            // past bit 7 yields 0, which loads the next byte. With 10 views, views 0 to 7 read
            // byte 0 and views 8 and 9 read byte 1.
            byte b = 0;
            byte m = 0;
            int numViews = m_viewNames.size();

            for (int view = 0; view < numViews; view++) {
                if (m == 0) {
                    b = views[view >>> 3];
                    m = 1;
                }

                if ((b & m) != 0) {
                    doc.add(new StringField("_view", m_viewNames.get(view), Field.Store.NO));
                }

                m <<= 1;
            }
        }

        private void indexVisibility(Document doc, Flags<Visibility> visibility) {
            for (Visibility vis: Visibility.values()) {
                if (visibility.isSet(vis)) {
                    doc.add(new StringField("_visibility", vis.name(), Field.Store.NO));
                }
            }
        }

        private void indexFolderText(Document doc, FolderText folderText) {
            // Adds one folder field per configured language, even when the accumulated text is
            // empty.
            for (Map.Entry<LanguageTag, Integer> entry: m_languages.entrySet()) {
                String field = m_folderFields.get(entry.getValue());
                String text = folderText.get(entry.getValue());

                doc.add(new TextField(field, text, Field.Store.NO));
            }
        }

        /**
         * Merges the node's and its catalog item's texts into one sorted list. The grouping loop
         * below and the binary search in lookupTextItem both depend on the comparator ordering by
         * purpose and, within a purpose, by language.
         */
        private void indexText(Document doc, int textId, int catItemTextId, FolderText folderText) throws CatalogDatabaseException {
            ArrayList<TextItem> textItems = m_textItems;

            textItems.clear();
            m_catalog.fetchText(textId, textItems);

            if (catItemTextId != 0) {
                m_catalog.fetchText(catItemTextId, textItems);
            }

            Collections.sort(textItems, ICatalogText.COMPARATOR);

            // Algorithm.gUnique with the same comparator is applied only here, when two text sets
            // were merged.
            if (catItemTextId != 0) {
                Algorithm.gUnique(textItems, ICatalogText.COMPARATOR);
            }

            // Splits the sorted list into runs of equal purpose: i0 is the run start and the inner
            // while advances i to the first item with a different purpose.
            for (int i = 0, size = textItems.size(), i0; i < size; ) {
                i0 = i;
                TextPurpose purpose = textItems.get(i).getPurpose();

                while (++i < size && textItems.get(i).getPurpose().equals(purpose)) {}

                indexText(doc, textItems, i0, i, folderText);
            }
        }

        private void indexText(
            Document doc,
            ArrayList<TextItem> textItems,
            int from,
            int to,
            FolderText folderText
        ) {
            // For each configured language, falls back through its parent tags until a text is
            // found, and indexes only that first match under the configured language's field. With
            // no match in any ancestor, nothing is added for that language.
            for (Map.Entry<LanguageTag, Integer> entry: m_languages.entrySet()) {
                LanguageTag lang = entry.getKey();

                do {
                    TextItem textItem = lookupTextItem(textItems, from, to, lang);

                    if (textItem != null) {
                        String field = m_textFields.get(entry.getValue());
                        String text = textItem.getText();

                        doc.add(new TextField(field, text, Field.Store.NO));

                        if (folderText != null) {
                            folderText.append(entry.getValue(), text);
                        }

                        break;
                    }
                } while ((lang = lang.getParent()) != null);
            }
        }

        /**
         * Iterating descrIds is unaffected by the nested calls, which use m_synonyms and
         * m_allCategories but never m_descrIds.
         */
        private void indexKeywords(Document doc, int catItemId) throws CatalogDatabaseException {
            ArrayList<String> descrIds = m_descrIds;

            descrIds.clear();

            m_catalog.fetchDescriptorIds(catItemId, descrIds);

            for (String id: descrIds) {
                doc.add(new StringField("descriptor", id, Field.Store.NO));

                // Category descriptors additionally contribute every transitive base category as a
                // category term.
                if (m_catalog.fetchDescriptorType(id) == DescriptorType.Category) {
                    indexCategories(doc, id);
                }

                indexKeywords(doc, id);
            }
        }

        private void indexCategories(Document doc, String catDescrId) throws CatalogDatabaseException {
            for (String category: getAllCategories(catDescrId)) {
                doc.add(new StringField("category", category, Field.Store.NO));
            }
        }

        /**
         * Synonyms are sorted by language only, so each language's names form one contiguous run.
         * As with texts, a configured language falls back through parent tags, but here every
         * synonym of the first matching language is indexed.
         */
        private void indexKeywords(Document doc, String descrId) throws CatalogDatabaseException {
            ArrayList<Synonym> synonyms = m_synonyms;

            synonyms.clear();
            m_catalog.fetchSynonyms(descrId, synonyms);
            Collections.sort(synonyms, m_synonymComparator);

            for (Map.Entry<LanguageTag, Integer> entry: m_languages.entrySet()) {
                LanguageTag lang = entry.getKey();

                do {
                    int i = lookupFirstSynonym(synonyms, lang);

                    if (i >= 0) {
                        String field = m_keywordFields.get(entry.getValue());
                        int size = synonyms.size();

                        // Indexes the run from its first element until the language changes or the
                        // list ends.
                        do {
                            Synonym synonym = synonyms.get(i);

                            if (!synonym.getLanguage().equals(lang)) {
                                break;
                            }

                            doc.add(new TextField(field, synonym.getName(), Field.Store.NO));
                        } while (++i < size);

                        break;
                    }
                } while ((lang = lang.getParent()) != null);
            }
        }

        private void indexArticleData(Document doc, AbstractCatalogItem catItem) throws CatalogDatabaseException {
            if (catItem instanceof ArticleItem) {
                ArticleItem artItem = (ArticleItem) catItem;
                PackageId artPkgId = artItem.getArticlePackageId();

                doc.add(new StringField("artpkg", artPkgId.toString(), Field.Store.NO));

                String seriesId = artItem.getSeriesId();

                if (!seriesId.isEmpty()) {
                    doc.add(new StringField("series", seriesId, Field.Store.NO));
                }

                String articleNum = artItem.getArticleNumber();

                // Empty article numbers, and those starting with '@', are left out of the ban
                // field.
                if (!articleNum.isEmpty() && articleNum.charAt(0) != '@') {
                    doc.add(new TextField("ban", articleNum, Field.Store.NO));
                }
            }
        }

        /**
         * Binary search over the half-open range [from, to), which must be sorted by language; it
         * returns any item with an equal language, or null.
         */
        private TextItem lookupTextItem(ArrayList<TextItem> textItems, int from, int to, LanguageTag lang) {
            while (from < to) {
                int index = (from + to) / 2;
                TextItem textItem = textItems.get(index);
                int cmp = textItem.getLanguage().compareTo(lang);

                if (cmp == 0) {
                    return textItem;
                } else if (cmp < 0) {
                    from = index + 1;
                } else {
                    to = index;
                }
            }

            return null;
        }

        /**
         * Binary search on the whole list, then steps back to the first synonym of the run so the
         * caller can scan it forward; -1 means the language is absent.
         */
        private int lookupFirstSynonym(ArrayList<Synonym> synonyms, LanguageTag lang) {
            int from = 0;
            int to = synonyms.size();

            while (from < to) {
                int index = (from + to) / 2;
                Synonym synonym = synonyms.get(index);
                int cmp = synonym.getLanguage().compareTo(lang);

                if (cmp == 0) {
                    while (index > 0 && synonyms.get(index - 1).getLanguage().equals(lang)) {
                        --index;
                    }

                    return index;
                } else if (cmp < 0) {
                    from = index + 1;
                } else {
                    to = index;
                }
            }

            return -1;
        }

        /**
         * Iterative post-order traversal using the deque as a LIFO stack, since push and poll both
         * work at its head. A pair with null children is a first visit: its base ids are fetched,
         * the pair is pushed back with them, and unmemoized children are pushed above it so they
         * finish first. A pair with children combines them. If A has base B and B has none, B
         * yields [B] and then A yields [A, B].
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        private List<String> getAllCategories(String catDescrId) throws CatalogDatabaseException {
            List<String> allCategories = m_allCategories.get(catDescrId);

            if (allCategories == null) {
                ArrayDeque<Pair<String, List<String>>> stack = new ArrayDeque<>();

                stack.push(new Pair<>(catDescrId, null));

                Pair<String, List<String>> pair;

                while ((pair = stack.poll()) != null) {
                    String id = pair.getFirst();
                    List childrenIds = pair.getSecond();

                    if (childrenIds == null) {
                        childrenIds = m_catalog.fetchBaseCategoryIds(id);
                        stack.push(new Pair<>(id, (List<String>) childrenIds));

                        for (Object childId: childrenIds) {
                            if (!m_allCategories.containsKey(childId)) {
                                stack.push(new Pair<>((String) childId, null));
                            }
                        }
                    } else {
                        // A category without bases gets an immutable single-element list;
                        // otherwise the combined list is sorted and passed to Algorithm.gUnique
                        // because bases may share ancestors.
                        if (childrenIds.isEmpty()) {
                            allCategories = Collections.singletonList(id);
                        } else {
                            allCategories = new ArrayList<>(1 + childrenIds.size());
                            allCategories.add(id);

                            for (Object childId: childrenIds) {
                                allCategories.addAll(m_allCategories.get((String) childId));
                            }

                            Collections.sort(allCategories);
                            Algorithm.gUnique(allCategories);
                        }

                        m_allCategories.put(id, allCategories);
                    }
                }
            }

            return allCategories;
        }

        /**
         * Holds, per language index, the space-joined texts of the folders on the current path;
         * getLength and setLength give the enter and leave snapshot used by indexStructureItem.
         */
        private final class FolderText {

            private final String[] m_textMap;

            FolderText() {
                m_textMap = new String[m_languages.size()];
                Arrays.fill(m_textMap, "");
            }

            int[] getLength() {
                int size = m_textMap.length;
                int[] length = new int[size];

                for (int i = 0; i < size; i++) {
                    length[i] = m_textMap[i].length();
                }

                return length;
            }

            /**
             * Relies on the text only having grown since the snapshot, since substring throws if a
             * stored length exceeds the current text.
             */
            void setLength(int[] length) {
                assert length.length == m_textMap.length;

                String[] textMap = m_textMap;

                for (int i = 0, size = textMap.length; i < size; i++) {
                    textMap[i] = textMap[i].substring(0, length[i]);
                }
            }

            /**
             * Empty texts are skipped so no stray separator spaces appear.
             */
            void append(int langIndex, String text) {
                if (!text.isEmpty()) {
                    String currentText = m_textMap[langIndex];

                    m_textMap[langIndex] = (currentText.isEmpty() ? text : (currentText + ' ' + text));
                }
            }

            String get(int langIndex) {
                return m_textMap[langIndex];
            }
        }
    }

}
