/*
 * Holds one outgoing request body as a list of byte buffers, with its total byte count, an event
 * count and an expiry instant fixed when it is built. Encoders append filled blocks through
 * addBlock. write streams each block's remaining bytes and counts the blocks it has started on, so
 * isPartiallyWritten is true when a write stopped before reaching the last block. rewind puts
 * every buffer back at position 0 and clears that count, so the same message can be written again.
 */
package egr.eai.impl.fw.statistics.http_client;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;

final
class HTTPMessage
{
    HTTPMessage(Options options, Instant now)
    {
        m_options = options;
        // The expiry is counted from the caller's instant: with the default two-hour
        // maxMessageAge, a message built at time T expires at T plus two hours.
        m_expires = now.plus(options.maxMessageAge);

        m_blocks = new ArrayList<>();
    }

    Options getOptions()
        { return m_options; }

    Instant getExpirationTime()
        { return m_expires; }

    boolean isExpired()
        { return Instant.now().isAfter(m_expires); }

    int size()
        { return m_size; }

    int eventCount()
        { return m_eventCount; }

    void incrementEventCount()
        { m_eventCount++; }

    void write(OutputStream out)
        throws IOException
    {
        for ( final var b : m_blocks )
        {
            // The counter is raised before the write, so if out.write throws on a block, that
            // block is already counted.
            m_blocksWritten++;
            final int pos = b.position();
            final int length = b.remaining();
            out.write(b.array(), b.arrayOffset()+pos, length);
            // Moving the position past the written bytes leaves nothing remaining, so a second
            // write without rewind sends no data for this block.
            b.position(pos+length);
        }
    }

    boolean isPartiallyWritten()
    {
        return m_blocksWritten < m_blocks.size();
    }

    HTTPMessage rewind()
    {
        for ( final var b : m_blocks )
            b.rewind();
        m_blocksWritten = 0;
        return this;
    }

    void addBlock(ByteBuffer b)
    {
        m_blocks.add(b);
        // Only the bytes remaining at the time of adding are counted, so a block must be flipped
        // first; MessageOutput.appendBlock does this.
        m_size += b.remaining();
    }

    private final Options m_options;
    private final Instant m_expires;

    private final ArrayList<ByteBuffer> m_blocks;
    private int m_size;
    private int m_blocksWritten;

    private int m_eventCount;
}
