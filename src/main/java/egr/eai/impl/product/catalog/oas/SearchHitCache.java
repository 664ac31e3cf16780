package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.SearchParameterSet;
import egr.generic.Pair;
import egr.generic.SortedArrayMap;
import egr.generic.Util;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.lucene.search.ScoreDoc;

/**
 * Remembers, for each index and search-parameter set, the last hit seen at result positions, so a
 * later page request can resume from the nearest earlier known hit. Entries live in an
 * insertion-ordered LinkedHashMap. storeLastHit re-inserts each entry it stores, so the front
 * holds the least recently stored. It evicts expired entries from the front, and the oldest entry
 * when the size limit is reached. An entry for a MultiSearchIndex holds a reference from acquire,
 * given back on dispose, so the index stays open while cached hits point into it.
 */
public final class SearchHitCache
{
    public synchronized void clear()
    {
        for (var val : m_cache.values()) {
            val.dispose();
        }
        m_cache.clear();
    }

    synchronized Pair<Integer,ScoreDoc> getPreviousHit (SearchIndexBase index,
        SearchParameterSet search, int before)
    {
        var val = m_cache.get (new Key (index,search));

        if (val == null) {
            return null;
        }
        // headMap keeps positions strictly below before. For example, with positions 9 and 19
        // stored, before 25 gives 19, before 19 gives 9, and before 5 gives null.
        var hitMap = val.getHits().headMap (before);

        if (hitMap.isEmpty()) {
            return null;
        }
        var doc = hitMap.lastKey();

        // The hit is copied so callers cannot change the cached ScoreDoc.
        return new Pair<> (doc,copy (hitMap.get (doc)));
    }

    synchronized void storeLastHit (SearchIndexBase index, SearchParameterSet search,
        List<ScoreDoc> hits, int start)
    {
        if (hits.isEmpty()) {
            return;
        }
        var key = new Key (index,search);
        // Removing and later putting the entry moves it to the end of insertion order.
        var val = m_cache.remove (key);
        long now = System.currentTimeMillis();
        var lastTriple = (Value) null;

        if (val == null) {
            // Creating a value acquires a MultiSearchIndex and throws IllegalStateException if
            // that index is already closed.
            val = new Value (now,index);
        }
        else {
            val.setTimestamp (now);
        }
        try {
            var i = m_cache.values().iterator();

            // drop expired entries from the oldest end
            while (i.hasNext()) {
                lastTriple = i.next();
                // Entries are ordered by store time, so the first unexpired entry ends the scan.
                if (now - lastTriple.getTimestamp() < MAX_CACHE_ENTRY_LIFETIME) {
                    break;
                }
                i.remove();
                lastTriple.dispose();
                lastTriple = null;
            }
            // When the cache is still full, the oldest remaining entry, which the iterator just
            // returned, is dropped. For example, with the limit at 200, 200 live entries shrink to
            // 199, and the put below restores 200.
            if (m_cache.size() >= MAX_CACHE_SIZE) {
                assert lastTriple != null;
                i.remove();
                lastTriple.dispose();
                assert m_cache.size() == MAX_CACHE_SIZE - 1;
            }
            int lastHitIdx = hits.size() - 1;

            // Only the page's last hit is stored, under its absolute position; for example, start
            // 20 with 10 hits stores position 29.
            val.addHit (start + lastHitIdx,hits.get (lastHitIdx));
            m_cache.put (key,val);
        }
        catch (Throwable e) {
            // The entry is out of the map at this point, so on any failure it is disposed through
            // Util.gCatchAll to give back its index reference, and the error is rethrown.
            Util.gCatchAll (e,val::dispose);
            throw e;
        }
    }

    private static final class Key
    {
        Key (SearchIndexBase index, SearchParameterSet search)
        {
            m_index = index;
            m_search = search;
            // The index is matched by identity and the search by equals, so the hash combines an
            // identity hash with the search's own hash.
            m_hashCode = System.identityHashCode (index) ^ search.hashCode();
        }

        @Override
        public boolean equals (Object obj)
        {
            return obj instanceof Key key
                && (m_index == key.m_index && m_search.equals (key.m_search));
        }

        @Override
        public int hashCode()
        {
            return m_hashCode;
        }

        private final SearchIndexBase m_index;
        private final SearchParameterSet m_search;
        private final int m_hashCode;
    }

    private static final class Value
    {
        Value (long timestamp, SearchIndexBase index)
        {
            m_timestamp = timestamp;
            m_hits = new SortedArrayMap<> (4);

            // Only multi indices are reference-counted, because only they can be closed while hits
            // still point into them.
            if (index instanceof MultiSearchIndex multiIndex) {
                if (!multiIndex.acquire()) {
                    throw new IllegalStateException ("multi search index already closed");
                }
                m_index = multiIndex;
            }
            else {
                m_index = null;
            }
        }

        void dispose()
        {
            if (m_index != null) {
                m_index.release();
            }
        }

        long getTimestamp()
        {
            return m_timestamp;
        }

        void setTimestamp (long timestamp)
        {
            m_timestamp = timestamp;
        }

        SortedArrayMap<Integer,ScoreDoc> getHits()
        {
            return m_hits;
        }

        void addHit (int doc, ScoreDoc hit)
        {
            m_hits.put (doc,copy (hit));
        }

        private final MultiSearchIndex m_index;
        private long m_timestamp;
        private final SortedArrayMap<Integer,ScoreDoc> m_hits;
    }

    private static ScoreDoc copy (ScoreDoc hit)
    {
        return new ScoreDoc (hit.doc,hit.score,hit.shardIndex);
    }

    private final LinkedHashMap<Key,Value> m_cache = new LinkedHashMap<> ();

    /**
     * Lifetime in milliseconds, read from a system property, defaulting to 600000 (ten minutes).
     */
    private static final long MAX_CACHE_ENTRY_LIFETIME = Long.getLong (SearchHitCache.class.getName()
        + ".maxCacheEntryLifetime",10 * 60000);
    /**
     * Read from a system property, defaulting to 200 and clamped to at least 1, so eviction always
     * has room for the new entry.
     */
    private static final int MAX_CACHE_SIZE = Math.max (1,Integer.getInteger (
        SearchHitCache.class.getName() + ".maxCacheSize",200));
}
