/*
 * Reads a MemoryStreamBuffer sequentially from its own position, which starts at 0 and is separate
 * from any writer using the same buffer, so data written through a MemoryOutputStream can be read
 * back as it grows. A lazily created MemoryChannel view shares this position and the closed state.
 * Reading or seeking through either one moves the other, and closing either one closes both.
 * Closing only drops this stream's reference to the buffer.
 */
package egr.generic.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;

public class MemoryInputStream extends InputStream
{
   private MemoryStreamBuffer m_buf;
   /**
    * Must stay within the buffer's size, because the buffer rejects read positions past its end;
    * the channel's position setter and truncate keep to this.
    */
   private long m_pos;
   private long m_mark = -1;
   /**
    * Volatile so that the double-checked creation in getChannel hands other threads a fully built
    * channel.
    */
   private volatile MemoryInputChannel m_channel;
   
   
   
   public MemoryInputStream(MemoryStreamBuffer buf)
   {
      m_buf = buf;
   }

   public MemoryInputStream(MemoryOutputStream stream)
   {
      m_buf = stream.getBuffer();
   }
   
   public MemoryStreamBuffer getBuffer()
   {
      return m_buf;
   }
   
   public MemoryChannel getChannel()
   {
      MemoryInputChannel ch = m_channel;
      if(ch == null)
      {
         synchronized(this)
         {
            ch = m_channel;
            if(ch == null) m_channel = ch = new MemoryInputChannel();
         }
      }
      return ch;
   }

   @Override
   public int available() throws IOException
   {
      if(m_buf == null) throw new IOException("already closed");
      
      long a = m_buf.size() - m_pos;
      // Clamped because the buffer can hold more than Integer.MAX_VALUE bytes.
      return (a > Integer.MAX_VALUE)
            ? Integer.MAX_VALUE
            : (int)a;
   }

   @Override
   public void close()
   {
      m_buf = null;
   }

   @Override
   public void mark(int readlimit)
   {
      m_mark = m_pos;
   }

   @Override
   public boolean markSupported()
   {
      return true;
   }

   @Override
   public int read() throws IOException
   {
      if(m_buf == null) throw new IOException("already closed");
      
      int n = m_buf.read(m_pos);
      // At the end the buffer returns -1 and the position does not move.
      if(n != -1) ++m_pos;
      
      return n;
   }

   @Override
   public int read(byte[] b) throws IOException
   {
      if(m_buf == null) throw new IOException("already closed");
      
      int n = m_buf.read(m_pos, b);
      if(n != -1) m_pos += n;
      
      return n;
   }

   @Override
   public int read(byte[] b, int off, int len) throws IOException
   {
      if(m_buf == null) throw new IOException("already closed");
      
      int n = m_buf.read(m_pos, b, off, len);
      if(n != -1) m_pos += n;
      
      return n;
   }

   @Override
   public void reset() throws IOException
   {
      if(m_buf == null) throw new IOException("already closed");
      // m_mark stays -1 until mark is called; after that every reset returns to the same spot.
      if(m_mark == -1) throw new IOException("stream not marked");
      m_pos = m_mark;
   }

   @Override
   public long skip(long n) throws IOException
   {
      if(m_buf == null) throw new IOException("already closed");
      if(n < 0) return 0;
      
      long a = m_buf.size() - m_pos;
      // Clamped to the bytes left, e.g. skipping 50 at position 90 of 100 moves 10.
      if(n > a) n = a;
      m_pos += n;
      
      return n;
   }
   
   
   private class MemoryInputChannel implements MemoryChannel
   {
      @Override
      public long position() throws IOException
      {
         if(m_buf == null) throw new ClosedChannelException();
         
         return m_pos;
      }

      @Override
      public MemoryChannel position(long newPosition) throws IOException
      {
         if(m_buf == null) throw new ClosedChannelException();
         // Unlike skip, a position past the end is rejected rather than clamped.
         if(newPosition < 0 || newPosition > m_buf.size()) throw new IllegalArgumentException("newPosition");
         m_pos = newPosition;
         
         return this;
      }

      @Override
      public int read(ByteBuffer dst) throws IOException
      {
         if(m_buf == null) throw new ClosedChannelException();
         
         int n = m_buf.read(m_pos, dst);
         if(n != -1) m_pos += n;
         
         return n;
      }

      @Override
      public long size() throws IOException
      {
         if(m_buf == null) throw new ClosedChannelException();
         
         return m_buf.size();
      }

      @Override
      public MemoryChannel truncate(long size) throws IOException
      {
         if(m_buf == null) throw new ClosedChannelException();
         
         // This truncates the shared buffer itself, not just this view, and pulls the position
         // back so it is not left past the new end.
         m_buf.truncate(size);
         if(m_pos > size) m_pos = size;
         
         return this;
      }

      @Override
      public int write(ByteBuffer src) throws IOException
      {
         if(m_buf == null) throw new ClosedChannelException();
         
         throw new NonWritableChannelException();
      }

      @Override
      public boolean isOpen()
      {
         return m_buf != null;
      }

      @Override
      public void close() throws IOException
      {
         // Closes the outer stream, so the stream and this channel both report closed.
         MemoryInputStream.this.close();
      }
   }
}
