/*
 * Serves one entry as a seekable channel of its own. Its position maps to offset plus position in
 * the archive's shared channel, and reading stops at limit. Closing hands the shared channel back
 * to the file system, and does so only once.
 */
package egr.generic.io.arfs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

/**
 * Read-only channel over the data of one archive entry: the {@code limit} bytes at
 * {@code offset} of the archive's channel. The archive's channel is shared by all entry channels
 * of a file system, so each wrapper keeps its own position and reads at absolute offsets.
 */
final class ChannelWrapper implements SeekableByteChannel
{
	private final ArFileSystem m_fs;
	private final SeekableByteChannel m_channel;
	private final long m_offset;
	private final long m_limit;
	private long m_position;
	/**
	 * Volatile, so that isOpen and checkOpen in other threads see a close.
	 */
	private volatile boolean m_open = true;

	ChannelWrapper(ArFileSystem fs, SeekableByteChannel channel, long offset, long limit)
	{
		m_fs = fs;
		m_channel = channel;
		m_offset = offset;
		m_limit = limit;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException
	{
		checkOpen();

		long rem = m_limit - m_position;
		// A position that position(long) set past the end also reads as end of entry.
		if(rem <= 0) return -1;

		// Reads no further than the end of the entry.
		ByteBuffer buf = dst;
		// With limit 100, position 90 and 50 bytes free in dst, the slice allows 10 bytes. The
		// cast is exact because rem is below dst.remaining(), which is an int.
		if(dst.remaining() > rem) buf = dst.slice().limit((int)rem);

		int n;
		long pos = m_offset + m_position;
		// A positional FileChannel read leaves the shared position untouched, so it needs no lock.
		// Any other channel is positioned and read under a lock on it, so two wrappers cannot move
		// the position between each other's steps.
		if(m_channel instanceof FileChannel fc)
			n = fc.read(buf, pos);
		else
		{
			synchronized(m_channel)
			{
				m_channel.position(pos);
				n = m_channel.read(buf);
			}
		}
		// A result of -1 here means the archive ended before the entry's limit.
		if(n <= 0) return n;

		// The slice has its own position, so dst must be advanced by hand.
		if(buf != dst) dst.position(dst.position() + n);
		m_position += n;
		return n;
	}

	@Override
	public int write(ByteBuffer src) throws IOException
	{
		checkOpen();
		throw new NonWritableChannelException();
	}

	@Override
	public long position() throws IOException
	{
		checkOpen();
		return m_position;
	}

	@Override
	public SeekableByteChannel position(long newPosition) throws IOException
	{
		if(newPosition < 0) throw new IllegalArgumentException("newPosition");
		checkOpen();
		m_position = newPosition;
		return this;
	}

	@Override
	public long size() throws IOException
	{
		checkOpen();
		return m_limit;
	}

	@Override
	public SeekableByteChannel truncate(long size) throws IOException
	{
		checkOpen();
		throw new NonWritableChannelException();
	}

	@Override
	public boolean isOpen()
	{
		return m_open;
	}

	@Override
	public void close() throws IOException
	{
		_close(true);
	}

	/**
	 * Gives the archive's channel back to the file system's cache. The file system passes false
	 * while it closes all its entry channels itself.
	 *
	 * @param remove whether to remove this channel from the file system's open channels
	 */
	void _close(boolean remove) throws IOException
	{
		synchronized(this)
		{
			// Only the first close passes this point, so the shared channel is released exactly
			// once.
			if(!m_open) return;
			m_open = false;
		}
		if(remove) m_fs.removeChannel(this);
		m_fs.releaseChannel(m_channel);
	}

	private void checkOpen() throws ClosedChannelException
	{
		if(!m_open) throw new ClosedChannelException();
	}
}
