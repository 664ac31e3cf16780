/*
 * Base for turning encoder output into a chain of 4096-byte blocks owned by an HTTPMessage. The
 * trailing block is the one currently being filled. appendBlock flips it, attaches it to the
 * message if it holds any bytes, and starts a fresh block when more data is expected. Text
 * encodings get a UTF-8 encoder that subclasses drive through encode. getBytesWritten adds the
 * fill of the trailing block to the bytes the message already holds.
 */
package egr.eai.impl.fw.statistics.http_client;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

abstract
class MessageOutput
{
    protected static final
    int BLOCK_SIZE = 4096;

    protected
    MessageOutput(HTTPMessage msg)
    {
        final var options = msg.getOptions();

        m_message = msg;
        // For non-text encodings this stays null, so encode may only be called when the encoding
        // is text.
        m_csEncoder = options.encoding.isText() ? newCharsetEncoder() : null;
        m_trailingBlock = ByteBuffer.allocate(BLOCK_SIZE);
    }

    abstract int
    getEstimatedSize(int bufferedInEncoder);

    abstract void
    flushCharBuffer(CharBuffer data, boolean dispose);

    abstract ByteBuffer
    beginEncoding();

    abstract ByteBuffer
    overflow();

    abstract void
    endEncoding();

    abstract void
    write(byte[] data, int offset, int length);

    abstract void
    close();

    final void
    incrementEventCount()
    {
        m_message.incrementEventCount();
    }

    protected final HTTPMessage
    message()
        { return m_message; }

    protected final ByteBuffer
    trailingBlock()
        { return m_trailingBlock; }

    /**
     * Example: two full blocks already in the message (8192 bytes) plus 100 bytes in the trailing
     * block gives 8292.
     */
    protected final int
    getBytesWritten()
        { return m_message.size()+m_trailingBlock.position(); }

    protected final boolean
    encode(CharBuffer in, ByteBuffer out, boolean dispose)
    {
        // The result is true when the output buffer filled up before all input was consumed. The
        // caller then has to append that block and encode into the next one. dispose is passed
        // through as the end-of-input flag.
        return m_csEncoder.encode(in, out, dispose).isOverflow();
    }

    protected final ByteBuffer
    appendBlock(ByteBuffer block, boolean moreToCome)
    {
        assert block == m_trailingBlock;
        // Flipping sets the limit to the fill position and the position to 0, so addBlock counts
        // exactly the bytes that were written. An empty block is not attached.
        if ( block.flip().hasRemaining() )
            m_message.addBlock(block);
        // When moreToCome is false, the trailing block becomes null, and nothing more can be
        // written through this output.
        return m_trailingBlock = moreToCome? ByteBuffer.allocate(BLOCK_SIZE) : null;
    }

    private static
    CharsetEncoder newCharsetEncoder()
    {
        final var enc = StandardCharsets.UTF_8.newEncoder();
        // Malformed or unmappable input is replaced with the encoder's replacement bytes instead
        // of failing the whole message.
        return enc.onMalformedInput(CodingErrorAction.REPLACE)
                  .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    private final HTTPMessage m_message;
    private final CharsetEncoder m_csEncoder;
    private ByteBuffer m_trailingBlock;
}
