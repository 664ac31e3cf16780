/*
 * Buffers encoded output into fixed-size fragments, each starting with a four-byte header that
 * combines flag bits with the payload length, and passes each finished fragment to the subclass's
 * writeImpl. A record is written by calling beginEncoding, then overflow any number of times (each
 * call sends a middle fragment), then endEncoding, which sends a fragment flagged LAST_FRAG.
 * abortEncoding instead sends an empty fragment flagged ABORT. The state machine rejects calls
 * made out of order, and any exception leaves it FAILED, after which every encoding call throws
 * IllegalStateException.
 */
package egr.generic.gdr;

import java.nio.ByteBuffer;

public abstract class AbstractBinaryRecordSink implements BinarySink
{
    private static enum State { IDLE, ENCODING, FAILED }
    
    private final ByteBuffer m_buffer;
    
    private State m_state;
    
    protected AbstractBinaryRecordSink()
    {
        this(8192);
    }
    
    protected AbstractBinaryRecordSink(int bufferSize)
    {
        // The buffer needs the four header bytes plus at least one payload byte.
        if (bufferSize < 5)   throw new IllegalArgumentException("bufferSize too small");
        // The payload length has to fit in the header's size bits, so the buffer can be at most
        // four bytes larger than SIZE_MASK.
        if (bufferSize > 4+BinaryRecord.SIZE_MASK) throw new IllegalArgumentException("bufferSize too large");
        
        m_buffer = ByteBuffer.allocate(bufferSize);
        
        m_state = State.IDLE;
    }
    
    @Override
    public final boolean supportsRecordMarking()
    {
        return true;
    }

    @Override
    public final ByteBuffer beginEncoding()
    {
        if (m_state != State.IDLE)
        {
            throw new IllegalStateException(m_state.toString());
        }
        
        ByteBuffer buffer = setupBuffer(m_buffer);
        
        m_state = State.ENCODING;
        
        return buffer;
    }

    @Override
    public final ByteBuffer overflow()
    throws GDROutputException
    {
        if (m_state != State.ENCODING)
        {
            throw new IllegalStateException(m_state.toString());
        }
        
        try
        {
            ByteBuffer buffer = m_buffer;
            
            // The caller must have filled the buffer up to its limit before asking for more room.
            if (buffer.position() != buffer.limit())
            {
                throw new IllegalStateException();
            }
            
            // Flags of 0 mark a middle fragment, so the reader expects more fragments of the same
            // record.
            write(buffer, 0);
            
            return setupBuffer(buffer);
        }
        catch (Throwable e)
        {
            m_state = State.FAILED;
            throw e;
        }
    }

    @Override
    public final void endEncoding()
    throws GDROutputException
    {
        if (m_state != State.ENCODING)
        {
            throw new IllegalStateException(m_state.toString());
        }
        
        try
        {
            ByteBuffer buffer = m_buffer;
            
            // A position of 4 means only the reserved header space is in use. An empty final
            // fragment is refused, since the reading side rejects a zero-length fragment that is
            // not an abort.
            if (buffer.position() <= 4)
            {
                throw new IllegalStateException();
            }
            
            write(buffer, BinaryRecord.LAST_FRAG);
            
            m_state = State.IDLE;
        }
        catch (Throwable e)
        {
            m_state = State.FAILED;
            throw e;
        }
    }

    @Override
    public final void abortEncoding()
    throws GDROutputException
    {
        if (m_state != State.ENCODING)
        {
            throw new IllegalStateException(m_state.toString());
        }
        
        try
        {
            // Resetting the buffer first drops the part of the record still buffered, so the ABORT
            // fragment is a header with zero length. Fragments already written stay written, and
            // the reader reports the record as aborted.
            write(setupBuffer(m_buffer), BinaryRecord.ABORT);
            
            m_state = State.IDLE;
        }
        catch (Throwable e)
        {
            m_state = State.FAILED;
            throw e;
        }
    }

    /**
     * While a record is being encoded, this count includes the four reserved header bytes, so a
     * record with no payload yet reports 4.
     */
    public final int bufferedByteCount()
    {
        return m_buffer.position();
    }
    
    // Subclases must override this method to output the current state
    // of the fixed-sized byte buffer to the underlying data sink.
    protected abstract void writeImpl(byte[] buf, int pos, int cnt)
    throws GDROutputException;
    
    private void write(ByteBuffer buffer, int flags)
    throws GDROutputException
    {
        // After the flip, the limit is the total byte count, header included, and subtracting 4
        // leaves the payload length. Example: 104 buffered bytes ended with LAST_FRAG give a
        // header of LAST_FRAG | 100. The absolute putInt writes at index 0 without moving the
        // position.
        buffer.flip();
        
        buffer.putInt(0, flags | (buffer.limit()-4));
        
        writeImpl(buffer.array(), buffer.arrayOffset(), buffer.limit());
    }
    
    /**
     * Position 4 leaves room for the header, which write fills in once the payload length is
     * known.
     */
    private static ByteBuffer setupBuffer(ByteBuffer buffer)
    {
        buffer.clear();
        buffer.position(4);

        return buffer;
    }
}
