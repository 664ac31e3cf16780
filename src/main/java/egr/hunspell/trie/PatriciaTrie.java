/*
 * Stores a set of bit-string keys as a Patricia trie whose nodes are packed into int words of an
 * Allocator, with id 0 meaning no node; a subclass that encodes values turns it into a map. Lookup
 * and insert walk down from m_root with a NodeReader, matching each node's bit prefix and then
 * spending one key bit to pick a child. When an insert diverges inside a node, it builds a twin
 * holding the shared prefix and two children, points the parent's slot at that twin and frees the
 * old node. No stored key may be a prefix of another, so inserts that would create one throw.
 * compact copies every reachable node into a fresh allocator, optionally sharing equal leaves and
 * freezing the trie, after which inserts and clear are refused.
 */
package egr.hunspell.trie;

import static egr.generic.Util.gCheckNonNullArg;

import egr.generic.IntHolder;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Patricia trie keyed by bit streams. Nodes live in an {@link Allocator}; a node id is the node
 * address for leaves and the complement of the address for twin (inner) nodes.
 */
public class PatriciaTrie<V> {

  // Constructor fields
  private final Class<V> m_valueType;
  /**
   * Not final: compact swaps in the allocator that holds the copied nodes.
   */
  private Allocator m_alloc;

  // Trie state
  private int m_root;
  /**
   * Count of stored keys; m_root above is 0 for an empty trie, otherwise a leaf or twin node id.
   */
  private int m_size;
  /**
   * Set only by compact(true); once set, inserts and clear throw and compact returns at once.
   */
  private boolean m_frozen;

  public PatriciaTrie (Class<V> valueType, Allocator allocator) {
    m_valueType = gCheckNonNullArg(valueType, "valueType");
    m_alloc = gCheckNonNullArg(allocator, "alloc");
  }

  //region Public Interface

  public final int size () {
    return m_size;
  }

  public final boolean isEmpty () {
    return m_size == 0;
  }

  public void clear () {
    if (m_frozen) {
      throw new UnsupportedOperationException();
    }
    // Dropping the root and compacting with no live nodes swaps in a fresh, empty allocator
    // instead of freeing nodes one by one.
    m_root = 0;
    m_size = 0;
    compact(false);
  }

  /**
   * Returns the reader positioned on the leaf whose key equals the whole stream, or null; a key
   * that ends at a twin or runs past a leaf is not found.
   */
  final public NodeReader lookup (BitStream key) {
    int nref = m_root;
    if (nref == 0) {
      return null;
    }
    NodeReader node = newNodeReader();
    node.init(nref);
    do {
      if (!node.checkPrefixMatch(key)) {
        return null;
      }
      if (key.end()) {
        return node.isLeaf() ? node : null;
      }
      if (node.isLeaf()) {
        return null;
      }
      // Consumes one key bit to choose the child, then loops to match that child's prefix.
      node.descent(key.next());
    }
    while (true);
  }

  /**
   * Allowed only when the value type is Void; returns true if the key was added and false if it
   * was already present.
   */
  final public boolean insert (BitStream key) {
    if (m_frozen) {
      throw new IllegalStateException();
    }
    if (m_valueType != Void.class) {
      throw new UnsupportedOperationException();
    }

    // Handle empty trie case
    int root = m_root;
    if (root == 0) {
      assert(m_size == 0);
      m_root = allocLeaf(key);
      m_size = 1;
      return true;
    }

    // Iterate nodes along insert path until a non-matching node is found
    NodeReader node = newNodeReader();
    node.init(root);
    // Address of the word holding the current node's id, or 0 while at the root; finishInsert
    // rewrites that word.
    int parent = 0;
    do {
      // A non-negative result is the offset in this node's prefix where the key diverges or runs
      // out; a negative one means the whole prefix matched.
      int matchLen = node.consumeMatchingPrefix(key);
      boolean end = key.end();
      if (matchLen >= 0) {
        insertNode(node, parent, key, matchLen, end);
        return true;
      }
      if (node.isLeaf()) {
        if (!end) {
          throw new IllegalArgumentException("existing key is prefix of inserted key");
        }
        return false; // Key exists
      }
      // A key that ends at a twin would be a prefix of every leaf below it.
      if (end) {
        throw new IllegalArgumentException("inserted key is prefix of existing key");
      }
      // descent returns the address of the chosen child slot, which becomes the slot to patch if a
      // split happens further down.
      parent = node.descent(key.next());
    }
    while (true);
  }

