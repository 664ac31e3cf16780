/*
 * Buffers output to a file in a 16384-byte array and writes big-endian fields at fixed positions
 * inside blocks. startBlock records a block's absolute start offset. Each put method takes a
 * position relative to that start, fills with zero bytes up to it, then writes the value. Output
 * only moves forward, so fields must be put in ascending position order; a position behind the
 * current byte count throws IllegalArgumentException. endBlock pads the block's tail with zeros.
 */
package egr.ebase.writer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;

final class BinaryFileOutputStream
    extends OutputStream {

  private final Path m_path;
  private final byte[] m_buffer;
  private final OutputStream m_out;

  /**
   * Absolute file offset of the current block's start; every relative pos is added to it.
   */
  private long m_blockOffset;
  /**
   * Counts only bytes handed to m_out; the bytes still buffered are held in m_bufOffset.
   */
  private long m_bytesWritten;
  private int m_bufOffset;

  BinaryFileOutputStream(Path path)
    throws NoSuchFileException, IOException {

    m_path = path;

    m_buffer = new byte[0x4000];

    m_out = Files.newOutputStream(m_path);
  }

  @Override
  public void write(int b)
    throws IOException {
    m_buffer[m_bufOffset++] = (byte)b;

    // Flushing as soon as the buffer fills keeps m_bufOffset below the buffer length before every
    // store.
    if (m_bufOffset == m_buffer.length)
      flush();
  }

  @Override
  public void write(byte[] b)
    throws IOException {
    write(b, 0, b.length);
  }

  @Override
  public void write(byte[] b, int off, int len)
    throws IOException {

    while (len != 0) {
      // Example: with 16380 bytes buffered and len 10, n is 4 and fills the buffer, which is
      // flushed; the next pass copies the remaining 6.
      int n = Math.min(m_buffer.length - m_bufOffset, len);
      System.arraycopy(b, off, m_buffer, m_bufOffset, n);

      // A buffer left partly full means every remaining byte fit, so the loop can stop.
      if ((m_bufOffset += n) != m_buffer.length)
        break;

      flush();

      len -= n;
      off += n;
    }
  }

  @Override
  public void flush()
    throws IOException {
    // Hands the buffered bytes to m_out without calling m_out.flush, then empties the buffer.
    m_out.write(m_buffer, 0, m_bufOffset);
    m_bytesWritten += m_bufOffset;
    m_bufOffset = 0;
  }

  @Override
  public void close()
    throws IOException {
    try {
      // The finally block closes the file even when writing the last buffered bytes fails.
      flush();
    }
    finally {
      m_out.close();
    }
  }

  Path getPath() {
    return m_path;
  }

  long getBytesWritten() {
    return m_bytesWritten + m_bufOffset;
  }

  void startBlock() {
    // getBytesWritten includes buffered bytes, so the block starts exactly where the next byte
    // will land.
    m_blockOffset = getBytesWritten();
  }

  void startBlock(long blockOffset)
    throws IOException {

    // Zero-fills up to the given offset, so it must not be below the current byte count.
    skipToOffset(blockOffset);
    m_blockOffset = blockOffset;
  }

  void endBlock(int blockSize)
    throws IOException {

    skipToOffset(m_blockOffset + blockSize);
  }

  void putBytes(int pos, byte[] value)
    throws IOException {

    skipToOffset(m_blockOffset + pos);
    write(value, 0, value.length);
  }

  void putInt8(int pos, int value)
    throws IOException {

    // Accepts -128 to 127; putUInt8 instead accepts 0 to 255.
    if (value != (byte)value)
      throw new IllegalArgumentException("value out of range");

    skipToOffset(m_blockOffset + pos);

    m_buffer[m_bufOffset++] = (byte)value;

    if (m_bufOffset == m_buffer.length)
      flush();
  }

  void putUInt8(int pos, int value)
    throws IOException {

    if ((value & ~0xFF) != 0)
      throw new IllegalArgumentException("value out of range");

    skipToOffset(m_blockOffset + pos);

    m_buffer[m_bufOffset++] = (byte)value;

    if (m_bufOffset == m_buffer.length)
      flush();
  }

  void putInt16(int pos, int value)
    throws IOException {

    if (value != (short)value)
      throw new IllegalArgumentException("value out of range");

    skipToOffset(m_blockOffset + pos);

    // The fast path stores both bytes directly; otherwise write(int) flushes between them.
    // Example: 0x1234 gives 0x12 then 0x34.
    if (m_buffer.length - m_bufOffset >= 2) {
      m_buffer[m_bufOffset++] = (byte)(value >>> 8);
      m_buffer[m_bufOffset++] = (byte)value;

      if (m_bufOffset == m_buffer.length)
        flush();
    }
    else {
      write(value >>> 8);
      write(value);
    }
  }

  void putUInt16(int pos, int value)
    throws IOException {

    if ((value & ~0xFFFF) != 0)
      throw new IllegalArgumentException("value out of range");

    skipToOffset(m_blockOffset + pos);

    if (m_buffer.length - m_bufOffset >= 2) {
      m_buffer[m_bufOffset++] = (byte)(value >>> 8);
      m_buffer[m_bufOffset++] = (byte)value;

      if (m_bufOffset == m_buffer.length)
        flush();
    }
    else {
      write(value >>> 8);
      write(value);
    }
  }

  // Values are written big-endian.
  void putInt32(int pos, int value)
    throws IOException {

    // No range check is needed because every int fits in four bytes.
    skipToOffset(m_blockOffset + pos);

    int bufOffset = m_bufOffset;

    if (m_buffer.length - bufOffset >= 4) {
      // Fills from the last byte backward, so 0x11223344 becomes 11 22 33 44.
      m_buffer[bufOffset+3] = (byte)value;
      value = value >>> 8;

      m_buffer[bufOffset+2] = (byte)value;
      value = value >>> 8;

      m_buffer[bufOffset+1] = (byte)value;
      m_buffer[  bufOffset] = (byte)(value >>> 8);

      if ((m_bufOffset = bufOffset + 4) == m_buffer.length)
        flush();
    }
    else {
      write(value >>> 24);
      write(value >>> 16);
      write(value >>> 8);
      write(value);
    }
  }

  void putUInt32(int pos, long value)
    throws IOException {

    if ((value & ~0xFFFFFFFFL) != 0)
      throw new IllegalArgumentException("value out of range");

    // The cast keeps the low 32 bits; 0xFFFFFFFFL becomes -1, whose unsigned shifts still give FF
    // bytes.
    int iValue = (int)value;

    skipToOffset(m_blockOffset + pos);

    int bufOffset = m_bufOffset;

    if (m_buffer.length - bufOffset >= 4) {
      m_buffer[bufOffset+3] = (byte)iValue;
      iValue = iValue >>> 8;

      m_buffer[bufOffset+2] = (byte)iValue;
      iValue = iValue >>> 8;

      m_buffer[bufOffset+1] = (byte)iValue;
      m_buffer[  bufOffset] = (byte)(iValue >>> 8);

      if ((m_bufOffset = bufOffset + 4) == m_buffer.length)
        flush();
    }
    else {
      write(iValue >>> 24);
      write(iValue >>> 16);
      write(iValue >>> 8);
      write(iValue);
    }
  }

  void putInt64(int pos, long value)
    throws IOException {

    // The high word goes at pos and the low word at pos+4, making the 64-bit value big-endian.
    putInt32(pos, (int)(value >> 32));
    putInt32(pos+4, (int)value);
  }

  void putFloat32(int pos, float value)
    throws IOException {
    // Raw bits keep any NaN payload unchanged.
    putInt32(pos, Float.floatToRawIntBits(value));
  }

  void putFloat64(int pos, double value)
    throws IOException {
    putInt64(pos, Double.doubleToRawLongBits(value));
  }

  void putDbOffset(int pos, long value)
    throws IOException {
    putUInt32(pos, value);
  }

  void putDbSize(int pos, long value)
    throws IOException {
    putUInt32(pos, value);
  }

  // Pads with zero bytes up to the given absolute offset.
  private void skipToOffset(long offset)
    throws IOException {

    // Example: with 10 bytes counted and offset 14, four zero bytes are added.
    long skip = offset - getBytesWritten();

    if (skip < 0)
      throw new IllegalArgumentException(
          "offset less than number of written bytes");

    while (skip != 0) {
      int n = (int)Math.min(m_buffer.length - m_bufOffset, skip);
      Arrays.fill(m_buffer, m_bufOffset, m_bufOffset + n, (byte)0);

      if ((m_bufOffset += n) != m_buffer.length)
        break;

      flush();

      skip -= n;
    }
  }

}
