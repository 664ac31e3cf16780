/*
 * Combines several sub-indices into one searchable index by wrapping their readers in a Lucene
 * MultiReader. View names, default view names and languages are merged from all sub-indices when
 * the index is built. The combined reader is opened lazily on the first getReader call, and
 * document ids from it are mapped back to the owning sub-index through the reader's sub-reader
 * position. Lifetime is governed by a reference count: acquire increments it, and close or release
 * decrement it. Dropping the last reference closes the combined reader and notifies the catalog
 * manager. The count starts at 0, so closing without a prior acquire throws IllegalStateException.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.fw.ILogger;
import egr.eai.impl.product.catalog.CatalogManager;
import egr.eai.product.catalog.CatalogDataAccessException;
import egr.eai.util.Logger;
import egr.epr.LanguageTag;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.SortedArraySet;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;

public final class MultiSearchIndex extends SearchIndexBase implements AutoCloseable
{
    /**
     * Zero or more while open, -1 after the last reference was dropped; acquire and decRef change
     * it only through compare-and-set loops.
     */
    private final AtomicInteger m_refCnt;
    private final ImmutableList<SearchIndex> m_subIndices;
    private final Set<String> m_viewNames;
    private final Set<String> m_defViewNames;
    /**
     * Stays null until getReader creates it; volatile so the unsynchronized first read in
     * getReader sees a fully built reader.
     */
    private volatile MultiIndexReader m_reader;

    private final class MultiIndexReader extends MultiReader
    {
        MultiIndexReader (IndexReader[] subReaders) throws IOException
        {
            // Passing false means closing this reader leaves the sub-readers open, since they stay
            // owned by their sub-indices.
            super (subReaders,false);
        }

        int getSubReaderIndex (int docId)
        {
            // Returns the position of the sub-reader holding docId, which matches the position in
            // m_subIndices because getSubIndexReaders fills the array in list order.
            return readerIndex (docId);
        }

        List<? extends IndexReader> getSubReaders ()
        {
            return getSequentialSubReaders();
        }
    }

    public MultiSearchIndex (CatalogManager catMng, List<SearchIndex> subIndices)
    {
        // mergeLanguages is static because it must run before any field of this instance is set.
        super (catMng,mergeLanguages (subIndices));

        m_refCnt = new AtomicInteger (0);
        m_subIndices = Immutable.copy (subIndices);

        SortedArraySet<String> viewNames = new SortedArraySet<> (4);
        SortedArraySet<String> defViewNames = new SortedArraySet<> (4);

        // Sets union the names, so a view offered by several sub-indices appears once.
        for (var subIndex : subIndices) {
            viewNames.addAll (subIndex.getViewNames());
            defViewNames.addAll (subIndex.getDefaultViewNames());
        }
        m_viewNames = Collections.unmodifiableSet (viewNames);
        m_defViewNames = Collections.unmodifiableSet (defViewNames);
    }

    @Override
    public void close() throws CatalogDataAccessException
    {
        try {
            decRef();
        }
        catch (IOException e) {
            throw new CatalogDataAccessException (e,"failed to close multi search index");
        }
    }

    /**
     * Returns false once the index is closed, so a caller must not use it then; for example, a
     * count of 2 becomes 3 and true is returned, while -1 returns false unchanged.
     */
    public boolean acquire()
    {
        int refCnt;

        // a negative reference count marks the index as closed
        do {
            if ((refCnt = m_refCnt.get()) < 0) {
                return false;
            }
        }
        while (!m_refCnt.compareAndSet (refCnt,refCnt + 1));
        return true;
    }

    /**
     * Same decrement as close, but an IOException from closing the reader is logged instead of
     * thrown; SearchHitCache entries call this when disposed.
     */
    void release()
    {
        try {
            decRef();
        }
        catch (IOException e) {
            ((ILogger) Logger.get (m_catMng.getApplication(),LOG_FACILITY.get())).err (e,"failed to close multi search index");
        }
    }

    public List<SearchIndex> getSubIndices()
    {
        return m_subIndices;
    }

    @Override
    protected Set<String> getViewNames()
    {
        return m_viewNames;
    }

    @Override
    protected Set<String> getDefaultViewNames()
    {
        return m_defViewNames;
    }

    /**
     * Double-checked locking: only the first caller to find m_reader null builds the reader, and
     * concurrent callers wait on the monitor and then reuse it.
     */
    @Override
    protected IndexReader getReader() throws CatalogDataAccessException
    {
        var reader = m_reader;

        if (reader == null) {
            synchronized (this) {
                reader = m_reader;
                if (reader == null) {
                    try {
                        m_reader = reader = new MultiIndexReader (getSubIndexReaders());
                    }
                    catch (IOException e) {
                        throw new CatalogDataAccessException (e,"failed to open multi search index");
                    }
                }
            }
        }
        return reader;
    }

    @Override
    protected SearchIndex getLeafSearchIndex (int docId)
    {
        // Reads m_reader directly, so getReader must already have built it; docId must come from a
        // search over that reader.
        var subReaderIdx = m_reader.getSubReaderIndex (docId);
        var subIndex = m_subIndices.get (subReaderIdx);

        // Checks that the sub-index still serves the same reader instance that was wrapped into
        // the combined reader.
        assert subIndex.getExistingReader() == m_reader.getSubReaders().get (subReaderIdx);
        return subIndex;
    }

    /**
     * For example, a count of 2 becomes 1 and nothing is closed, while a count of 1 becomes -1 and
     * triggers the close. A count of 0 or -1 throws IllegalStateException.
     */
    private void decRef() throws IOException
    {
        int refCnt;
        int newRefCnt;

        // dropping the last reference marks the index as closed (-1)
        do {
            if ((refCnt = m_refCnt.get()) <= 0) {
                throw new IllegalStateException();
            }
            if ((newRefCnt = refCnt - 1) == 0) {
                newRefCnt = -1;
            }
        }
        while (!m_refCnt.compareAndSet (refCnt,newRefCnt));

        if (newRefCnt == -1) {
            // The finally block makes sure the catalog manager is notified even if closing the
            // reader throws.
            try {
                if (m_reader != null) {
                    m_reader.close();
                }
            }
            finally {
                m_catMng.multiSearchIndexClosed (this);
            }
        }
    }

    private IndexReader[] getSubIndexReaders() throws CatalogDataAccessException
    {
        // The array keeps the order of m_subIndices, which getSubReaderIndex relies on.
        var subReaders = new IndexReader[m_subIndices.size()];
        int i = 0;

        for (var subIndex : m_subIndices) {
            subReaders[i++] = subIndex.getReader();
        }
        assert i == subReaders.length;

        return subReaders;
    }

    /**
     * Returns an empty set for no sub-indices; otherwise returns the union of each sub-index's
     * catalog languages, seeded from the first one.
     */
    private static Set<LanguageTag> mergeLanguages (List<SearchIndex> subIndices)
    {
        var subIndexIt = subIndices.iterator();

        if (!subIndexIt.hasNext()) {
            return Collections.emptySet();
        }
        var languages = new SortedArraySet<LanguageTag> (subIndexIt.next().getCatalog().getLanguages());
        while (subIndexIt.hasNext()) {
            languages.addAll (subIndexIt.next().getCatalog().getLanguages());
        }
        return languages;
    }
}