  /**
   * For non-Void values: returns true for a new key; for an existing key it rewrites the leaf with
   * the new value and returns false.
   */
  final public boolean insertOrUpdate (BitStream key, V value) {
    if (m_frozen) {
      throw new IllegalStateException();
    }
    if (m_valueType == Void.class) {
      throw new UnsupportedOperationException();
    }

    // Handle empty trie case
    int root = m_root;
    if (root == 0) {
      assert(m_size == 0);
      m_root = allocLeaf(key, value);
      m_size = 1;
      return true;
    }

    // Iterate nodes along insert path until a non-matching node is found
    NodeReader node = newNodeReader();
    node.init(root);
    int parent = 0;
    do {
      int matchLen = node.consumeMatchingPrefix(key);
      boolean end = key.end();
      if (matchLen >= 0) {
        insertNode(node, parent, key, matchLen, end, value);
        return true;
      }
      if (node.isLeaf()) {
        if (!end) {
          throw new IllegalArgumentException("existing key is prefix of inserted key");
        }
        // updateLeaf leaves the node untouched when encodeValue returns null.
        updateLeaf(node, parent, value);
        return false; // Key exists
      }
      if (end) {
        throw new IllegalArgumentException("inserted key is prefix of existing key");
      }
      parent = node.descent(key.next());
    }
    while (true);
  }

  //endregion Public Interface

  public final void compact (boolean freeze) {
    if (m_frozen) {
      return;
    }

    // Create temp allocator to copy live data
    Allocator alloc = m_alloc.newAllocator(freeze);

    // Do the compaction
    int oldRoot = m_root;
    int newRoot = 0;
    if (oldRoot != 0) {
      IntQueue nodeQueue = new IntQueue();
      // Queue entries are pairs: the old node id, then the address in the new allocator of the
      // word to patch with the copy's id (0 for the root).
      nodeQueue.append(oldRoot).append(0); // Store node id and ref to fix

      Allocator oldAlloc = m_alloc;
      // When freezing, leaf copies go through NodeDeduplicator, so several parents may end up
      // referencing one leaf.
      NodeDeduplicator dedup = (!freeze) ? null : new NodeDeduplicator(oldAlloc, alloc);

      while (!nodeQueue.isEmpty()) {
        int oldId = nodeQueue.remove();
        int oldRefToFix = nodeQueue.remove();

        NodeReader node = newNodeReader();
        node.init(oldId);
        int addr = node.address();
        int size = node.size();

        // Copy the node into the new allocator
        int newId = -1;
        if (node.isLeaf()) {
          int newAddr = (dedup != null)
              ? dedup.dedup(addr, size)
              : alloc.allocateCopy(oldAlloc, addr, size);
          newId = leafNodeId(newAddr);
        }
        else {
          int newAddr = alloc.allocateCopy(oldAlloc, addr, size);
          // The copied twin still holds old child ids in its slots; both children are queued at
          // the front with those slot addresses, right pushed first so the left child comes next,
          // giving a depth-first pre-order copy.
          nodeQueue.prepend(newAddr + node.rightChildOffs()).prepend(node.right());
          nodeQueue.prepend(newAddr + node.leftChildOffs()).prepend(node.left());
          newId = twinNodeId(newAddr);
        }

        // Fix the parent reference or set the new root
        if (oldRefToFix == 0) {
          newRoot = newId;
        }
        else {
          alloc.set(oldRefToFix, newId);
        }
      }
      assert(newRoot != 0);
    }

    // Shrink a frozen allocator and switch over to the new allocator
    if (freeze) {
      alloc.shrink();
    }
    m_alloc = alloc;
    m_root = newRoot;
    m_frozen = freeze;
  }

