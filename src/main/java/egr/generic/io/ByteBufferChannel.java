/*
 * Exposes the remaining bytes of a ByteBuffer as a read-only seekable channel. The channel's
 * position is the wrapped buffer's own position, and its size is that buffer's limit. Reads move
 * bytes into the caller's buffer and advance both buffers; write and truncate always fail. Closing
 * only drops the reference.
 */
package egr.generic.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

public class ByteBufferChannel implements SeekableByteChannel
{
   private ByteBuffer m_buffer;
   
   
   
   public ByteBufferChannel(ByteBuffer buffer)
   {
      m_buffer = buffer;
   }
   
   
   @Override
   public int read(ByteBuffer buffer) throws IOException
   {
      ByteBuffer src = m_buffer;
      if(src == null) throw new ClosedChannelException();
      int srcRem = src.remaining();
      if(srcRem == 0) return -1;
      int dstRem = buffer.remaining();
      int rem = Math.min(srcRem, dstRem);
      // If everything left in the source fits, one bulk put moves it all. Otherwise only rem bytes
      // may move (10 left in the source and 4 free gives rem 4), and each branch below advances
      // both positions by exactly that many.
      if(rem == srcRem)
         buffer.put(src);
      else if(buffer.hasArray())
      {
         // Copying straight into the backing array skips the destination's position, so that
         // position is advanced by hand afterwards.
         int pos = buffer.position();
         src.get(buffer.array(), buffer.arrayOffset() + pos, rem);
         buffer.position(pos + rem);
      }
      else if(src.hasArray())
      {
         int pos = src.position();
         buffer.put(src.array(), src.arrayOffset() + pos, rem);
         src.position(pos + rem);
      }
      else
      {
         // With no array on either side, a duplicate whose limit is cut to position + rem bounds
         // the put to rem bytes without touching the source's own limit.
         int limit = src.position() + rem;
         ByteBuffer tmp = src.duplicate();
         tmp.limit(limit);
         buffer.put(tmp);
         src.position(limit);
      }
      return rem;
   }

   @Override
   public int write(ByteBuffer buffer) throws IOException
   {
      if(m_buffer == null) throw new ClosedChannelException();
      throw new NonWritableChannelException();
   }

   @Override
   public boolean isOpen()
   {
      return m_buffer != null;
   }

   @Override
   public void close()
   {
      m_buffer = null;
   }

   @Override
   public long position() throws IOException
   {
      if(m_buffer == null) throw new ClosedChannelException();
      return m_buffer.position();
   }

   @Override
   public SeekableByteChannel position(long newPosition) throws IOException
   {
      if(newPosition < 0) throw new IllegalArgumentException("newPosition: must not be negative");
      if(m_buffer == null) throw new ClosedChannelException();
      // A position past the limit is clamped to it, so a later read just reports end-of-channel.
      if(newPosition > m_buffer.limit()) newPosition = m_buffer.limit();
      m_buffer.position((int)newPosition);
      return this;
   }

   @Override
   public long size() throws IOException
   {
      if(m_buffer == null) throw new ClosedChannelException();
      return m_buffer.limit();
   }

   @Override
   public SeekableByteChannel truncate(long size) throws IOException
   {
      if(m_buffer == null) throw new ClosedChannelException();
      throw new NonWritableChannelException();
   }
}
