/*
 * Hands a decoder successive chunks that the subclass's readImpl reads into one buffer, with no
 * record boundaries. beginDecoding returns bytes left over from earlier and reads more only when
 * the buffer is empty; underflow refills the buffer once the caller has used it up. Bytes left
 * unused when endDecoding is called stay for the next beginDecoding. A read failure sets FAILED,
 * after which beginDecoding and underflow throw IllegalStateException and endDecoding does
 * nothing.
 */
package egr.generic.gdr;

import java.nio.ByteBuffer;

public abstract class AbstractBinarySource implements BinarySource
{
    private static enum State { NOT_DECODING, DECODING, FAILED }

    private final ByteBuffer m_buf;    

    private State m_state;
    
    protected AbstractBinarySource()
    {
        this(4096);
    }

    protected AbstractBinarySource(int bufSize)
    {
	if (bufSize < 64) throw new IllegalArgumentException("bufSize: must not be less than 64");
        
        ByteBuffer buf = ByteBuffer.allocate(bufSize);
        // The flip makes the buffer start empty, with a limit of 0, so the first beginDecoding has
        // to read.
        buf.flip();
        m_buf = buf;
        
        m_state = State.NOT_DECODING;
    }

    @Override
    public final boolean supportsRecordMarking()
    {
        return false;
    }

    @Override
    public final ByteBuffer beginDecoding()
    throws GDRInputException
    {
        if (m_state != State.NOT_DECODING)
        {
            throw new IllegalStateException(m_state.toString());
        }

        ByteBuffer buf = m_buf;
        
        // A zero-byte read into an empty buffer is taken as end of data: beginDecoding returns
        // null and the state stays NOT_DECODING.
        if (!buf.hasRemaining()) if (read(buf) == 0) return null;
        assert buf.hasRemaining();
        
        m_state = State.DECODING;
        
        return buf;
    }

    @Override
    public final ByteBuffer underflow()
    throws GDRInputException
    {
        if (m_state != State.DECODING)
        {
            throw new IllegalStateException(m_state.toString());
        }
        
        ByteBuffer buf = m_buf;
        
        if (buf.hasRemaining()) throw new IllegalStateException();
        
        // When readImpl returns 0, the buffer comes back empty, which is how the caller sees end
        // of data.
        if (read(buf) != 0) assert buf.hasRemaining();
        
        return buf;
    }

    @Override
    public final void endDecoding()
    {
        if (m_state == State.NOT_DECODING)
        {
            throw new IllegalStateException(m_state.toString());
        }
        
        if (m_state == State.DECODING) m_state = State.NOT_DECODING;
    }

    // Subclases must override this method to read data from the underlying data source.
    protected abstract int readImpl(ByteBuffer buffer)
    throws GDRInputException;
    
    private int read(ByteBuffer buf)
    throws GDRInputException
    {
        try
        {
            // clear drops the bytes already used and opens the whole buffer for reading. The flip
            // in finally then exposes only what was read, even when readImpl throws.
            buf.clear();
            return readImpl(buf);
        }
        catch (Throwable e)
        {
            m_state = State.FAILED;
            throw e;
        }
        finally
        {
            buf.flip();
        }
    }
}
