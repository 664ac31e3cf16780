/*
 * Writes sequentially into a MemoryStreamBuffer from position 0 and grows the buffer as writes
 * pass its end. Given an existing buffer, it overwrites from the start. Closing only drops the
 * reference, so getBuffer returns null afterwards.
 */
package egr.generic.io;

import egr.generic.NullArgumentException;

import java.io.IOException;
import java.io.OutputStream;

public class MemoryOutputStream extends OutputStream
{
   private MemoryStreamBuffer m_buf;
   private long m_pos;
   
   
   public MemoryOutputStream()
   {
      m_buf = new MemoryStreamBuffer();
   }

   public MemoryOutputStream(int blockSize)
   {
      m_buf = new MemoryStreamBuffer(blockSize);
   }

   public MemoryOutputStream(MemoryStreamBuffer buf)
   {
      if(buf == null) throw new NullArgumentException("buf");
      
      m_buf = buf;
   }

   public MemoryStreamBuffer getBuffer()
   {
      return m_buf;
   }

   @Override
   public void close()
   {
      m_buf = null;
   }

   @Override
   public void flush()  throws IOException
   {
      // The data already sits in the buffer, so flush only checks that the stream is open.
      if(m_buf == null) throw new IOException("already closed");
   }

   @Override
   public void write(int b) throws IOException
   {
      if(m_buf == null) throw new IOException("already closed");
      
      // The cast keeps the low eight bits of b.
      m_buf.write(m_pos, (byte)b);
      ++m_pos;
   }

   @Override
   public void write(byte[] b) throws IOException
   {
      if(m_buf == null) throw new IOException("already closed");
      
      m_pos += m_buf.write(m_pos, b);
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException
   {
      if(m_buf == null) throw new IOException("already closed");
      
      // Advanced by the count the buffer returns, which is cut down when off + len runs past the
      // end of the array.
      m_pos += m_buf.write(m_pos, b, off, len);
   }
}
