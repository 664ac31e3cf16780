package egr.generic.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

/**
 * A ByteChannel with position, size and truncate, shaped like SeekableByteChannel but not a
 * subtype of it. ChannelInputStream therefore treats a MemoryChannel as non-seekable and gives it
 * no mark or seeking skip. position and truncate return this same channel so calls can be chained.
 * Truncating to a size at or above the current size changes nothing.
 */
public interface MemoryChannel extends ByteChannel
{
   /**
    * Returns the channel's current position.
    * 
    * @return  The channel's current position, a non-negative
    *          integer counting the number of bytes from the
    *          beginning of the entity to the current position.
    *          
    * @throws  ClosedChannelException
    *             if the channel is closed.
    *             
    * @throws  IOException
    *             if some other I/O error occurs.
    */
   long position() throws IOException;
   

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
    * 
    * @throws  IllegalArgumentException
    *             if the new position is negative.
    */
   MemoryChannel position(long newPosition) throws IOException;
   
   
   /**
    * Reads a sequence of bytes from this channel into the given buffer.
    * The buffer's current position is incremented by the number of
    * bytes read.
    * <p>
    * An attempt is made to read up to {@code dst.remaining()} bytes
    * from this channel.  The bytes are read at this channel's current
    * position.  The channel's current position is read, and then
    * incremented by the number of bytes read.
    * 
    * @param   dst
    *             The buffer into which bytes are to be transferred.
    *             
    * @return  The number of bytes read, which will be at most
    *          {@code dst.remaining()} or -1 if at end-of-channel.
    *          
    * @throws  ClosedChannelException
    *             if the channel is closed.
    *             
    * @throws  IOException
    *             if some other I/O error occurs.
    */
   @Override
   int read(ByteBuffer dst) throws IOException;
   
   /**
    * Gets the size of the entity to which this channel is connected.
    * 
    * @return  The channel's size, a non-negative integer counting the
    *          number of bytes from the beginning of the entity to the
    *          end.
    * 
    * @throws  ClosedChannelException
    *             if the channel is closed.
    *             
    * @throws  IOException
    *             if some other I/O error occurs.
    */
   long size() throws IOException;
   
   /**
    * Reduces the size of the entity to which this channel
    * is connected to the given size.
    * <p>
    * If the channel's current position is greater than the
    * given size then its position is set to that size.
    * <p>
    * Note that if the given size is greater than or equal
    * to the entity's current size then the entity is not
    * modified. Therefore this method can be used only used
    * to truncate an entity, not increase its size.
    * 
    * @param   size
    *             The new size, a non-negative byte count
    * 
    * @return  This channel
    * 
    * @throws  NonWritableChannelException
    *             If this channel was not opened for writing.
    *             
    * @throws  ClosedChannelException
    *             if the channel is closed.
    *             
    * @throws  IOException
    *             if some other I/O error occurs.
    */
   MemoryChannel truncate(long size) throws IOException;

   
   /**
    * Writes a sequence of bytes to this channel from the given buffer.
    * The buffer's current position is incremented by the number of
    * bytes written.
    * <p>
    * An attempt is made to write up to {@code src.remaining()} bytes
    * to this channel.  The bytes are written at this channel's current
    * position.  The channel's current position is then
    * incremented by the number of bytes written.
    * 
    * @param   src
    *             The buffer containing the bytes to be written to the channel.
    *             
    * @return  The number of bytes written, which will be at most
    *          {@code src.remaining()}.
    *          
    * @throws  ClosedChannelException
    *             if the channel is closed.
    *             
    * @throws  IOException
    *             if some other I/O error occurs.
    */
   @Override
   int write(ByteBuffer src) throws IOException;
}
