package egr.generic.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

/**
 * ByteArrayChannel is a seekable channel over a byte
 * array.
 */
public final class ByteArrayChannel implements SeekableByteChannel
{
   /**
    * A null array marks the channel as closed; every method except isOpen and close checks it
    * first.
    */
   private byte[] m_buffer;
   /**
    * This may be set past the end of the array by position(long); reads then return -1 rather than
    * failing.
    */
   private int m_position;
   
   
   /**
    * Constructor.
    * 
    * @param   buffer
    *             The byte array this ByteArrayChannel
    *             is to reference.
    */
   public ByteArrayChannel(byte[] buffer)
   {
      // The array is kept by reference, so later changes to it show up in reads. Passing null
      // gives a channel that is already closed.
      m_buffer = buffer;
   }
   

   /**
    * Reads bytes from this channel into a buffer.
    * An attempt is made to read up to {@code buffer.remaining()}
    * bytes from this channel and store them in
    * {@code buffer}. Fewer than the requested number of
    * bytes (or no bytes at all) may be read if the number
    * of bytes remaining in this channel is less than
    * {@code buffer.remaining()}.
    * <p>
    * Reading begins at the channel's starting position.
    * The starting position is changed to the sum of the
    * starting position and the number of bytes read.
    * 
    * @param   buffer
    *             The buffer into which the read bytes are
    *             to be stored.
    * 
    * @return  The number of bytes read, which will be
    *          at most {@code buffer.remaining()} or
    *          {@code -1} if end-of-channel is reached.
    *          
    * @throws  ClosedChannelException
    *             if the channel is closed.
    * 
    * @throws  IOException
    *             if some other I/O error occurs.
    */
   @Override
   public int read(ByteBuffer buffer) throws IOException
   {
      // The field is read once, so the closed check and the copy below use the same array.
      byte[] buf = m_buffer;
      
      if(buf == null) throw new ClosedChannelException();
      
      // rem is negative when the position was set beyond the array, so both "at end" and "past
      // end" give end-of-channel.
      int rem = buf.length - m_position;
      if(rem <= 0) return -1;
      
      // For example, a 10-byte array at position 7 read into a buffer with 5 bytes remaining
      // copies 3 bytes and moves the position to 10.
      int n = Math.min(rem, buffer.remaining());
      buffer.put(buf, m_position, n);
      m_position += n;
      return n;
   }

   
   /**
    * Writes bytes to this channel from a buffer.
    * ByteArrayChannel does not support writing.
    * 
    * @param   buffer
    *             The buffer from which bytes are to be retrieved.
    * 
    * @return  Never returns normally.
    *          
    * @throws  ClosedChannelException
    *             if the channel is closed.
    *             If the channel is open, then {@code NonWritableChannelException}
    *             is thrown.
    *             
    * @throws  IOException
    *             if some other I/O error occurs.
    */
   @Override
   public int write(ByteBuffer buffer) throws IOException
   {
      // The closed check comes first, so a closed channel reports ClosedChannelException rather
      // than NonWritableChannelException.
      if(m_buffer == null) throw new ClosedChannelException();
      
      throw new NonWritableChannelException();
   }

   
   /**
    * Tells whether or not this channel is open.
    * 
    * @return  {@code true} if and only if this channel
    *          is open.
    */
   @Override
   public boolean isOpen()
   {
      return m_buffer != null;
   }
   
   
   /**
    * Closes this channel.
    */
   @Override
   public void close()
   {
      // Closing drops the array reference. A second close has no further effect.
      m_buffer = null;
   }

   
   /**
    * Returns the channel's starting position.
    * 
    * @return  The channel's starting position, a non-negative
    *          integer counting the number of bytes from the
    *          beginning of the entity to the current position.
    *          
    * @throws  ClosedChannelException
    *             if the channel is closed.
    *             
    * @throws  IOException
    *             if some other I/O error occurs.
    */
   @Override
   public long position() throws IOException
   {
      if(m_buffer == null) throw new ClosedChannelException();
      
      return m_position;
   }

   
   /**
    * Sets this channel's position.
    * 
    * @param   newPosition
    *             The new position, a non-negative integer counting
    *             the number of bytes from the beginning of the entity
    * 
    * @return  This channel.
    * 
    * @throws  ClosedChannelException
    *             if the channel is closed.
    *             
    * @throws  IOException
    *             if some other I/O error occurs.
    *             But this must not happen.
    * 
    * @throws  IllegalArgumentException
    *             if the new position is negative.
    */
   @Override
   public SeekableByteChannel position(long newPosition) throws IOException
   {
      // Unlike ByteBufferChannel, the closed check here runs before the argument check.
      if(m_buffer == null) throw new ClosedChannelException();
      
      if(newPosition < 0) throw new IllegalArgumentException("newPosition: must not be negative");
      
      // No array can be longer than Integer.MAX_VALUE, so clamping keeps the int cast exact and
      // still leaves the position at or past the end. Positions beyond the array length are kept
      // as given, not clamped to the length.
      if(newPosition > Integer.MAX_VALUE) newPosition = Integer.MAX_VALUE;
      
      m_position = (int)newPosition;
      return this;
   }

   
   /**
    * Returns the current size of entity to which this
    * channel is connected.
    * 
    * @return  The current size, a non-negative integer
    *          counting the number of bytes from the beginning
    *          of the entity to the end.
    * 
    * @throws  ClosedChannelException
    *             if the channel is closed.
    *             
    * @throws  IOException
    *             if some other I/O error occurs.
    *             But this must not happen.
    */
   @Override
   public long size() throws IOException
   {
      if(m_buffer == null) throw new ClosedChannelException();
      
      // The size is the fixed array length; it never changes while the channel is open.
      return m_buffer.length;
   }

   
   /**
    * Truncates the entity, to which this channel is connected,
    * to the given size. ByteArrayChannel does not support truncation.
    * 
    * @param   size
    *             The new size, a non-negative byte count
    * 
    * @return  Never returns normally.
    * 
    * @throws  ClosedChannelException
    *             if the channel is closed.
    *             If the channel is open, then {@code NonWritableChannelException}
    *             is thrown.
    *             
    * @throws  IOException
    *             if some other I/O error occurs.
    */
   @Override
   public SeekableByteChannel truncate(long size) throws IOException
   {
      if(m_buffer == null) throw new ClosedChannelException();
      
      throw new NonWritableChannelException();
   }
}
