/*
 * Supplies InputStream reads over an object's bytes from one of two sources chosen by the
 * subclass. The first is a ByteBuffer returned by currentBuffer; when that is null, the reads are
 * positional reads on the FileChannel from channel(), starting at m_offset. Channel reads advance
 * only m_offset and never the channel's own position. The multi-byte read saves m_offset on entry
 * and restores it if anything is thrown.
 */
package egr.eai.impl.fw.fscache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

//-----------------------------------------------------------------------------
//	Class:		ObjectInputStream
//-----------------------------------------------------------------------------
/******************************************************************************
*
*	Base class for all streams reading object data from a cache file
*
******************************************************************************/
abstract class ObjectInputStream
extends InputStream
{
    //-------------------------------------------------------------------------
    //	Private variables
    //-------------------------------------------------------------------------

    private ByteBuffer m_byteBuf;
    /**
     * Absolute file position of the next channel read; it is advanced only on the channel path.
     */
    private long m_offset;
    /**
     * Snapshot taken on entry to the multi-byte read for rollback, kept apart from m_markOffset so
     * a read never overwrites a mark.
     */
    private long m_savedOffset;
    private long m_markOffset;


    //-------------------------------------------------------------------------
    //	Constructors
    //-------------------------------------------------------------------------

    ObjectInputStream(final long offset)
    {
        super();
        m_offset = offset;
    }


    //-------------------------------------------------------------------------
    //	Public methods
    //-------------------------------------------------------------------------

    @Override public int read() throws IOException
    {
        // A non-null buffer is expected to hold data, so this path never reports end of stream.
        ByteBuffer buf = currentBuffer();
        if (buf != null) {
            assert buf.hasRemaining();
            return (buf.get() & 0xFF);
        }

        buf = m_byteBuf;
        if (buf == null) {
            // One single-byte buffer is created lazily and reused by later calls.
            m_byteBuf = buf = ByteBuffer.allocate(1); // allocate one byte buffer for reuse
        }
        // Resets the position to 0 so the buffer has room for its one byte again; the limit stays
        // 1.
        buf.rewind();

        // A one-byte positional read yields -1 at end of file or 1 on success; any other count
        // ends in AssertionError.
        switch (channel().read(buf, m_offset)) {
	case -1:
	    return -1;
	case 1:
	    ++m_offset;
	    // Reads absolutely at index 0 because the relative position is already past the byte.
	    return (buf.get(0) & 0xFF);
	default:
            throw new AssertionError();
        }
    }


    @Override public int read(final byte[] b, int off, final int len)
    throws IOException
    {
        // The bounds are checked before any state is saved or changed.
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }

        saveState(false);

        int totalRead = len;
        try {
            for (;;) {
                // totalRead counts the bytes still wanted. Example: with len 10, if 4 bytes arrive
                // and then end of file, totalRead is 6 and 4 is returned. A len of 0 returns 0 at
                // once, and end of file before any byte returns -1.
                if (totalRead == 0) {
                    int actualRead = len - totalRead;
                    return ((actualRead != 0 || totalRead == 0) ? actualRead : -1);
                }

                // Loops until len bytes are read or the source ends, rather than returning after a
                // short read.
                int nread = readMore(b, off, totalRead);
                if (nread == -1) {
                    int actualRead = len - totalRead;
                    return ((actualRead != 0 || totalRead == 0) ? actualRead : -1);
                }

                off += nread;
                totalRead -= nread;
            }
        }
        catch (Throwable e) { // caught exception; must rethrow
            // Puts m_offset back to its value on entry; a buffer's position is not rolled back
            // here.
            restoreState(false);
            throw e;
        }
    }


    //-------------------------------------------------------------------------
    //	Protected methods
    //-------------------------------------------------------------------------

    protected abstract ByteBuffer currentBuffer();


    protected abstract FileChannel channel();


    /**
     * markState selects the mark slot; false selects the rollback slot used by read.
     */
    protected void saveState(final boolean markState)
    {
        if (markState) {
            m_markOffset = m_offset;
	}
        else {
            m_savedOffset = m_offset;
        }
    }


    protected void restoreState(final boolean markState)
    {
	m_offset = (markState ? m_markOffset : m_savedOffset);
    }


    //-------------------------------------------------------------------------
    //	Private methods
    //-------------------------------------------------------------------------

    private int readMore(final byte[] b, final int off, final int len) throws IOException
    {
        int nread;

        ByteBuffer buf = currentBuffer();
        if (buf != null) {
            assert buf.hasRemaining();
            // Copies at most what the buffer holds, so the result may be shorter than len; the
            // caller loops for the rest.
            nread = Math.min(buf.remaining(), len);
            buf.get(b, off, nread);
        }
        else {
            // The wrapper exposes exactly len bytes of b starting at off, so the channel cannot
            // write outside that range.
            ByteBuffer bb = ByteBuffer.wrap(b, off, len);
            nread = channel().read(bb, m_offset);
            if (nread > 0) {
                m_offset += nread;
            }
        }
        return nread;
    }
}
