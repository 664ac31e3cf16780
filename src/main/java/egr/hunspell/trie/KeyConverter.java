/*
 * Base for converting keys to and from bit streams; cast checks objects against the key class
 * given at construction.
 */
package egr.hunspell.trie;

/**
 * Converts keys to BitStreams and back.
 */
public abstract class KeyConverter<K> {

    protected KeyConverter(Class<K> type) {
        m_class = type;
    }

    public K cast(Object key) {
        return m_class.cast(key);
    }

    public abstract BitStream serialize(K key);

    public abstract K deserialize(BitStream bitStrm);

    private final Class<K> m_class;

}
