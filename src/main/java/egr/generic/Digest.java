/*
 * Wraps the raw bytes of a checksum or message digest. It compares them byte by byte for equality,
 * orders them as unsigned bytes, and renders them as hex, lowercase base32 or base64. add treats
 * two digests of the same length as big-endian unsigned numbers, while concat joins them.
 * Zero-filled digests are cached by length for lengths 0 to 128.
 */
package egr.generic;

import egr.epr.Checksum;

import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;
import java.text.ParseException;
import java.util.Arrays;

import javax.annotation.Nullable;

public final class Digest implements Comparable<Digest>
{
  /**
   * NIL has length zero, so add treats it as a zero operand and isNil reports true for it.
   */
  public static final Digest NIL = new Digest();

  private final byte[] m_bits;
  /**
   * Computed lazily. A value of 0 means not yet computed, so an array whose hash is 0 is
   * recomputed on each call.
   */
  private int m_hashCode;

  public Digest(Checksum checksum)
  {
    m_bits = checksum.getValueBits();
  }

  public Digest(MessageDigest messageDigest)
  {
    m_bits = messageDigest.digest();
  }

  private Digest(int length)
  {
    m_bits = new byte[length];
  }

  private Digest()
  {
    m_bits = new byte[0];
  }

  private Digest(byte[] bits)
  {
    m_bits = bits;
  }

  @Override
  public boolean equals(@Nullable Object obj)
  {
    return obj instanceof Digest other && Arrays.equals(m_bits, other.m_bits);
  }

  @Override
  public int hashCode()
  {
    int hashCode = m_hashCode;
    if (hashCode == 0)
    {
      hashCode = Arrays.hashCode(m_bits);
      m_hashCode = hashCode;
    }
    return hashCode;
  }

  @Override
  public String toString()
  {
    return toBase16();
  }

  @Override
  public int compareTo(Digest other)
  {
    byte[] b1 = m_bits, b2 = other.m_bits;
    int len = Math.min(b1.length, b2.length);
    for (int i = 0; i < len; ++i)
    {
      // Compares bytes as unsigned, so 0x80 sorts after 0x7F. A digest that is a prefix of another
      // sorts before it.
      int diff = (b1[i] & 0xFF) - (b2[i] & 0xFF);
      if (diff != 0)
        return diff;
    }
    return b1.length - b2.length;
  }

  public boolean isNil()
  {
    // True for all-zero bytes, and also for an empty array.
    for (byte b : m_bits)
    {
      if (b != 0)
        return false;
    }
    return true;
  }

  public int length()
  {
    return m_bits.length;
  }

  public int get(int index)
  {
    return m_bits[index] & 0xFF;
  }

  public String toBase16()
  {
    return encodeBase16(m_bits);
  }

  public String toBase32()
  {
    return encodeBase32(m_bits);
  }

  public String toBase64()
  {
    return Base64.toString(m_bits, Base64FormatFlag.NoPadding.flags());
  }

  public String toBase64URL()
  {
    return Base64.toString(m_bits, Base64FormatFlag.URL);
  }

  public Digest add(Digest other)
  {
    byte[] b1 = m_bits;
    byte[] b2 = other.m_bits;
    int len = b1.length;
    // An empty operand acts as zero when the lengths differ. Any other length mismatch is
    // rejected.
    if (len != b2.length)
    {
      if (len == 0)
        return other;
      if (b2.length == 0)
        return this;
      throw new IllegalArgumentException("digest length mismatch");
    }
    byte[] bits = new byte[len];
    int carry = 0;
    // Adds from the last, least significant, byte toward the first. A carry out of byte 0 is
    // dropped, so FF FF plus 00 01 gives 00 00.
    for (int i = m_bits.length; --i >= 0;)
    {
      int sum = (b1[i] & 0xFF) + (b2[i] & 0xFF) + carry;
      bits[i] = (byte)sum;
      carry = sum >>> Byte.SIZE;
    }
    return new Digest(bits);
  }

  public Digest concat(Digest other)
  {
    byte[] b1 = m_bits;
    byte[] b2 = other.m_bits;
    int len1 = b1.length;
    int len2 = b2.length;
    byte[] bits = new byte[len1 + len2];
    System.arraycopy(b1, 0, bits, 0, len1);
    System.arraycopy(b2, 0, bits, len1, len2);
    return new Digest(bits);
  }

  public void updateMessageDigest(MessageDigest md)
  {
    md.update(m_bits);
  }

  public void updateChecksum(Checksum csum)
  {
    csum.update(m_bits);
  }

