/*
 * Copies message bytes unchanged into the message's blocks. It appends a new block whenever the
 * current one fills and seals the last block on end of input, end of encoding or close. The size
 * estimate is simply the bytes written plus the pending characters.
 */
package egr.eai.impl.fw.statistics.http_client;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * Direct output (no compression).
 */
final class DirectOutput
        extends MessageOutput
{
    /**
     * Constructor.
     * 
     * @param message current message
     */
    DirectOutput(HTTPMessage message)
    {
        super(message);
    }

    @Override
    int getEstimatedSize(int additionalCharBufferSize)
    {
        // Counts each pending character as one byte.
        return getBytesWritten() + additionalCharBufferSize;
    }

    @Override
    void flushCharBuffer(CharBuffer buf, boolean endOfInput)
    {
        ByteBuffer buf_ = trailingBlock();
        if (buf_ == null)
        {
            throw new IllegalStateException();
        }

        // Each time encode returns true, a further block is appended and encoding continues into
        // it.
        while (encode(buf, buf_, endOfInput))
        {
            buf_ = appendBlock(buf_, true);
        }

        if (endOfInput)
        {
            // Sealing the last block here means a later close would find no trailing block and
            // throw.
            appendBlock(buf_, false);
        }
    }

    @Override
    ByteBuffer beginEncoding()
    {
        ByteBuffer buf = trailingBlock();

        return buf.hasRemaining() ? buf : appendBlock(buf, true);
    }

    @Override
    ByteBuffer overflow()
    {
        return appendBlock(trailingBlock(), true);
    }

    @Override
    void endEncoding()
    {
        appendBlock(trailingBlock(), false);
    }

    @Override
    void write(byte[] buf, int off, int len)
    {
        ByteBuffer buf_ = trailingBlock();
        while (len != 0)
        {
            int rem = buf_.remaining();
            // For example, 10 bytes with 4 free go in as 4, then a new block takes the remaining
            // 6.
            int count = Math.min(len, rem);
            if (count == 0)
            {
                buf_ = appendBlock(buf_, true);
            }
            else
            {
                buf_.put(buf, off, count);
                off += count;
                len -= count;
            }
        }
    }

    @Override
    void close()
    {
        if (trailingBlock() == null)
        {
            throw new IllegalStateException();
        }

        // The same sealing step that ends encoding also ends a message written through write.
        appendBlock(trailingBlock(), false);
    }
}
