/*
 * Set of String keys that falls back to a FlatHeapAllocator and a StringKeyConverter when these
 * are not given, with all behaviour in AbstractPatriciaTrieSet.
 */
package egr.hunspell.trie;

public final class PatriciaTrieSet extends AbstractPatriciaTrieSet<String> {
  public PatriciaTrieSet () {
    this(new FlatHeapAllocator(), new StringKeyConverter());
  }

  public PatriciaTrieSet (Allocator allocator) {
    this(allocator, new StringKeyConverter());
  }

  public PatriciaTrieSet (Allocator allocator, KeyConverter<String> keyConverter) {
    super(allocator, keyConverter);
  }
}
