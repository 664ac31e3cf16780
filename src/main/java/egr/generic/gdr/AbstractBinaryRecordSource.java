/*
 * Reads records framed as fragments, pulling bytes through the subclass's readImpl into an
 * 8192-byte buffer. Each fragment is a four-byte header, with flag bits and a payload length,
 * followed by that many bytes. beginDecoding skips ABORT fragments found between records, reads
 * the first header and returns the first chunk of payload. underflow returns further chunks,
 * crossing fragment headers until the LAST_FRAG fragment is used up. endDecoding reads and drops
 * whatever is left of the record. m_pending counts the current fragment's unread payload bytes,
 * and m_lastFrag tells whether that fragment ends the record. Exceptions set FAILURE, except a
 * GDRDataSourceException that reports itself recoverable.
 */
package egr.generic.gdr;

import java.nio.ByteBuffer;

public abstract class AbstractBinaryRecordSource implements BinarySource
{
    
    /**
     * END_OF_RECORD means underflow found the record used up; endDecoding then only moves back to
     * IDLE.
     */
    private static enum State
    {
        IDLE,
        DECODING,
        END_OF_RECORD,
        END_OF_STREAM,
        FAILURE}
    
    private static final int BUFSIZE = 8192;
    
    private final ByteBuffer m_buffer;
    
    private State   m_state;
    private boolean m_lastFrag;
    private int     m_pending;
    
    protected AbstractBinaryRecordSource()
    {
        ByteBuffer buffer = ByteBuffer.allocate(BUFSIZE);
        
        buffer.flip();
        
        m_buffer  = buffer;
        m_state   = State.IDLE;
        m_lastFrag = true;
        m_pending = 0;
    }
    
    @Override
    public final boolean supportsRecordMarking()
    {
        return true;
    }

    @Override
    public final ByteBuffer beginDecoding()
    throws GDRInputException,
    	   GDREndOfDataException,
    	   GDRFragmentationException
    {
        // Once end of stream has been reached, every later beginDecoding call returns null instead
        // of throwing.
        if (m_state != State.IDLE)
        {
            if (m_state == State.END_OF_STREAM) return null;
            else
            {
                throw new IllegalStateException(m_state.toString());
            }
        }
        
        try
        {
            ByteBuffer buffer = m_buffer;

            int hdrRet;
            while ((hdrRet = readHeader(buffer, true)) == 0);
            
            if (hdrRet == -1)
            {
                m_state = State.END_OF_STREAM;
                return null;
            }
                
            m_state = State.DECODING;
            
            return readData(buffer);
        }
        catch (Throwable e)
        {
            m_state = State.FAILURE;
            throw e;
        }
    }

    @Override
    public final ByteBuffer underflow()
    throws GDRInputException,
    	   GDRRecordAbortedException,
    	   GDREndOfDataException,
    	   GDRFragmentationException
    {
        if (m_state != State.DECODING)
        {
            throw new IllegalStateException(m_state.toString());
        }
        
        ByteBuffer buffer = m_buffer;
        
        // The caller must have used up every byte of the previous chunk first.
        if (buffer.hasRemaining()) throw new IllegalStateException();
        
        try
        {
            if (m_pending == 0)
            {
                if (m_lastFrag)
                {
                    // Handing back the empty buffer, with no bytes remaining, tells the caller the
                    // record has ended without throwing.
                    m_state = State.END_OF_RECORD;
                    return buffer;
                }
                else
                {
                    // A result of 0 here is an ABORT arriving in the middle of a record, so the
                    // record is reported as aborted. The state still moves to END_OF_RECORD, so
                    // endDecoding can return to IDLE. Because mayEnd is false, an end of stream at
                    // this point throws instead.
                    if (readHeader(buffer, false) == 0)
                    {
                        m_state = State.END_OF_RECORD;
                        throw new GDRRecordAbortedException();
                    }
                }
            }
            
            return readData(buffer);
        }
        catch (GDRDataSourceException e)
        {
            // A recoverable source error leaves the state as it was, so later calls are still
            // accepted.
            if (!e.isRecoverable())
            {
                m_state = State.FAILURE;
            }
            throw e;
        }
        catch (Throwable e)
        {
            m_state = State.FAILURE;
            throw e;
        }
    }

