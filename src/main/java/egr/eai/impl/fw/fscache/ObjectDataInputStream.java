package egr.eai.impl.fw.fscache;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

//-----------------------------------------------------------------------------
//	Class:		ObjectDataInputStream
//-----------------------------------------------------------------------------
/******************************************************************************
*
*	A stream for reading object data sections
*
******************************************************************************/
final class ObjectDataInputStream
extends ObjectInputStream
{
    /**
     * Calls that find no buffer in the base class read from this channel at an absolute offset, so
     * the channel's own position is never moved.
     */
    private final FileChannel m_channel;


    ObjectDataInputStream(final FileChannel channel, final long offset)
    {
        super(offset);
        m_channel = channel;
    }
    
    
    protected ByteBuffer currentBuffer()
    {
        // Returning null sends every read in the base class to channel().
        return null; // no buffer; data is read directly from the channel
    }
    
    
    protected FileChannel channel()
    {
        return m_channel;
    }
}
