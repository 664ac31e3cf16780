/*
 * Holds one string's bytes and its database offset, matches candidate bytes by content, and writes
 * the string at that offset as a two-byte length followed by the bytes.
 */
package egr.ebase.writer;

import java.io.IOException;
import java.util.Arrays;

/**
 * A table entry in a string table.
 */
final class StringTableEntry {

  private byte[] m_bstr;
  private long m_dbOffs;

  StringTableEntry(byte[] bstr) {
    assert bstr != null;
    m_bstr = bstr;
  }

  int getByteCount() {
    return m_bstr.length;
  }

  boolean matches(byte[] bstr) {
    return Arrays.equals(m_bstr, bstr);
  }

  long getDatabaseOffset() {
    return m_dbOffs;
  }

  /**
   * The offset may be set only once, and only to a positive value, before write uses it.
   */
  void setDatabaseOffset(long offs) {
    assert m_dbOffs == 0 && offs > 0;
    m_dbOffs = offs;
  }

  void write(BinaryFileOutputStream out) throws IOException {

    out.startBlock(m_dbOffs);

    // The length counts one byte past the string: 5 bytes store 6, and the block spans 2+5+1 = 8
    // bytes.
    out.putUInt16(0, m_bstr.length + 1);

    out.putBytes(0 + 2, m_bstr);
    out.endBlock(0 + 2 + m_bstr.length + 1);
  }
}
