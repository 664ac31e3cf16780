/*
 * Collects key/value replacement pairs in a fixed-capacity array: add decodes and normalizes each
 * pair into an Entry, and a single freeze call after all adds runs setFallbacks on every stored
 * entry and blocks further adds. Iteration covers only the filled slots.
 */
package egr.hunspell;

import static egr.generic.Util.gNewIterator;

import java.util.Iterator;

final class ReplacementTable
    implements Iterable<ReplacementTable.Entry>
{
    ReplacementTable(int n) {
        m_table = new Entry[n];
    }

    // Iterable

    @Override
    public Iterator<Entry> iterator() {
        return gNewIterator(m_table, 0, m_numEntries);
    }

    /**
     * Throws when the table is frozen or full. Returns false, storing nothing, for an empty value
     * or for a key that decode, given '^' and '$', maps to no type.
     */
    boolean add(String key, String val) {
        if (m_frozen || m_numEntries == m_table.length)
            throw new IllegalStateException();
        if (val.isEmpty())
            return false;
        final var type = Replacement.Type.decode(key, '^', '$');
        if (type != null && !val.isEmpty()) {
            // Note: returns the same numer of characters.
            final var normKey = Util.replace(type.strip(key), '_', ' ');
            assert normKey.length != 0;
            // Underscores become spaces in both the stripped key and the value, so "a_b" is stored
            // as "a b".
            final var normVal = Util.replace(val.toCharArray(), '_', ' ');
            m_table[m_numEntries++] = new Entry(normKey, type, normVal);
            return true;
        } else
            return false;
    }

    void freeze() {
        if (m_frozen)
            throw new IllegalStateException();
        for (int i = 0; i < m_numEntries; ++i)
            m_table[i].setFallbacks();
        m_frozen = true;
    }

    private final Entry[] m_table;
    private int           m_numEntries;
    private boolean       m_frozen;

    final class Entry
        extends Replacement
    {
        Entry(char[] key, Replacement.Type type, char[] val) {
            assert key != null && val.length != 0;
            m_pattern = new ImmutableStringView(key);
            set(type, new ImmutableStringView(val));
        }

        StringView getPattern() {
            return m_pattern;
        }

        private final StringView m_pattern;
    }
}
