/*
 * Computes a seeded 128-bit hash of a byte stream that can be fed through any mix of single bytes,
 * array ranges and ByteBuffers. Input is cut into 16-byte blocks, each read as two little-endian
 * longs and folded into two running words by mmix. Bytes that do not yet make a whole block wait
 * in two tail words with a count, so block boundaries fall in the same places however the stream
 * is split across calls. finalizeValue folds in the partial block and the total length and runs a
 * final mix. getValue returns the first word, and getValueBits returns both words as 16 bytes.
 */
package egr.epr;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class MurmurHash3_128 extends Checksum {
   public MurmurHash3_128() {
      this(0L);
   }

   public MurmurHash3_128(long seed) {
      m_hash2 = m_hash1 = seed;
   }

   /**
    * Copies all hashing state, including the partial block, so the clone and the original continue
    * independently from the same point.
    */
   private MurmurHash3_128(MurmurHash3_128 other) {
      m_hash1 = other.m_hash1;
      m_hash2 = other.m_hash2;
      m_size = other.m_size;
      m_tail1 = other.m_tail1;
      m_tail2 = other.m_tail2;
      m_count = other.m_count;
   }

   public Checksum clone() {
      return new MurmurHash3_128(this);
   }

   public boolean isCloneSupported() {
      return true;
   }

   /**
    * First tops up any pending partial block byte by byte, then runs whole blocks straight from
    * the buffer, then keeps the last bytes (fewer than 16) as the new tail. For a little-endian
    * buffer, getLong already yields the right word; for other orders the bytes are assembled by
    * hand. Every remaining byte is consumed.
    */
   public void update(ByteBuffer buf) {
      m_size += buf.remaining();
      mixTail(buf);
      if (buf.order() == ByteOrder.LITTLE_ENDIAN) {
         while(buf.remaining() >= 16) {
            long k1 = buf.getLong();
            long k2 = buf.getLong();
            mmix(k1, k2);
         }
      } else {
         while(buf.remaining() >= 16) {
            long k1 = getLongLE(buf);
            long k2 = getLongLE(buf);
            mmix(k1, k2);
         }
      }

      mixTail(buf);
   }

   public byte[] getValueBits() {
      // finalizeValue writes the finished words back into m_hash1 and m_hash2 before they are laid
      // out as bytes 0 to 7 and 8 to 15.
      this.finalizeValue();
      byte[] tmp = new byte[16];
      storeLE(this.m_hash1, tmp, 0);
      storeLE(this.m_hash2, tmp, 8);
      return tmp;
   }

   public void update(int b) {
      assert this.m_count < 16;
      ++this.m_size;
      long tail1 = this.m_tail1;
      long tail2 = this.m_tail2;
      int count = this.m_count;
      // Byte i of a block lands at bit 8*i. For i of 8 or more the shift is 64 or more, and Java
      // masks long shifts to six bits, so byte 9 shifts by 72 and lands at bit 8 of tail2.
      long bb = ((long)b & 255L) << (count << 3);
      if (count < 8) {
         tail1 |= bb;
      } else {
         tail2 |= bb;
      }

      ++count;
      // A full block is mixed at once and the tail is cleared, which keeps m_count in the range 0
      // to 15 between calls.
      if (count == 16) {
         mmix(tail1, tail2);
         tail2 = tail1 = 0L;
         count = 0;
      }

      this.m_tail1 = tail1;
      this.m_tail2 = tail2;
      this.m_count = count;
   }

   /**
    * Worked case: with 10 bytes pending and len 20, the first mixTail takes 6 bytes to finish the
    * block, sees only 14 left and takes those too, returning 20. The block loop then does nothing,
    * and the last mixTail takes 0.
    */
   public void update(byte[] b, int off, int len) {
      this.m_size += len;
      int tail = this.mixTail(b, off, len);
      int pos = off + tail;
      len -= tail;

      while(len >= 16) {
         long k1 = getLongLE(b, pos);
         pos += 8;
         long k2 = getLongLE(b, pos);
         pos += 8;
         mmix(k1, k2);
         len -= 16;
      }

      tail = this.mixTail(b, pos, len);

      // Fewer than 16 bytes remain here, so mixTail takes all of them.
      assert tail == len;
   }

   public long getValue() {
      this.finalizeValue();
      return this.m_hash1;
   }

   public void reset() {
      this.reset(0L);
   }

   public void reset(long seed) {
      this.m_hash2 = this.m_hash1 = seed;
      this.m_size = 0L;
      this.m_tail1 = this.m_tail2 = 0L;
      this.m_count = 0;
   }

   /**
    * Only bytes still pending are mixed here, and tail2 is used only when more than 8 bytes wait.
    * The byte count is then XORed into both words, and the two words are cross-added before and
    * after fmix so that each output word depends on both.
    */
   private void finalizeValue() {
      long h1 = this.m_hash1;
      long h2 = this.m_hash2;
      int count = this.m_count;
      if (count != 0) {
         long k1 = this.m_tail1;
         k1 *= C1;
         k1 = Long.rotateLeft(k1, 31);
         k1 *= C2;
         h1 ^= k1;
         if (count > 8) {
            long k2 = this.m_tail2;
            k2 *= C2;
            k2 = Long.rotateLeft(k2, 33);
            k2 *= C1;
            h2 ^= k2;
         }
      }

      long m_hash1 = h1 ^ this.m_size;
      long m_hash2 = h2 ^ this.m_size;
      m_hash1 += m_hash2;
      m_hash2 += m_hash1;
      m_hash1 = fmix(m_hash1);
      m_hash2 = fmix(m_hash2);
      m_hash1 += m_hash2;
      m_hash2 += m_hash1;
      this.m_hash1 = m_hash1;
      this.m_hash2 = m_hash2;
   }

   // Feeds single bytes until the pending block is complete or fewer than 16 bytes remain.
   private void mixTail(ByteBuffer buf) {
      if (buf.hasRemaining()) {
         int count = this.m_count;
         // With an empty block and 16 or more bytes left, nothing is taken, so the caller's block
         // loop reads those bytes directly.
         if (count != 0 || buf.remaining() < 16) {
            long tail1 = this.m_tail1;
            long tail2 = this.m_tail2;

            while(true) {
               long b = (long)buf.get() & 255L;
               b <<= count << 3;
               if (count < 8) {
                  tail1 |= b;
               } else {
                  tail2 |= b;
               }

               ++count;
               if (count == 16) {
                  mmix(tail1, tail2);
                  tail2 = tail1 = 0L;
                  count = 0;
               }

               // Stops at end of input, or when a block has just closed and another full block is
               // still available.
               if (!buf.hasRemaining() || count == 0 && buf.remaining() >= 16) {
                  this.m_tail1 = tail1;
                  this.m_tail2 = tail2;
                  this.m_count = count;
                  break;
               }
            }
         }
      }
   }

   /**
    * Returns how many bytes it consumed, and the caller advances its offset by that amount.
    * Returns 0 without reading when the block is empty and at least 16 bytes are offered.
    */
   private int mixTail(byte[] b, int off, int len) {
      if (len == 0) {
         return 0;
      } else {
         int restLen = len;
         int count = this.m_count;
         if (count != 0 || restLen < 16) {
            long tail1 = this.m_tail1;
            long tail2 = this.m_tail2;

            while(true) {
               long bb = (long)b[off++] & 255L;
               bb <<= count << 3;
               if (count < 8) {
                  tail1 |= bb;
               } else {
                  tail2 |= bb;
               }

               ++count;
               if (count == 16) {
                  mmix(tail1, tail2);
                  tail2 = tail1 = 0L;
                  count = 0;
               }

               --restLen;
               if (restLen == 0 || count == 0 && restLen >= 16) {
                  this.m_tail1 = tail1;
                  this.m_tail2 = tail2;
                  this.m_count = count;
                  break;
               }
            }
         }

         return len - restLen;
      }
   }

   /**
    * Mixes one 16-byte block: each half is scrambled with the constants and rotations and folded
    * into its own hash word, then each word is added into the other, so the two lanes stay
    * coupled.
    */
   private void mmix(long k1, long k2) {
      long h1 = this.m_hash1;
      long h2 = this.m_hash2;
      k1 *= C1;
      k1 = Long.rotateLeft(k1, 31);
      k1 *= C2;
      h1 ^= k1;
      h1 = Long.rotateLeft(h1, 27);
      h1 += h2;
      h1 = h1 * 5L + 1390208809L;
      k2 *= C2;
      k2 = Long.rotateLeft(k2, 33);
      k2 *= C1;
      h2 ^= k2;
      h2 = Long.rotateLeft(h2, 31);
      h2 += h1;
      h2 = h2 * 5L + 944331445L;
      this.m_hash1 = h1;
      this.m_hash2 = h2;
   }

   private static long fmix(long k) {
      k = (k ^ k >>> 33) * -49064778989728563L;
      k = (k ^ k >>> 33) * -4265267296055464877L;
      k ^= k >>> 33;
      return k;
   }

   /**
    * Reads eight bytes with the first byte in the lowest bits, whatever the buffer's byte order,
    * and advances the position by eight.
    */
   private static long getLongLE(ByteBuffer buf) {
      long b0 = (long)buf.get() & 255L;
      long b1 = ((long)buf.get() & 255L) << 8;
      long b2 = ((long)buf.get() & 255L) << 16;
      long b3 = ((long)buf.get() & 255L) << 24;
      long b4 = ((long)buf.get() & 255L) << 32;
      long b5 = ((long)buf.get() & 255L) << 40;
      long b6 = ((long)buf.get() & 255L) << 48;
      long b7 = ((long)buf.get() & 255L) << 56;
      return b0 | b1 | b2 | b3 | b4 | b5 | b6 | b7;
   }

   /**
    * Same assembly as the ByteBuffer form, reading from offset to offset + 7 of the array.
    */
   private static long getLongLE(byte[] b, int offset) {
      long b0 = (long)b[offset++] & 255L;
      long b1 = ((long)b[offset++] & 255L) << 8;
      long b2 = ((long)b[offset++] & 255L) << 16;
      long b3 = ((long)b[offset++] & 255L) << 24;
      long b4 = ((long)b[offset++] & 255L) << 32;
      long b5 = ((long)b[offset++] & 255L) << 40;
      long b6 = ((long)b[offset++] & 255L) << 48;
      long b7 = ((long)b[offset++] & 255L) << 56;
      return b0 | b1 | b2 | b3 | b4 | b5 | b6 | b7;
   }

   private static final long C1 = -8663945395140668459L;
   private static final long C2 = 5545529020109919103L;
   private long m_hash1;
   private long m_hash2;
   /**
    * Total bytes fed since construction or the last reset; finalizeValue mixes it into the result.
    */
   private long m_size;
   /**
    * Pending bytes 0 to 7 and 8 to 15 of the incomplete block, packed little-endian.
    */
   private long m_tail1;
   private long m_tail2;
   /**
    * Number of pending bytes, from 0 to 15.
    */
   private int m_count;
}
