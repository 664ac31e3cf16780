/*
 * Walks the leaves of a binary trie depth first, rebuilding each leaf's key as a bit string.
 * Pending pairs are pushed as key bit length then node and popped in reverse, so nextLeaf resumes
 * at the last deferred right child. The key is kept in m_keyBits, low bit first within each int,
 * and keyBits reads it for the leaf last returned.
 */
package egr.hunspell.trie;

import egr.generic.Algorithm;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Base class for iterating {@link Trie} leafs. Returned keys are accessible via {@link #keyBits()}, value via returned
 * {@link NodeReader}.
 */
abstract class TrieIteratorBase {

  /**
   * @param allocator Trie allocator.
   * @param root Trie root node.
   */
  protected TrieIteratorBase(Allocator allocator, int root) {
    m_nodeReader = new NodeReader(allocator);
    m_nodesPending = new IntQueue();
    // A zero root means an empty trie: nothing is pushed, so hasNext is false and m_keyBits stays
    // null.
    if (root != 0) {
      m_nodesPending.push(0).push(root);
      m_keyBits = new int[31];
    }
  }

  /**
   * Is there any more leaf nodes?
   */
  public final boolean hasNext() {
    return !m_nodesPending.isEmpty();
  }

  /**
   * Advances to next leaf node. After this method returns, the key can be retrieved via {@link #keyBits()} method while
   * the corresponding node can be accessed via return value.
   */
  protected final NodeReader nextLeaf() {
    NodeReader nodeReader = m_nodeReader;
    IntQueue nodesPending = m_nodesPending;
    if (nodesPending.isEmpty()) {
      throw new NoSuchElementException();
    }
    int[] keyBits = m_keyBits;
    int keyBitsCap = keyBits.length << 5;
    int node = nodesPending.pop();
    int keyBitsIdx = nodesPending.pop();
    // A nonzero index comes from a right child. The bit before it was written as 0 on the left
    // descent and now becomes 1. The root pair uses 0 and sets nothing.
    if (keyBitsIdx > 0) {
      setBit(m_keyBits, keyBitsIdx - 1);
    }
    for (;;) {
      nodeReader.init(node);
      int prefixLen = nodeReader.bitLength();
      // The extra bit leaves room for the branch bit written when descending.
      int nKeyBitsIdx = keyBitsIdx + prefixLen + 1;
      if (nKeyBitsIdx > keyBitsCap) {
        keyBits = expand(keyBits, nKeyBitsIdx);
        keyBitsCap = keyBits.length << 5;
      }
      if (prefixLen != 0) {
        BitStream prefix = nodeReader.bits();
        int i = keyBitsIdx >>> 5;
        int off = keyBitsIdx & 31;
        int remainingBits = prefixLen;
        if (off != 0) {
          int n = Math.min(32 - off, remainingBits);
          // Keeps the low off bits already in the word and places the first n prefix bits above
          // them. At index 37, for example, word 1 gets up to 27 bits starting at offset 5.
          keyBits[i] = keyBits[i] & ~(-1 << off) | ((int)prefix.next(n)) << off;
          ++i;
          remainingBits -= n;
        }
        while (remainingBits != 0) {
          int n = Math.min(32, remainingBits);
          keyBits[i++] = (int)prefix.next(n);
          remainingBits -= n;
        }
        keyBitsIdx += prefixLen;
      }
      if (nodeReader.isLeaf()) {
        break;
      }
      node = nodeReader.left();
      // Left children get a 0 bit. The pushed index is one past that bit, so the right child can
      // flip it.
      resetBit(keyBits, keyBitsIdx++);
      nodesPending.push(keyBitsIdx);
      nodesPending.push(nodeReader.right());
    }
    m_keyBitLength = keyBitsIdx;
    return nodeReader;
  }

  /**
   * @return Current key.
   */
  protected final BitStream keyBits() {
    // The stream shares m_keyBits, so the next nextLeaf call overwrites the bits it reads.
    return new BitStream() {
      @Override
      protected int remainingImpl() {
        return m_bitsPending;
      }
      @Override
      protected long fetchImpl() {
        int n = m_bitsPending;
        if (n == 0) {
          return 0;
        }
        n = Math.min(n, 32);
        long data = Integer.toUnsignedLong(m_bits[m_idx++]);
        m_bitsPending -= n;
        return makeFetchResult(data, n);
      }
      private final int[] m_bits = m_keyBits;
      private int m_bitsPending = m_keyBitLength;
      private int m_idx;
    };
  }

  private int[] expand(int[] bits, int keyBitLength) {
    // Lengths stay of the form 2^k-1. Needing 1000 bits gives 32 words, so 31 grows to 63.
    int n = keyBitLength + 31 >>> 5;
    int m = bits.length;
    assert (n > m) && Algorithm.gIsPowerOf2(m + 1);
    do {
      m = m << 1 | 1;
    } while (n > m);
    return m_keyBits = Arrays.copyOf(bits, m);
  }

  private static void setBit(int[] bits, int bitIdx) {
    bits[bitIdx >>> 5] |= 1 << (bitIdx & 31);
  }

  private static void resetBit(int[] bits, int bitIdx) {
    bits[bitIdx >>> 5] &= ~(1 << (bitIdx & 31));
  }

  private final NodeReader m_nodeReader;
  private final IntQueue m_nodesPending;
  private int[] m_keyBits;
  private int m_keyBitLength;

}