  public boolean verifySignature(Signature sig) throws SignatureException
  {
    return sig.verify(m_bits);
  }

  public static Digest fromBits(long hi, long lo)
  {
    // Produces 16 big-endian bytes: hi fills indexes 0 to 7 and lo fills 8 to 15.
    byte[] bits = new byte[Long.BYTES << 1];
    for (int i = bits.length; i > 0;)
    {
      // On the first pass i is 16, so lo is written from index 15 down. The inner loop stops when
      // i reaches a multiple of 8.
      long x = i == bits.length ? lo : hi;
      do
      {
        bits[--i] = (byte)x;
        x >>>= Byte.SIZE;
      }
      while ((i & (Long.BYTES - 1)) != 0);
    }
    return new Digest(bits);
  }

  public static Digest nullDigestForLength(int length)
  {
    if (length < 0)
      throw new IllegalArgumentException("length: must not be negative");
    // The cache holds lengths 0 to 128. Longer lengths get a fresh array on each call.
    if (length >= s_forLength.length)
      return new Digest(length);
    Digest res = s_forLength[length];
    if (res == null)
      s_forLength[length] = res = new Digest(length);
    return res;
  }

  public static Digest fromHexString(@Nullable String str) throws IllegalArgumentException
  {
    int len;
    if (str == null || ((len = str.length()) & 1) != 0)
      throw new IllegalArgumentException("str: length must be even");
    byte[] bits = new byte[len >> 1];
    for (int i = 0; i < len; ++i)
    {
      int digit = Character.digit(str.charAt(i), 16);
      if (digit < 0)
        throw new IllegalArgumentException("str: invalid character");
      // A character in an even position becomes the high nibble, so "a5" becomes 0xA0 | 0x05.
      if ((i & 1) == 0)
        digit <<= 4;
      bits[i >> 1] |= (byte)digit;
    }
    return new Digest(bits);
  }

  public static Digest fromBase64(@Nullable String str) throws IllegalArgumentException
  {
    try
    {
      return new Digest(Base64.parse(str, Base64ParseFlag.NoPadding));
    }
    catch (ParseException e)
    {
      throw new IllegalArgumentException("str: " + e.getMessage());
    }
  }

  public static Digest md5FromBytes(byte[] buf)
  {
    MessageDigest messageDigest = Util.gNewMD5MessageDigest();
    messageDigest.update(buf);
    return new Digest(messageDigest);
  }

  private static String encodeBase16(byte[] bits)
  {
    StringBuilder sb = new StringBuilder(2 * bits.length);
    for (int i = 0; i < bits.length; ++i)
    {
      // The byte is sign-extended, but masking each nibble keeps the result right: -1 becomes
      // "ff". forDigit yields lowercase letters.
      int b = bits[i];
      char c1 = Character.forDigit(b >> 4 & 0xF, 16);
      char c2 = Character.forDigit(b & 0xF, 16);
      sb.append(c1).append(c2);
    }
    return sb.toString();
  }

  private static final char[] s_base32Alphabet = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
                                                   'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p',
                                                   'q', 'r', 's', 't', 'u', 'v', 'w', 'x',
                                                   'y', 'z', '2', '3', '4', '5', '6', '7' };

  private static String encodeBase32(byte[] bits)
  {
    // Each output character carries 5 bits, and the count rounds up: 16 bytes are 128 bits, giving
    // 26 characters.
    int bitCount = Byte.SIZE * bits.length;
    StringBuilder sb = new StringBuilder((bitCount + 4) / 5);
    char[] alphabet = s_base32Alphabet;
    for (int i = 0; i < bitCount;)
    {
      int j = i >>> 3;
      int bitOfs = i & 7;
      i += 5;
      int v = bits[j];
      // bitOfs counts bits from the top of byte j. A group that fits in the byte is shifted right.
      // A group that straddles two bytes is shifted left and filled from the top of the next byte.
      // For example, at bitOfs 6, the low 2 bits of this byte join the top 3 bits of the next
      // byte. Past the end of the array, the missing bits stay zero.
      if (bitOfs < 3)
        v >>>= 3 - bitOfs;
      else if (bitOfs > 3)
      {
        v <<= bitOfs - 3;
        if (i < bitCount)
          v |= (bits[i >>> 3] & 0xFF) >>> 11 - bitOfs;
      }
      sb.append(alphabet[v & 0x1F]);
    }
    return sb.toString();
  }

  /**
   * Sized 129 so that lengths 0 through 128 index directly.
   */
  private static final Digest[] s_forLength = new Digest[129];
}