  //region Dump Helpers

  public final void dump (PrintWriter out) {
    // Prints nodes depth-first, left before right: each id with its bit count and bits, and for
    // twins the two child ids.
    out.printf("root: %d\n", m_root);
    IntQueue queue = new IntQueue();
    if (m_root != 0) {
      queue.prepend(m_root);
    }
    NodeReader node = newNodeReader();
    while (!queue.isEmpty()) {
      int id = queue.remove();
      node.init(id);
      BitStream bits = node.bits();
      out.printf("%6d: %d ", id, bits.remaining());
      while (!bits.end()) {
        out.print(bits.next() ? '1' : '0');
      }
      out.printf("\n");
      if (node.isTwin()) {
        int left = node.left();
        int right = node.right();
        out.printf("        %d, %d\n", left, right);
        queue.prepend(right).prepend(left);
      }
    }
  }

  public final void dumpMemoryStats (PrintWriter out) {
    m_alloc.dumpStats(out);
  }

  /**
   * Prints one row per node bit length (length, count, running total), then estimates the padding
   * the word encoding wastes.
   */
  public final void dumpBitLengthHistogram (PrintWriter out) {

    // Return if empty trie
    if (m_root == 0) {
      return;
    }

    // Traverse nodes computing bit length histogram (shared leaves are counted once)
    TreeMap<Integer, IntHolder> hist = new TreeMap<>();
    IntQueue queue = new IntQueue();
    queue.prepend(m_root);
    NodeReader node = newNodeReader();
    // Only a frozen trie can share leaves, so only then is a visited set kept to avoid counting a
    // leaf twice.
    HashSet<Integer> visited = (m_frozen) ? new HashSet<>() : null;
    while (!queue.isEmpty()) {
      int id = queue.remove();
      node.init(id);
      if (node.isLeaf() && visited != null && !visited.add(id)) {
        continue;
      }
      hist.computeIfAbsent(node.bitLength(), integer -> new IntHolder()).value += 1;
      if (node.isTwin()) {
        int left = node.left();
        queue.prepend(node.right());
        queue.prepend(left);
      }
    }

    // Calculate histogram table formatting parameters
    int maxbin = hist.lastKey();
    // Column widths are digit counts of the largest bit length, the count in the first row, and
    // the total node count, which bounds the running-sum column.
    int mincount = hist.firstEntry().getValue().value;
    int maxcount = hist.values().stream().mapToInt(c -> c.value).reduce(0, Integer::sum);
    int colw0 = (int)Math.log10(maxbin) + 1;
    int colw1 = (int)Math.log10(mincount) + 1;
    int colw2 = (int)Math.log10(maxcount) + 1;
    String rowFormat = String.format(Locale.ROOT, "%%%dd: %%%dd  %%%dd\n", colw0, colw1, colw2);

    // Print histogram table and compute overhead
    int sum = 0;
    long overheadBits = 0;
    long overheadBytes = 0;
    for (var e : hist.entrySet()) {
      int bits = e.getKey();
      int count = e.getValue().value;
      sum += count;
      out.printf(rowFormat, bits, count, sum);
      // Adds 5, 11 or 32 header bits by length band, using encodeBits' thresholds, then counts the
      // unused bits up to the next 32-bit boundary; for example 10 key bits become 15, giving pad
      // 17 bits and 2 whole bytes per node.
      if (bits < 0x1c) {
        bits += 5;
      }
      else if (bits < 0x9c) {
        bits += 11;
      }
      else {
        bits += 32;
      }
      int pad = (32 - bits) & 31;
      overheadBits += pad * count;
      overheadBytes += (pad >>> 3) * count;
    }
    out.printf(Locale.ROOT, "overhead: bits=%,d  bytes=%,d\n", overheadBits, overheadBytes);
  }

  //endregion Dump Helpers

  //region Node Id Helpers

  static boolean isLeaf (int ref) {
    // Leaf ids are the non-negative addresses and twin ids their complements; address 0 is
    // reserved, so id 0 means no node.
    return ref >= 0;
  }

