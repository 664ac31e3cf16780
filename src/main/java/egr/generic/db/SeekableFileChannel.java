/*
 * Adapts a FileChannel to the SeekableByteChannel interface by passing every call straight to the
 * wrapped channel. The two methods that change the position or the length return this wrapper
 * rather than the FileChannel, so chained calls stay on the wrapper. A null channel is rejected at
 * construction, so later calls need no check.
 */
package egr.generic.db;

import egr.generic.NullArgumentException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;

// A wrapper class that converts a FileChannel into a SeekableByteChannel.

final class SeekableFileChannel implements SeekableByteChannel
{
    private final FileChannel m_channel;

    SeekableFileChannel(FileChannel channel)
    {
        if (channel == null) throw new NullArgumentException("channel");
        m_channel = channel;
    }

    @Override
    public boolean isOpen()
    {
        return m_channel.isOpen();
    }

    @Override
    public void close()
            throws IOException
    {
        m_channel.close();
    }

    @Override
    public long position()
            throws IOException
    {
        return m_channel.position();
    }

    @Override
    public SeekableByteChannel position(long newPosition)
            throws IOException
    {
        // The FileChannel's own return value is dropped and this wrapper is returned, so callers
        // never receive the wrapped channel itself.
        m_channel.position(newPosition);
        return this;
    }

    @Override
    public int read(ByteBuffer dst)
            throws IOException
    {
        // The byte count, or -1 at end of stream, comes back exactly as FileChannel reports it.
        return m_channel.read(dst);
    }

    @Override
    public long size()
            throws IOException
    {
        return m_channel.size();
    }

    @Override
    public SeekableByteChannel truncate(long size)
            throws IOException
    {
        m_channel.truncate(size);
        return this;
    }

    @Override
    public int write(ByteBuffer src)
            throws IOException
    {
        return m_channel.write(src);
    }
}
