/*
 * Stores a growable byte sequence as a list of equal power-of-two blocks. Position p lies in block
 * p >>> shift at offset p & (size - 1); with 1024-byte blocks, position 2500 is block 2, offset
 * 452. Writes past the end grow the sequence with zero-filled blocks, reads at the end give -1,
 * and truncate drops whole blocks beyond the new size.
 */
package egr.generic.io;

import egr.generic.ByteStrings;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MemoryStreamBuffer
{
   private int m_blockSize;
   private int m_blockShift;
   private final ArrayList<byte[]> m_data = new ArrayList<>();
   private long m_size;
   

   public MemoryStreamBuffer()
   {
      m_blockShift = 10;                  // 1KB blocks
      m_blockSize = 1 << m_blockShift;
   }
   
   public MemoryStreamBuffer(int blockSize)
   {
      int shift = Integer.numberOfTrailingZeros(blockSize);
      // The positive check is needed because Integer.MIN_VALUE has shift 31 and 1 << 31 equals it.
      // A size of 48 has shift 4, and 16 differs from 48, so it is rejected.
      if((blockSize > 0) && (blockSize == (1 << shift)))
      {
         m_blockSize = blockSize;
         m_blockShift = shift;
      }
      else
      {
         throw new IllegalArgumentException("block size must be a power of 2");
      }
   }
   
   public long size()
   {
      return m_size;
   }
   
   public void truncate(long size)
   {
      if(size < 0) throw new IllegalArgumentException("size");
      
      if(m_size <= size) return;

      m_size = size;
      
      // The blocks kept are size rounded up to whole blocks, e.g. 1500 with 1024-byte blocks keeps
      // 2; size 0 keeps none.
      int n = (int)((size + m_blockSize - 1) >>> m_blockShift);
      int size0 = m_data.size();
      if(n < size0)
      {
         m_data.subList(n, size0).clear();
      }
   }
   public int write(long dstPos, byte[] src)
   {
      return write(dstPos, src, 0, src.length);
   }

   public int write(long dstPos, byte[] src, int srcPos, int len)
   {
      int srcSize = src.length;
      if(dstPos < 0 || srcPos < 0 || srcPos > srcSize || len < 0) throw new IllegalArgumentException();

      // A len that is too long is cut to the bytes the source holds rather than rejected, and the
      // returned count reflects that.
      if(len > srcSize - srcPos) len = srcSize - srcPos;

      long end = dstPos + len;
      if(end > m_size) resize(end);
      
      int n = len;
      while(len != 0)
      {
         int i = (int)(dstPos >>> m_blockShift);
         int b = (int)dstPos & (m_blockSize - 1);
         // A chunk stops at the block boundary: writing 100 bytes at 1000 with 1024-byte blocks
         // copies 24 into block 0 and then 76 into block 1 at offset 0.
         int l = m_blockSize - b;
         if(l > len) l = len;
         
         ByteStrings.copy(src, srcPos, m_data.get(i), b, l);
         dstPos += l;
         srcPos += l;
         len -= l;
      }
      
      return n;
   }
   
   public void write(long pos, byte b)
   {
      if(pos < 0) throw new IllegalArgumentException();
      
      long end = pos + 1;
      if(end > m_size) resize(end);
      
      int i = (int)(pos >>> m_blockShift);
      int b2 = (int)pos & (m_blockSize - 1);
      
      m_data.get(i)[b2] = b;
   }
   
   public int read(long pos, byte[] dst)
   {
      return read(pos, dst, 0, dst.length);
   }

   public int read(long dstPos, byte[] dst, int srcPos, int len)
   {
      int dstSize = dst.length;
      // Here dstPos is the position in this buffer and srcPos is the offset into dst. Starting
      // exactly at the end yields -1 when any bytes are requested, but 0 when len is 0.
      if(dstPos < 0 || dstPos > m_size || srcPos < 0 || srcPos > dstSize || len < 0) throw new IllegalArgumentException();
      
      if(len > dstSize - srcPos) len = dstSize - srcPos;
      if(len > m_size - dstPos)
      {
         len = (int)(m_size - dstPos);
         if(len == 0) return -1;
      }
      
      int n = len;
      
      while(len != 0)
      {
         int i = (int)(dstPos >>> m_blockShift);
         int b = (int)dstPos & (m_blockSize - 1);
         int l = m_blockSize - b;
         if(l > len) l = len;
         
         ByteStrings.copy(m_data.get(i), b, dst, srcPos, l);
         dstPos += l;
         srcPos += l;
         len -= l;
      }
      
      return n;
   }
   
   public int read(long pos)
   {
      if(pos < 0 || pos > m_size) throw new IllegalArgumentException();
      
      if(pos == m_size) return -1;
      
      int i = (int)(pos >>> m_blockShift);
      int b = (int)pos & (m_blockSize - 1);

      return m_data.get(i)[b] & 0xff;
   }
   
   public void addBlock(byte[] buf, int size)
   {
      int blockSize = m_blockSize;

      if(buf.length != blockSize) throw new IllegalArgumentException("block: length not equal to block size");
      
      // Blocks can be appended only while every existing block is full. A size below the block
      // size therefore makes this the last block. The array is stored as given.
      if(m_size != (long)m_data.size() * blockSize) throw new IllegalStateException("cannot add block after incomplete block");
      
      m_data.add(buf);
      m_size += size;
   }
   
   int read(long pos, ByteBuffer dst)
   {
      if(pos < 0 || pos > m_size) throw new IllegalArgumentException();
      
      int len = dst.remaining();
      
      if(len > m_size - pos)
      {
         len = (int)(m_size - pos);
         if(len == 0) return -1;
      }
      
      int n = len;
      
      while(len != 0)
      {
         int i = (int)(pos >>> m_blockShift);
         int b = (int)pos & (m_blockSize - 1);
         int l = m_blockSize - b;
         if(l > len) l = len;
         
         dst.put(m_data.get(i), b, l);
         pos += l;
         len -= l;
      }
      
      return n;
   }

   private void resize(long newSize)
   {
      m_size = newSize;
      
      // Blocks needed are (newSize - 1) / blockSize + 1, e.g. 3 for 2049 with 1024-byte blocks;
      // callers only grow, so newSize is at least 1.
      int n = (int)((m_size - 1) >>> m_blockShift) + 1 - m_data.size();
      while(n-- > 0) m_data.add(new byte[m_blockSize]);
   }
}