  static boolean isTwin (int ref) {
    return ref < 0;
  }

  static int nodeAddress (int nref) {
    // The arithmetic shift yields 0 for leaves and -1 for twins, so the XOR either keeps the id or
    // complements it: address 5 has twin id -6, and -6 ^ -1 = 5.
    return nref ^ (nref >> 31);
  }

  static int leafNodeId (int addr) {
    assert(addr != 0);
    return addr;
  }

  static int twinNodeId (int addr) {
    assert(addr != 0);
    return ~addr;
  }

  static int nodeId (boolean isLeaf, int addr) {
    return isLeaf ? leafNodeId(addr) : twinNodeId(addr);
  }

  //endregion Node Id Helpers

  //region Protected Interface

  protected final Allocator allocator () {
    return m_alloc;
  }

  protected final int rootNodeId () {
    return m_root;
  }

  protected NodeReader newNodeReader () {
    return new NodeReader(m_alloc);
  }

  /**
   * The base version throws, so a value-carrying trie needs an override; it receives the leaf's
   * current value bits, or null for a new leaf, and returning null from updateLeaf's call keeps
   * the leaf as is.
   */
  protected BitStreamBuffer encodeValue (BitStream bits, V value) {
    throw new UnsupportedOperationException();
  }

  //endregion Protected Interface

  //region Private Implementation

  private void insertNode (NodeReader node, int parent, BitStream key, int matchLen, boolean end) {
    // The key ran out inside this node's prefix, so it is a prefix of stored keys.
    if (end) {
      throw new IllegalArgumentException("inserted key is prefix of existing key");
    }
    // suffix holds the node's bits past the shared prefix; its first bit differs from the key's
    // next bit.
    BitStream suffix = node.suffix(matchLen);
    if (node.isLeaf()) {
      splitLeaf(node, parent, suffix, key, matchLen);
    }
    else {
      splitTwin(node, parent, suffix, key, matchLen);
    }
    m_size += 1;
  }

  private void insertNode (NodeReader node, int parent, BitStream key, int matchLen, boolean end,
                           V value) {
    if (end) {
      throw new IllegalArgumentException("inserted key is prefix of existing key");
    }
    BitStream suffix = node.suffix(matchLen);
    if (node.isLeaf()) {
      splitLeaf(node, parent, suffix, key, matchLen, value);
    }
    else {
      splitTwin(node, parent, suffix, key, matchLen, value);
    }
    m_size += 1;
  }

  private void updateLeaf (NodeReader node, int parent, V value) {
    Allocator alloc = m_alloc;
    BitStreamBuffer valueBuf = encodeValue(node.valueBits(), value);
    if (valueBuf == null) {
      return;
    }
    valueBuf.flip();

    int valueBitSize = valueBuf.remaining();
    // Values take whole words: 40 bits round up to (40+31)>>>5 = 2 words, written as 32 bits and
    // then 8.
    int valueWordSize = (valueBitSize + 31) >>> 5;
    // bitsSize counts only the key-encoding words, so the old value words are dropped and
    // replaced.
    int oldNodeSize = node.bitsSize();
    int newNodeSize = oldNodeSize + valueWordSize;
    int newNodeAddr = alloc.allocate(newNodeSize);
    int newNodeId = leafNodeId(newNodeAddr);

    // Copy over old key bits
    int addr = node.bitsAddress();
    int end = addr + oldNodeSize;
    while (addr < end) {
      alloc.set(newNodeAddr++, alloc.get(addr++));
    }

    // Write new value bits
    while (valueBitSize != 0) {
      int bitEncSize = Math.min(valueBitSize, 32);
      alloc.set(newNodeAddr++, (int)valueBuf.next(bitEncSize));
      valueBitSize -= bitEncSize;
    }

    // Ensure the new node address is as expected and finish the update
    assert(newNodeAddr == nodeAddress(newNodeId) + newNodeSize);
    // The leaf is replaced, not rewritten in place, because the new value may need a different
    // number of words.
    finishInsert(node, parent, newNodeId);
  }

