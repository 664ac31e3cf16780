/*
 * Keeps dictionary words in a Patricia trie keyed by each word's bits, where a node's value is an
 * encoded entry count followed by that many encoded WordEntry records. On insert, encodeValue
 * rebuilds that value from the old records plus the new one. Lookups decode the count and then
 * read records one after another from the value stream, so callers must consume them in stored
 * order. WordTrieNodeReader caches the value's total bit length and hands out streams that start
 * after the length prefix.
 */
package egr.hunspell;

import egr.hunspell.trie.Allocator;
import egr.hunspell.trie.BitStream;
import egr.hunspell.trie.BitStreamBuffer;
import egr.hunspell.trie.FlatHeapAllocator;
import egr.hunspell.trie.IntBitStream;
import egr.hunspell.trie.NodeReader;
import egr.hunspell.trie.PatriciaTrie;
import egr.hunspell.trie.UnorderedCharSeqBitStream;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/** Trie that stores dictionary words and related morphology information. */
final class WordTrie extends PatriciaTrie<WordEntry> {
    private final boolean m_checkDups;

    WordTrie(boolean checkDups) {
        super(WordEntry.class, new FlatHeapAllocator());
        m_checkDups = checkDups;
    }

    /**
     * Only checks that a node exists for the word's bits; no entries are decoded.
     */
    boolean contains(StringView str) {
        return lookup(str.bits()) != null;
    }

    /** Returns an iterator that iterates over all entries associated with the string. */
    Iterator<WordEntry> lookup(StringView str) {
        NodeReader nr = lookup(str.bits());
        if (nr == null) {
            return Collections.emptyIterator();
        }
        BitStream bitStream = nr.valueBits();
        // The iterator reads entries lazily from this shared stream, so each next() call consumes
        // exactly one encoded entry.
        int length = BitStreamBuffer.decodeInt(bitStream);
        return new WordEntryIterator(str.asImmutableView(), bitStream, length);
    }

    /** Returns the first entry associated with the string. */
    WordEntry lookupFirst(StringView word) {
        NodeReader nr = lookup(word.bits());
        if (nr == null) {
            return null;
        }
        BitStream bitStream = nr.valueBits();
        int length = BitStreamBuffer.decodeInt(bitStream);
        assert length > 0;
        // Reads only the first record after the count; the word is copied so later changes to the
        // caller's view do not affect it.
        return new WordEntry(bitStream) {
            ImmutableStringView m_word = word.asImmutableView();

            @Override
            ImmutableStringView getWord() {
                return m_word;
            }
        };
    }

    /**
     * Looks up the given string.
     *
     * <p>Returns the word entry that matches the given value and the predicate.
     *
     * @param str The string to lookup.
     * @param accepts The predicate to test against.
     * @return A WordEntry that match both the string and the predicate, or null.
     */
    WordEntry lookup(StringView str, Predicate<FlagSet> accepts) {
        NodeReader nr = lookup(str.bits());
        if (nr == null) {
            return null;
        }
        BitStream bitStream = nr.valueBits();
        int numObjects = BitStreamBuffer.decodeInt(bitStream);
        assert numObjects > 0;
        // Each decode consumes one record whether or not it is accepted, keeping the stream
        // aligned; the first accepted record wins.
        do {
            var morph = WordEntry.decode(str, bitStream, accepts);
            if (morph != null) {
                return morph;
            }
        } while (--numObjects > 0);

        return null;
    }

    boolean insertOrUpdate(CharSequence str, WordEntry morph) {
        return insertOrUpdate(new UnorderedCharSeqBitStream(str), morph);
    }

    @Override
    protected NodeReader newNodeReader() {
        return new WordTrieNodeReader(allocator());
    }

