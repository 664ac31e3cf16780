/*
 * Reads typed values from a shared database buffer using offsets relative to a fixed base, so the
 * same structure layout can be read wherever it sits in the file. Every accessor adds its argument
 * to m_offs and uses ByteBuffer's absolute get methods, which leave the buffer's position alone
 * and read in the buffer's current byte order. Only the two string readers touch the position, and
 * only when the buffer has no backing array.
 */
package egr.ebase.db;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Read-only view of database file data at an offset within a
 * {@link ByteBuffer}. Does not copy data from the byte buffer, but
 * <em>directly</em> reads from the underlying buffer.
 * 
 * As {@link ByteBuffer} positioning is not thread safe, bulk reads
 * from buffers without a backing array are synchronized on the buffer.
  */
final class Address {

    private final ByteBuffer m_buf;

    private int m_offs;

    Address(ByteBuffer buf, int offs) {
        assert buf != null;
        m_buf = buf;
        m_offs = offs;
    }

    /**
     * Reads a length-prefixed string: a 16-bit count that includes the terminating zero byte, then
     * the bytes, then the zero; for example "abc" is stored as 4, a, b, c, 0, giving len = 3.
     */
    String getString(int off, Charset charset) {
        ByteBuffer buf = m_buf;
        int pos = off + m_offs;
        int len = buf.getShort(pos) - 1;
        assert pos + 2 + len + 1 <= buf.limit();
        assert buf.get(pos + 2 + len) == 0;
        if (len == 0)
            return "";
        if (buf.hasArray()) {
            byte[] bs = buf.array();
            return new String(bs, pos + 2, len, charset);
        }
        else {
            byte[] bs = new byte[len];
            synchronized (buf) {
                buf.position(pos + 2);
                buf.get(bs, 0, len);
            }
            return new String(bs, charset);
        }
    }

    /**
     * Reads a zero-terminated string inside a fixed field of maxLen bytes; the scan stops at the
     * first zero byte and the assertion requires one within the field, so with maxLen 8 and bytes
     * a, b, 0 the result has n = 2.
     */
    String getCString(int off, int maxLen, Charset charset) {
        ByteBuffer buf = m_buf;
        int pos = off + m_offs;
        if (buf.hasArray()) {
            byte[] bs = buf.array();
            int n = 0;
            while (bs[pos + n] != 0 && ++n < maxLen);
            assert n < maxLen;
            return n == 0 ? "" : new String(bs, pos, n, charset);
        }
        else {
            // The whole field is copied even when the string is shorter, so maxLen bytes must be
            // available from pos.
            byte[] bs = new byte[maxLen];
            int n = 0;
            synchronized (buf) {
                buf.position(pos);
                buf.get(bs, 0, maxLen);
            }
            while (bs[n] != 0 && ++n < maxLen);
            assert n < maxLen;
            return n == 0 ? "" : new String(bs, 0, n, charset);
        }
    }

    int getInt8(int off) {
        return m_buf.get(m_offs + off);
    }

    /**
     * Masking undoes sign extension, so byte 0xFF yields 255 here but -1 from getInt8.
     */
    int getUInt8(int off) {
        return m_buf.get(m_offs + off) & 0xff;
    }

    int getInt16(int off) {
        return m_buf.getShort(m_offs + off);
    }

    int getUInt16(int off) {
        return m_buf.getShort(m_offs + off) & 0xffff;
    }

    int getInt32(int off) {
        return m_buf.getInt(m_offs + off);
    }

    /**
     * Returned as long because values up to 2^32 - 1 do not fit in an int.
     */
    long getUInt32(int off) {
        return m_buf.getInt(m_offs + off) & 0xffff_ffffL;
    }

    long getInt64(int off) {
        return m_buf.getLong(m_offs + off);
    }

    float getFloat32(int off) {
        return m_buf.getFloat(m_offs + off);
    }

    double getFloat64(int off) {
        return m_buf.getDouble(m_offs + off);
    }
}