  private void splitLeaf (NodeReader node, int parent, BitStream suffix, BitStream key, int matchLen)
  {
    assert(node.isLeaf());
    // key.skip() drops the key's differing bit and suffix.next() consumes the node's; a set node
    // bit puts the old content right and the new leaf left.
    assert(suffix.peek() != key.peek());

    int newLeaf = allocLeaf(key.skip());
    int left, right;
    if (suffix.next()) {
      left = newLeaf;
      right = allocLeaf(suffix);
    }
    else {
      left = allocLeaf(suffix);
      right = newLeaf;
    }
    // The new twin carries the first matchLen bits, shared by both branches, and takes the old
    // node's place in its parent slot.
    int newRoot = allocTwin(node.prefix(matchLen), left, right);
    finishInsert(node, parent, newRoot);
  }

  private void splitLeaf (
        NodeReader node, int parent, BitStream suffix, BitStream key, int matchLen, V value) {
    assert(node.isLeaf());
    assert(suffix.peek() != key.peek());

    int newLeaf = allocLeaf(key.skip(), value);
    int left, right;
    if (suffix.next()) {
      left = newLeaf;
      // The old leaf's value words are copied verbatim after its shortened key.
      right = allocLeaf(suffix, node.valueAddress(), node.valueSize());
    }
    else {
      left = allocLeaf(suffix, node.valueAddress(), node.valueSize());
      right = newLeaf;
    }
    int newRoot = allocTwin(node.prefix(matchLen), left, right);
    finishInsert(node, parent, newRoot);
  }

  private void splitTwin (NodeReader node, int parent, BitStream suffix, BitStream key, int matchLen)
  {
    assert(node.isTwin());
    assert(suffix.peek() != key.peek());

    int newLeaf = allocLeaf(key.skip());
    int left, right;
    if (suffix.next()) {
      left = newLeaf;
      // The old twin's children move under a new twin with the shorter prefix.
      right = allocTwin(suffix, node.left(), node.right());
    }
    else {
      left = allocTwin(suffix, node.left(), node.right());
      right = newLeaf;
    }
    int newRoot = allocTwin(node.prefix(matchLen), left, right);
    finishInsert(node, parent, newRoot);
  }

  private void splitTwin (
        NodeReader node, int parent, BitStream suffix, BitStream key, int matchLen, V value) {
    assert(node.isTwin());
    assert(suffix.peek() != key.peek());

    int newLeaf = allocLeaf(key.skip(), value);
    int left, right;
    if (suffix.next()) {
      left = newLeaf;
      right = allocTwin(suffix, node.left(), node.right());
    }
    else {
      left = allocTwin(suffix, node.left(), node.right());
      right = newLeaf;
    }
    int newRoot = allocTwin(node.prefix(matchLen), left, right);
    finishInsert(node, parent, newRoot);
  }

  private void finishInsert (NodeReader node, int parent, int newRoot) {
    if (parent == 0) {
      m_root = newRoot;
    }
    else {
      m_alloc.set(parent, newRoot);
    }
    // Freeing comes last because the replacement nodes were built by reading the old node's bits
    // and value words.
    m_alloc.deallocate(node.address(), node.size());
  }

  private int allocTwin (BitStream bits, int left, int right) {
    Allocator alloc = m_alloc;
    int bitsSize = bits.remaining();
    // A twin is its bit encoding plus two words for the left and right child ids.
    int wordsSize = 2 + bitEncodingSize(bitsSize);
    int addr = alloc.allocate(wordsSize);
    int nref = twinNodeId(addr);
    addr = encodeBits(alloc, addr, bits, bitsSize);
    alloc.set(addr++, left);
    alloc.set(addr++, right);
    assert(addr == nodeAddress(nref) + wordsSize);
    return nref;
  }

  private int allocLeaf (BitStream bits) {
    Allocator alloc = m_alloc;
    int bitsSize = bits.remaining();
    int wordsSize = bitEncodingSize(bitsSize);
    int addr = alloc.allocate(wordsSize);
    int nref = leafNodeId(addr);
    addr = encodeBits(alloc, addr, bits, bitsSize);
    assert(addr == nodeAddress(nref) + wordsSize);
    return nref;
  }

