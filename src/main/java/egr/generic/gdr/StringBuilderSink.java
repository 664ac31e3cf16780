package egr.generic.gdr;

import java.nio.CharBuffer;

/**
 * A {@link TextSink} appending encoded text to a {@link StringBuilder}.
 */
public final class StringBuilderSink extends AbstractTextSink {

    private final StringBuilder m_sb;


    /**
     * Instantiates a new {@code StringBuilderSink} output with a new {@link StringBuilder}.
     */
    public StringBuilderSink() {
        this(null);
    }


    /**
     * Instantiates a new {@code StringBuilderSink} appending to the provided {@link StringBuilder}.
     * 
     * @param sb the string builder to append to; a new one is used if {@code null}.
     */
    public StringBuilderSink(StringBuilder sb) {
        super(64);
        // A null builder gets a private one, readable only through toString.
        m_sb = sb != null ? sb : new StringBuilder();
    }


    @Override
    public String toString() {
        return m_sb.toString();
    }


    @Override
    protected void flushImpl(CharBuffer buffer, boolean ignored) throws GDROutputException {
        // Appending a CharBuffer copies its remaining chars without moving its position, so the
        // position is set to the limit to mark them consumed.
        m_sb.append(buffer);
        buffer.position(buffer.limit());
    }

}
