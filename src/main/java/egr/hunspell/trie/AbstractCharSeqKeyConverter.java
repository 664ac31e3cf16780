/*
 * Serializes CharSequence keys into bit streams and reads their code units back, with the ordered
 * or unordered encoding chosen once at construction. That choice fixes both the stream factory
 * used by serialize and the decoder used by nextChar.
 */
package egr.hunspell.trie;

import java.util.function.Function;

public abstract class AbstractCharSeqKeyConverter<K extends CharSequence> extends KeyConverter<K> {

    private final boolean m_ordered;
    private final Function<K, BitStream> m_bitStrmFactory;
    private final CodeUnitDecoder m_codeUnitDecoder;

    /**
     * Defaults to the unordered encoding.
     */
    protected AbstractCharSeqKeyConverter(Class<K> type) {
        this(type, false);
    }

    protected AbstractCharSeqKeyConverter(Class<K> type, boolean ordered) {
        super(type);
        m_ordered = ordered;
        if (ordered) {
            m_bitStrmFactory = OrderedCharSeqBitStream::new;
            m_codeUnitDecoder = OrderedCharSeqBitStream::decodeCodeUnit;
        } else {
            m_bitStrmFactory = UnorderedCharSeqBitStream::new;
            m_codeUnitDecoder = UnorderedCharsBitStream::decodeCodeUnit;
        }
    }

    @Override
    public final BitStream serialize(K value) {
        return m_bitStrmFactory.apply(value);
    }

    /**
     * Reads one code unit per call and advances the given stream past it.
     */
    protected final int nextChar(BitStream bitStrm) {
        return m_codeUnitDecoder.decode(bitStrm);
    }

}