  private int allocLeaf (BitStream keyBits, V value) {
    Allocator alloc = m_alloc;
    BitStreamBuffer valueBuf = encodeValue(null, value).flip();
    int valueBitSize = valueBuf.remaining();
    int valueWordSize = (valueBitSize + 31) >>> 5;
    int bitsSize = keyBits.remaining();
    int wordsSize = bitEncodingSize(bitsSize) + valueWordSize;
    int addr = alloc.allocate(wordsSize);
    int nref = leafNodeId(addr);
    addr = encodeBits(alloc, addr, keyBits, bitsSize);
    // Value bits follow the key encoding, 32 per word, with a shorter final word.
    while (valueBitSize != 0) {
      int bitEncSize = Math.min(valueBitSize, 32);
      alloc.set(addr++, (int)valueBuf.next(bitEncSize));
      valueBitSize -= bitEncSize;
    }
    assert(addr == nodeAddress(nref) + wordsSize);
    return nref;
  }

  private int allocLeaf (BitStream bits, int valueAddr, int valueSize) {
    Allocator alloc = m_alloc;
    int bitsSize = bits.remaining();
    int wordsSize = bitEncodingSize(bitsSize) + valueSize;
    int addr = alloc.allocate(wordsSize);
    int nref = leafNodeId(addr);
    addr = encodeBits(alloc, addr, bits, bitsSize);
    // Copies the value words unchanged from valueAddr.
    while (valueSize-- > 0) {
      alloc.set(addr++, alloc.get(valueAddr++));
    }
    assert(addr == nodeAddress(nref) + wordsSize);
    return nref;
  }

  /**
   * Writes the header word and the bits, returns the address following the written words.
   * The low 5 bits of the header hold either the bit count itself (below 28) or the escape
   * code 0x1c (medium length, first 20 bits inline) or 0x1d (long length, all bits follow).
   */
  private static int encodeBits (Allocator alloc, int addr, BitStream bits, int bitSize) {

    assert(bitSize >= 0);

    // Determine the bit encoding header
    int head;
    int remainingBits;
    if (bitSize < 0x1c) {
      // Short form: all bits sit above the 5-bit length in the single header word.
      head = (int)bits.next(bitSize) << 5 | bitSize;
      remainingBits = 0;
    }
    else if (bitSize < 0x9c) {
      // more fits in 7 bits at bits 5 to 11, and the first 20 key bits fill bits 12 to 31; for
      // example 60 bits give more = 32 and leave 40 bits for one full word and one 8-bit word.
      int more = bitSize - 0x1c;
      head = ((int)bits.next(20) << 12) | (more << 5) | 0x1c;
      remainingBits = bitSize - 20;
    }
    else {
      // The header stores only bitSize - 0x9c in its upper 27 bits, which is why bitEncodingSize
      // rejects lengths of 0x0800_009C and above.
      head = ((bitSize - 0x9c) << 5) | 0x1d;
      remainingBits = bitSize;
    }

    alloc.set(addr++, head);
    while (remainingBits >= 32) {
      alloc.set(addr++, (int)bits.next(32));
      remainingBits -= 32;
    }
    if (remainingBits != 0) {
      alloc.set(addr++, (int)bits.next(remainingBits));
    }

    return addr;
  }

  /**
   * Word counts match encodeBits: the medium form is a header plus ceil((n-20)/32) words, computed
   * as (n+43)>>>5, so 60 bits need 3; the long form is a header plus ceil(n/32), computed as
   * (n+63)>>>5, so 156 bits need 6.
   */
  private static int bitEncodingSize (int bitSize) {
    if (bitSize < 0x1c) {
      return 1;
    }
    if (bitSize < 0x9c) {
      return (bitSize + 43) >>> 5;
    }
    if (bitSize < 0x0800_009C) {
      return (bitSize + 63) >>> 5;
    }
    throw new IllegalArgumentException("key too long");
  }

  //endregion Private Implementation
}