    /**
     * Returns a BitStreamBuffer that encodes the given WordEntry with the existing entries.
     *
     * @param bitStream a bit stream of existing encoded morphological data, or null.
     * @param obj the WordEntry to be added.
     */
    @Override
    protected BitStreamBuffer encodeValue(BitStream bitStream, WordEntry obj) {
        BitStreamBuffer encoder = new BitStreamBuffer(true);
        // No existing value: the new value is a count of 1 followed by the entry.
        if (bitStream == null) {
            encoder.encodeInt(1);
            obj.encode(encoder);
        } else {
            // An entry carrying flag -16 leaves the existing value unchanged.
            if (obj.flags.contains(StdFlags.ONLY_UPCASE)) {
                return null;
            }
            int numObjects = BitStreamBuffer.decodeInt(bitStream);
            // One extra slot is kept for the new entry. Skipped records lower numObjects without
            // advancing i, so exactly the original count is read; e.g. with 3 records where the
            // second is skipped, i reaches 2 when numObjects drops to 2, after the third read.
            WordEntry[] oldObjects = new WordEntry[numObjects + 1];
            for (int i = 0; i < numObjects; ) {
                // Skip existing entries carrying flag -16.
                var m = new WordEntry(bitStream);
                if (m.flags.contains(StdFlags.ONLY_UPCASE)) {
                    numObjects -= 1;
                } else {
                    oldObjects[i++] = m;
                }
            }
            // With duplicate checking on, an entry equal in flags and casing status is not
            // appended, but the kept records are still re-encoded, which drops any skipped ones.
            if (!m_checkDups || !containsDuplicate(oldObjects, numObjects, obj)) {
                oldObjects[numObjects++] = obj;
            }
            encoder.encodeInt(numObjects);
            for (int i = 0; i < numObjects; i++) {
                oldObjects[i].encode(encoder);
            }
        }
        return encoder;
    }

    /**
     * Linear scan over the first size slots, comparing flags with equals and casing status by
     * identity.
     */
    private static boolean containsDuplicate(WordEntry[] oldObjects, int size, WordEntry obj) {
        FlagSet flags = obj.flags;
        CasingStatus casingStatus = obj.casingStatus;
        for (int i = 0; i < size; i++) {
            var old = oldObjects[i];
            if (old.flags.equals(flags) && old.casingStatus == casingStatus) {
                return true;
            }
        }
        return false;
    }

    private static final class WordTrieNodeReader extends NodeReader {
        WordTrieNodeReader(Allocator allocator) {
            super(allocator);
        }

        @Override
        public int valueSize() {
            // Rounds the bit length, prefix included, up to whole 32-bit words, e.g. 33 bits gives
            // (33+31)>>>5 = 2.
            return (valueBitLength() + 31) >>> 5;
        }

        @Override
        public BitStream valueBits() {
            int bitLength = valueBitLength();
            // The stored bit length counts its own encoded prefix, so the stream starts past it
            // and covers only the count and records.
            int offset = BitStreamBuffer.intEncodingLength(bitLength);
            return new IntBitStream(allocator(), valueAddress(), offset, bitLength - offset);
        }

        @Override
        protected void initImpl(int nodeAddress) {
            // The reader is reused across nodes, so the cached length is marked unknown (-1)
            // before reading a new node.
            m_valueBitLength = -1;
            super.initImpl(nodeAddress);
        }

        private int valueBitLength() {
            int len = m_valueBitLength;
            if (len < 0) {
                Allocator allocator = allocator();
                int addr = valueAddress();
                // A negative result from decoding the first word alone means the length needs the
                // next word as well.
                int value = allocator.get(addr);
                len = BitStreamBuffer.decodeInt(value);
                if (len < 0) {
                    len = BitStreamBuffer.decodeInt(value, allocator.get(addr + 1));
                }
                m_valueBitLength = len;
            }
            return len;
        }

        private int m_valueBitLength;
    }

    private static final class WordEntryIterator implements Iterator<WordEntry> {
        WordEntryIterator(ImmutableStringView word, BitStream bitStream, int numObjects) {
            this.m_word = word;
            this.m_bitStream = bitStream;
            this.m_remaining = numObjects;
        }

        @Override
        public boolean hasNext() {
            // Depends only on the remaining count, not on the stream's position.
            return m_remaining != 0;
        }

        @Override
        public WordEntry next() {
            if (m_remaining == 0) {
                throw new NoSuchElementException();
            }
            m_remaining -= 1;
            // All returned entries share the same word view and read from the same stream.
            return new WordEntry(m_bitStream) {
                @Override
                ImmutableStringView getWord() {
                    return m_word;
                }
            };
        }

        private final ImmutableStringView m_word;
        private final BitStream m_bitStream;
        private int m_remaining;
    }
}
