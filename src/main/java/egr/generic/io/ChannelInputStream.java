/*
 * Adapts a readable channel to InputStream and reads through it directly without buffering. When
 * the channel is also seekable, skip, available and mark/reset work by querying and setting the
 * channel position. Otherwise skip falls back to InputStream's read-and-discard, available reports
 * 0 and marking is unsupported.
 */
package egr.generic.io;

import egr.generic.NullArgumentException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

public final class ChannelInputStream extends InputStream
{
   private final ReadableByteChannel m_channel;
   /**
    * This is the same object as m_channel when the channel is seekable, and null otherwise; it
    * decides which position-based paths are used.
    */
   private final SeekableByteChannel m_seekableChannel;
   /**
    * -1 means mark was never called and -2 means the position query failed; reset rejects both.
    */
   private long m_mark = -1;
   

   public ChannelInputStream(ReadableByteChannel channel)
   {
      if(channel == null) throw new NullArgumentException("channel");
      m_channel = channel;
      
      m_seekableChannel = (channel instanceof SeekableByteChannel) ? (SeekableByteChannel)channel : null;
   }
   
   public ChannelInputStream(SeekableByteChannel channel)
   {
      if(channel == null) throw new NullArgumentException("channel");
      m_channel = channel;
      m_seekableChannel = channel;
   }
   

   @Override
   public int read() throws IOException
   {
      ByteBuffer buf = ByteBuffer.allocate(1);
      // A zero-byte read is reported as -1, the same as end-of-channel; the mask returns the byte
      // as 0 to 255.
      return m_channel.read(buf) <= 0
            ? -1
            : buf.get(0) & 0xff;
   }
   

   @Override
   public int read(byte[] b) throws IOException
   {
      return read(b, 0, b.length);
   }


   @Override
   public int read(byte[] b, int offset, int length) throws IOException
   {
      return m_channel.read(ByteBuffer.wrap(b, offset, length));
   }


   @Override
   public long skip(long n) throws IOException
   {
      if(m_seekableChannel == null) return super.skip(n);
      
      long pos = m_seekableChannel.position();
      long rem = m_seekableChannel.size() - pos;
      // Clamped to what is left, so skipping 100 with 30 bytes remaining moves 30 and returns 30.
      n = Math.min(n, rem);
      m_seekableChannel.position(pos + n);
      return n;
   }


   @Override
   public int available() throws IOException
   {
      if(m_seekableChannel == null) return 0;
      long a = m_seekableChannel.size() - m_seekableChannel.position();
      return (a < Integer.MAX_VALUE)
            ? (int)a
            : Integer.MAX_VALUE;
   }

   @Override
   public void close() throws IOException
   {
      m_channel.close();
   }
   
   @Override
   public void mark(int readlimit)
   {
      // readlimit is ignored because returning to a saved channel position does not depend on how
      // much was read in between.
      if(m_seekableChannel != null)
      {
         try
         {
            m_mark = m_seekableChannel.position();
         }
         catch(IOException exn)
         {
            m_mark = -2;
         }
      }
   }

   @Override
   public void reset() throws IOException
   {
      if(m_mark < 0)
      {
         String message;
         
         if(m_seekableChannel == null) message = "mark()/reset() not supported";
         else message = (m_mark == -1) ? "mark() not called" : "mark() failed";
         
         throw new IOException(message);
      }
      
      // The mark is kept, so repeated resets all return to the same position.
      m_seekableChannel.position(m_mark);
   }

   @Override
   public boolean markSupported()
   {
      return m_seekableChannel != null;
   }   
}
