/*
 * Stores a word's flag set and casing status, and writes and reads them on a bit stream in that
 * order. The base getWord throws, so only the anonymous subclasses made by decode and by WordTrie
 * return a word.
 */
package egr.hunspell;

import egr.hunspell.trie.BitStream;
import egr.hunspell.trie.BitStreamBuffer;

import java.util.function.Predicate;

class WordEntry {
    WordEntry(FlagSet flags, CasingStatus casingStatus) {
        this.flags = flags;
        this.casingStatus = casingStatus;
    }

    WordEntry(BitStream bitStream) {
        this.flags = new MutableFlagSet(bitStream);
        this.casingStatus = CasingStatus.decode(bitStream);
    }

    /**
     * Both fields are read before the predicate runs, so a rejected entry still moves the stream
     * past itself and the caller can decode the next one; null means the flags were rejected.
     */
    static WordEntry decode(StringView word, BitStream bitStream, Predicate<FlagSet> accepts) {
        FlagSet flags = new MutableFlagSet(bitStream);
        CasingStatus casingStatus = CasingStatus.decode(bitStream);
        if (!accepts.test(flags)) {
            return null;
        }
        return new WordEntry(flags, casingStatus) {
            ImmutableStringView m_word = word.asImmutableView();

            @Override
            ImmutableStringView getWord() {
                return m_word;
            }
        };
    }

    final void encode(BitStreamBuffer buffer) {
        flags.encode(buffer);
        casingStatus.encode(buffer);
    }

    ImmutableStringView getWord() {
        throw new UnsupportedOperationException();
    }

    final FlagSet flags;
    final CasingStatus casingStatus;
}
