/*
 * Passes reads through to the wrapped stream and feeds each byte actually read into a checksum.
 * Mark and reset also save and restore the checksum state by cloning it, so re-read bytes are not
 * counted twice.
 */
package egr.generic.io;

import egr.epr.Checksum;
import egr.generic.NullArgumentException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChecksumInputStream extends FilterInputStream
{
   private Checksum m_cs;
   private Checksum m_markCS;
   
   
   public ChecksumInputStream(InputStream in, Checksum cs)
   {
      super(in);
      if(cs == null) throw new NullArgumentException("cs");
      m_cs = cs;
   }


   @Override
   public int read() throws IOException
   {
      int ch = in.read();
      if(ch >= 0) m_cs.update(ch);
      return ch;
   }


   @Override
   public int read(byte[] b) throws IOException
   {
      return read(b, 0, b.length);
   }


   @Override
   public int read(byte[] b, int off, int len) throws IOException
   {
      int n = in.read(b, off, len);
      // Only the n bytes returned are fed in; -1 and 0 add nothing.
      if(n > 0) m_cs.update(b, off, n);
      return n;
   }

   @Override
   public void mark(int readLimit)
   {
      in.mark(readLimit);
      try
      {
         m_markCS = m_cs.clone();
      }
      catch(CloneNotSupportedException exn)
      {
         m_markCS = null;
      }
   }

   @Override
   public void reset() throws IOException
   {
      if(m_markCS == null)
         throw new IOException("stream not marked or mark not supported");
      
      Checksum cs = m_markCS;
      // The saved copy is cleared first, so a second reset without a new mark throws. The checksum
      // is swapped only after the stream reset succeeds.
      m_markCS = null;
      in.reset();
      m_cs = cs;
   }

   @Override
   public boolean markSupported()
   {
      return in.markSupported() && m_cs.isCloneSupported();
   }
}
