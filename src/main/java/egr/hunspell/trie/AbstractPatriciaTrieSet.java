/*
 * Keeps a set of keys in a PatriciaTrie with no values. add and contains turn a key into a bit
 * stream through the key converter and insert or look up that stream, size and clear pass straight
 * to the trie, and iteration walks the trie's leaves, turning each leaf's key bits back into a
 * key.
 */
package egr.hunspell.trie;

import static egr.generic.Util.gCheckNonNullArg;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A set whose keys are stored as bit streams in a {@link PatriciaTrie} without values; the key
 * converter turns keys into bit streams and back. Keys can't be removed, only all at once.
 */
public abstract class AbstractPatriciaTrieSet<K> extends AbstractSet<K> {

  private final PatriciaTrie<Void> m_trie;
  private final KeyConverter<K> m_keyConverter;

  protected AbstractPatriciaTrieSet (Allocator allocator, KeyConverter<K> keyConverter) {
    m_trie = new PatriciaTrie<>(Void.class, allocator);
    m_keyConverter = gCheckNonNullArg(keyConverter, "keyConverter");
  }

  @Override
  public int size () {
    return m_trie.size();
  }

  /**
   * Throws ClassCastException for a key that is not of the converter's type.
   */
  @Override
  public boolean contains (Object key) {
    return m_trie.lookup(m_keyConverter.serialize(m_keyConverter.cast(key))) != null;
  }

  @Override
  public boolean add (K key) {
    return m_trie.insert(m_keyConverter.serialize(key));
  }

  @Override
  public void clear () {
    m_trie.clear();
  }

  @Override
  public Iterator<K> iterator () {
    return new KeyIterator();
  }

  private final class KeyIterator extends TrieIteratorBase implements Iterator<K> {

    KeyIterator () {
      super(m_trie.allocator(), m_trie.rootNodeId());
    }

    @Override
    public K next () {
      // nextLeaf must move to the next leaf before keyBits reads the bits of that leaf, so these
      // two calls keep this order.
      nextLeaf();
      return m_keyConverter.deserialize(keyBits());
    }
  }
}
