/*
 * Collects encoded text in a fixed-size CharBuffer, ends each record with a CRLF line break, and
 * passes the buffered text to the subclass's flushImpl. Text is flushed only when overflow is
 * called, including from inside append, and at endOfInput, so several records can sit in the
 * buffer at once. m_recordStart marks where the current record begins, so that abortEncoding can
 * drop a partly written record. flush shifts this mark as compaction moves the text.
 */
package egr.generic.gdr;

import java.nio.CharBuffer;

public abstract class AbstractJSONLinesSink implements TextSink
{  
    private static enum State { NOT_ENCODING, ENCODING, FAILED, END_OF_INPUT }

    private final CharBuffer m_buffer;
    
    private State m_state;

    private int m_recordStart;

    protected AbstractJSONLinesSink(int bufferSize)
    {
        m_buffer = CharBuffer.allocate(bufferSize);
        
        m_state = State.NOT_ENCODING;
    }
    
    @Override
    public final boolean supportsRecordMarking()
    {
        return true;
    }

    @Override
    public final CharBuffer beginEncoding()
    {
        if (m_state != State.NOT_ENCODING)
        {
            throw new IllegalStateException(m_state.toString());
        }
        
        CharBuffer buffer = m_buffer;
        
        // Records follow one another in the buffer, so a new record starts wherever the previous
        // line break ended.
        m_recordStart = buffer.position();
        m_state = State.ENCODING;
        
        return buffer;
    }

    @Override
    public final CharBuffer overflow()
    throws GDROutputException
    {
        if (m_state != State.ENCODING)
        {
            throw new IllegalStateException(m_state.toString());
        }
        
        return flush(false);
    }
    
    @Override
    public final void endEncoding()
    throws GDROutputException
    {
        if (m_state != State.ENCODING)
        {
            throw new IllegalStateException(m_state.toString());
        }
        
        // The line break is added through append, which may call overflow partway through if the
        // buffer is full.
        append("\r\n");
        
        m_state = State.NOT_ENCODING;
    }

    @Override
    public final void abortEncoding()
    throws GDROutputException
    {
        // Abort is also allowed after a failed flush, which returns the sink to NOT_ENCODING so a
        // new record can begin.
        if (m_state != State.ENCODING && m_state != State.FAILED)
        {
            throw new IllegalStateException(m_state.toString());
        }
        
        // Moving back to the record start drops only the buffered part of the record; text already
        // passed to flushImpl stays written. After a failed flush, the mark was reset to 0, so
        // this leaves the buffer empty.
        m_buffer.position(m_recordStart);
        m_state = State.NOT_ENCODING;
    }

    public final void endOfInput()
    throws GDROutputException
    {
        // No state is checked here: whatever is buffered is flushed with isEof set to true, and
        // END_OF_INPUT then makes beginEncoding throw.
        flush(true);
     
        m_state = State.END_OF_INPUT;
    }
    
    public final int bufferedCharCount()
    {
        return m_buffer.position();
    }
    
    // Subclases must override this method to transfer the current state
    // of the fixed-sized buffer to the sink.
    protected abstract void flushImpl(CharBuffer buffer, boolean isEof)
    throws GDROutputException;
    
    private void append(String s)
    throws GDROutputException
    {
        CharBuffer buf = m_buffer;
        int        pos = 0;
        int        rem = s.length();
        while (rem != 0)
        {
            // Copies as much as fits; when the buffer is full, overflow flushes to free space and
            // the loop resumes at the same offset. The end argument to put is an index, hence
            // pos+cnt.
            int cnt = Math.min(rem, buf.remaining());
            
            if (cnt == 0)
            {
                buf = overflow();
                
                continue;
            }
            
            buf.put(s, pos, pos+cnt); pos += cnt; rem -= cnt;
        }
    }

    private CharBuffer flush(boolean isEof)
    throws GDROutputException
    {
        // Flip the buffer for the flush and compact it afterwards.  If the
        // flush fails, the buffer is cleared, discarding all appended data,
        // so that it stays in a consistent state.
        CharBuffer buf = m_buffer;
        buf.flip();
        try
        {
            flushImpl(buf, isEof);
            
            // flushImpl's final position counts the characters it took. Example: if the record
            // began at 300 and flushImpl took 120 characters, compact moves the record start to
            // 180; a record that began inside the taken text is clamped to 0. compact keeps the
            // characters not taken and leaves the buffer ready for appending.
            m_recordStart = Math.max(0, m_recordStart - buf.position());
            buf.compact();
            
            return buf;
        }
        catch (Throwable e)
        {
            buf.clear();
            m_recordStart = 0;
            m_state = State.FAILED;
            
            throw e;
        }
    }
}
