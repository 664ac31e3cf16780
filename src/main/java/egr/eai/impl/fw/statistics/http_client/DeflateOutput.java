/*
 * Compresses message bytes with DEFLATE into the message's blocks, either zlib-wrapped or as GZIP
 * with a header, CRC-32 and trailer written here. Text and array encodings stage bytes in a 4 KiB
 * buffer that is compressed whenever it fills. CBOR records instead arrive through write and go
 * straight to the deflater. Closing finishes the stream and feeds the achieved ratio into a shared
 * moving average, which later size estimates use.
 */
package egr.eai.impl.fw.statistics.http_client;

import egr.generic.WeightedAverage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * DEFLATE output.
 */
final class DeflateOutput
        extends MessageOutput
{
    private final WeightedAverage m_invComprRatio;

    /**
     * Output buffer.
     */
    private final ByteBuffer m_buf;

    /**
     * Compressor instance.
     */
    private final Deflater m_defl;

    /**
     * CRC-32 checksum (GZIP only).
     */
    private final CRC32 m_crc;

    /**
     * Constructor.
     * 
     * @param message current message
     * @param invComprRatio moving average of the inverse compression ratio
     */
    DeflateOutput(HTTPMessage message, WeightedAverage invComprRatio)
    {
        super(message);

        Options options = message.getOptions();

        m_invComprRatio = invComprRatio;

        // CBORRecords gets no staging buffer because its bytes come only through write, and the
        // methods that use m_buf are never reached.
        m_buf = options.encoding != Encoding.CBORRecords
                ? ByteBuffer.allocate(4 * 1024) : null;
        boolean gzip = options.compression == Compression.GZIP;
        // With the nowrap flag set for GZIP the deflater emits raw DEFLATE, leaving the GZIP
        // framing to the code below.
        m_defl = new Deflater(options.comprLevel, gzip);
        if (!gzip)
        {
            m_crc = null;
        }
        else
        {
            m_crc = new CRC32();
            writeGZIPHeader();
        }
    }

    @Override
    int getEstimatedSize(int additionalCharBufferSize)
    {
        // Takes the larger of the compressed bytes already written and a projection of all input
        // seen so far times the inverse ratio, capped at Integer.MAX_VALUE. For example, 2000
        // bytes read, 1000 pending characters and a ratio of 0.25 give 750. If 900 bytes are
        // already written, the estimate is 900.
        return (int)Math.min(
                Math.max(getBytesWritten(),
                        (long)((additionalCharBufferSize
                                + m_defl.getBytesRead())
                                * m_invComprRatio.get())),
                Integer.MAX_VALUE
        );
    }

    @Override
    void flushCharBuffer(CharBuffer buf, boolean endOfInput)
    {
        Deflater defl = m_defl;
        if (defl.finished())
        {
            throw new IllegalStateException();
        }

        ByteBuffer buf_ = m_buf;

        for (;;)
        {
            // Each time encode returns true, the staged bytes are compressed and the buffer
            // cleared so encoding can resume.
            if (!encode(buf, buf_, endOfInput))
            {
                break;
            }

            flush(defl, buf_);
        }

        if (endOfInput)
        {
            flush();
            close();
        }
    }

    @Override
    ByteBuffer beginEncoding()
    {
        ByteBuffer buf = m_buf;
        // Lends the staging buffer to the encoder, compressing its contents first if it is full.
        return buf.hasRemaining() ? buf : flush();
    }

    @Override
    ByteBuffer overflow()
    {
        return flush();
    }

    @Override
    void endEncoding()
    {
        flush();
        close();
    }

    @Override
    void write(byte[] buf, int off, int len)
    {
        Deflater defl = m_defl;
        if (defl.finished())
        {
            throw new IllegalStateException();
        }
        defl.setInput(buf, off, len);

        // The loop ends once the deflater has used up this input, so the caller's array may be
        // reused afterwards.
        deflateLoop(defl::needsInput);

        CRC32 crc = m_crc;
        if (crc != null)
        {
            // The GZIP checksum covers the uncompressed bytes, not the compressed output.
            crc.update(buf, off, len);
        }
    }

    @Override
    void close()
    {
        if (trailingBlock() == null)
        {
            throw new IllegalStateException();
        }

        // Finishing has to come before the block is sealed so that the last compressed bytes and
        // any GZIP trailer land in it.
        finish();

        appendBlock(trailingBlock(), false);

        // Update the estimate for compression rates
        Deflater defl = m_defl;
        long bytesRead = defl.getBytesRead();
        if (bytesRead != 0L)
        {
            // For example, 10000 bytes in and 3000 out update the average with 0.3. The deflater's
            // count leaves out the GZIP header and trailer.
            m_invComprRatio.update(
                    (double)defl.getBytesWritten() / (double)bytesRead);
        }
        // Releases the deflater's native resources, so no further compression is possible on this
        // instance.
        defl.end();
    }

    /**
     * Compresses and appends any buffered data.
     * 
     * @return flushed buffer
     */
    private ByteBuffer flush()
    {
        Deflater defl = m_defl;
        if (defl.finished())
        {
            throw new IllegalStateException();
        }

        ByteBuffer buf = m_buf;
        // An empty staging buffer is skipped, and the empty buffer is still returned ready for
        // reuse.
        if (buf.position() != 0)
        {
            flush(defl, buf);
        }

        return buf;
    }

    private void flush(Deflater defl, ByteBuffer buf)
    {
        byte[] buf_ = buf.array();
        int off = buf.arrayOffset();
        // The staged data runs from the start of the backing array up to the current position.
        int len = buf.position();
        defl.setInput(buf_, off, len);
        deflateLoop(defl::needsInput);
        CRC32 crc = m_crc;
        if (crc != null)
        {
            crc.update(buf_, off, len);
        }
        buf.clear();
    }

    private void finish()
    {
        Deflater defl = m_defl;
        if (!defl.finished())
        {
            defl.finish();
            // Keeps draining until the deflater reports finished, since one deflate call may not
            // emit all of the remaining output.
            deflateLoop(defl::finished);
        }

        CRC32 crc = m_crc;
        if (crc != null)
        {
            // ISIZE takes the deflater's int input total.
            writeGZIPTrailer((int)crc.getValue(), defl.getTotalIn());
        }
    }

    private void deflateLoop(BooleanSupplier done)
    {
        ByteBuffer buf = trailingBlock();
        while (!done.getAsBoolean())
        {
            if (!buf.hasRemaining())
            {
                // Whenever the current block is full, another is appended and output continues
                // into it.
                buf = appendBlock(buf, true);
            }

            int pos = buf.position();
            // The deflater writes into the block's backing array at its position, and the position
            // then moves past the bytes produced.
            buf.position(
                    pos + m_defl.deflate(buf.array(),
                            buf.arrayOffset() + pos,
                            buf.remaining()));
        }
    }

    /*
     * Write the following GZIP header (RFC 1952, section 2.3):
     * 
     *   0                   1                   2                   3
     *   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     *  +---+---+---+---+---+---+---+---+---+---+
     *  |ID1|ID2|CM |FLG|     MTIME     |XFL|OS |
     *  +---+---+---+---+---+---+---+---+---+---+
     */
    private void writeGZIPHeader()
    {
        ByteBuffer buf = trailingBlock();

        // Little-endian order makes the short 0x8b1f come out as bytes 1f then 8b, as GZIP
        // expects. The order stays set on this block.
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.putShort((short)0x8b1f); // ID1, ID2
        buf.put((byte)8); // CM (deflate)
        buf.put((byte)0); // FLG (empty)
        buf.putInt(0); // missing MTIME
        buf.put((byte)0); // missing XFL
        buf.put((byte)0); // missing OS
    }

    /**
     * Writes the following GZIP trailer (RFC-1952, section 2.3).
     * 
     *   0                   1                   2                   3
     *   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     *  +---+---+---+---+---+---+---+---+
     *  |     CRC32     |     ISIZE     |
     *  +---+---+---+---+---+---+---+---+
     */
    private void writeGZIPTrailer(int crc, int totalIn)
    {
        ByteBuffer buf = trailingBlock();
        // The 8-byte trailer is not split across blocks, so a fresh block is appended when fewer
        // than 8 bytes remain.
        if (buf.remaining() < 8)
        {
            buf = appendBlock(buf, true);
        }

        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.putInt(crc);

        buf.putInt(totalIn);
    }
}