    @Override
    public final void endDecoding()
    throws GDRInputException,
    	   GDRRecordAbortedException,
    	   GDREndOfDataException,
    	   GDRFragmentationException
    {
        // If underflow already reached END_OF_RECORD, nothing is left to drop.
        if (m_state != State.DECODING)
        {
            if (m_state != State.END_OF_RECORD) throw new IllegalStateException(m_state.toString());
            
            m_state = State.IDLE;
            
            return;
        }
        
        try
        {
            ByteBuffer buffer = m_buffer;
            
            // Setting IDLE before draining means a drain that completes leaves the source ready
            // for the next record; on failure the catch blocks below decide the state.
            m_state = State.IDLE;
            
            // Drops the rest of the record: it reads out the current fragment's pending bytes,
            // then reads the following headers until the last fragment is drained, and throws if
            // an ABORT interrupts.
            for (;;)
            {
                if (m_pending != 0)
                {
                    readData(buffer);
                }
                else
                {
                    if (m_lastFrag) break;
                    
                    if (readHeader(buffer, false) == 0)
                    {
                        throw new GDRRecordAbortedException();
                    }
                }
            }
        }
        catch (GDRDataSourceException e)
        {
            if (!e.isRecoverable())
            {
                m_state = State.FAILURE;
            }
            throw e;
        }
        catch (Throwable e)
        {
            m_state = State.FAILURE;
            throw e;
        }
    }
    
    // Subclases must override this method to read data from the
    // underlying data source.  This routine may be called to read
    // either a header or the record payload itself.
    // It must return 0 on end-of-stream.
    protected abstract int readImpl(ByteBuffer buffer)
    throws GDRInputException;     
    
    // Returns
    //     0  if the fragment obtained is an ABORT fragment
    //     1  if the fragment is a non-empty record fragment
    //   -1   on end-of-stream
    private int readHeader(ByteBuffer buffer, boolean mayEnd)
    throws GDRInputException,
    	   GDREndOfDataException,
    	   GDRFragmentationException
    {
        // A header is read only after the previous fragment's payload has been fully consumed.
        assert m_pending == 0;
        
        int hdr;
        
        // The data buffer is reused for the header: rewinding and setting the limit to 4 make
        // readImpl fill exactly the header bytes, possibly over several calls.
        buffer.rewind().limit(4);
        for (;;)
        {
            int LUBRet = readImpl(buffer);
            
            if (LUBRet == 0)
            {
                // End of stream counts as clean only when mayEnd is set and no header byte has
                // been read, which is when remaining is still 4. A partial header, or end of
                // stream inside a record, throws.
                if (mayEnd && buffer.remaining() >= 4)
                {
                    m_pending = 0;
                    return -1;
                }
                else
                {
                    throw new GDREndOfDataException("unexpected end-of-stream reading fragment header");
                }
            }
            
            if (!buffer.hasRemaining()) break;
        }
        
        hdr = buffer.getInt(0);

        // An ABORT fragment also ends the record, so either flag sets m_lastFrag.
        m_lastFrag = ((hdr & (BinaryRecord.LAST_FRAG | BinaryRecord.ABORT)) != 0);
        m_pending = hdr & BinaryRecord.SIZE_MASK;
        // A data fragment must carry at least one byte and an ABORT fragment none; breaking either
        // rule is a framing error.
        if ((hdr & BinaryRecord.ABORT) == 0)
        {
            if (m_pending == 0)
            {
                throw new GDRFragmentationException("empty fragment");
            }
            
            return 1;
        }
        else
        {
            if (m_pending != 0)
            {
                throw new GDRFragmentationException("non-empty ABORT fragment");
            }
            
            return 0;
        }
    }
    
    private ByteBuffer readData(ByteBuffer buffer)
    throws GDRInputException,
    	   GDREndOfDataException
    {
        assert m_pending != 0;
        
        // Each read asks for no more than the fragment's remaining bytes and no more than one
        // buffer, so bytes of the next header are never taken as payload. Example: with 20000
        // bytes pending, a read asks for up to 8192; if it gets them, 11808 remain, then 3616,
        // then 0.
        buffer.rewind().limit(Math.min(m_pending, BUFSIZE));
        
        int LUBRet = readImpl(buffer);
        // readImpl reports end of stream by returning 0, so a zero return in the middle of a
        // fragment always throws.
        if (LUBRet == 0)
        {
            throw new GDREndOfDataException("unexpected end-of-stream reading fragment data");
        }
        
        m_pending -= LUBRet;
        
        // The flip sets the position to 0 and the limit to the number of bytes just read, ready
        // for the caller.
        buffer.flip();
        
        return buffer;
    }
}
