package egr.ebase.writer;

import egr.ebase.internal.Utilities;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

/**
 * The string table holds the byte representations of the strings used in a
 * given database.
 * 
 * <p>
 * Each distinct string is stored only once. Duplicates are detected by means
 * of an open-addressing hash table, and adding a string that is already present
 * yields the existing entry. Strings must be shorter than 65535 bytes in the
 * database character set.
 */
final class StringTable {
  private final EBaseWriter m_writer;
  private int m_numStrings;
  private StringTableEntry[] m_strings;
  private StringHashEntry[] m_htab;
  private int m_duplicates;
  private long m_dbOffs;
  private long m_dbSize;

  StringTable(EBaseWriter writer) {
    assert writer != null;
    m_writer = writer;
    // Both sizes are powers of two so a mask can replace modulo. The hash table stays twice the
    // entry capacity, keeping it at most half full, so a probe always reaches a null slot.
    m_strings = new StringTableEntry[16];
    m_htab = new StringHashEntry[2 * m_strings.length];
  }

  StringTableEntry addString(String str) throws EBaseLimitException {
    return addString(str.getBytes(m_writer.getDatabaseCharacterSet()), 0);
  }

  StringTableEntry addString(byte[] bstr, int hval)
      throws EBaseLimitException {

    StringTableEntry newEntry;

    // The stored length is byte count plus one in a UInt16, so 65534 bytes is the largest length
    // that fits.
    if (bstr.length >= 65535) {
      throw new EBaseLimitException("string too long");
    }
    // A hash of 0 means "not computed". A string whose real hash is 0 just gets hashed again, with
    // the same result.
    if (hval == 0) {
      hval = Utilities.hash32(bstr);
    }
    if ((newEntry = lookup(bstr, hval)) != null) {
      ++m_duplicates;
      return newEntry;
    }

    // The table must grow before probing, because expand replaces m_htab, which is read only
    // afterwards.
    int idx = m_numStrings;
    if (idx == m_strings.length) {
      expand();
    }

    StringHashEntry[] htab = m_htab;
    int mask = htab.length - 1;
    int i = hval & mask;

    // Linear probing. Since + binds tighter than &, the index wraps from the last slot to 0.
    for (;; i = i + 1 & mask) {
      if (htab[i] == null) {
        break;
      }
    }

    htab[i] = new StringHashEntry(idx, hval);

    return m_strings[m_numStrings++] = new StringTableEntry(bstr);
  }

  List<StringTableEntry> getEntries() {
    // A live view, not a copy, so strings added later are visible through it.
    return new AbstractList<StringTableEntry>() {
      @Override
      public StringTableEntry get(int idx) {
        return m_strings[idx];
      }

      @Override
      public int size() {
        return m_numStrings;
      }
    };
  }

  long getDatabaseOffset() {
    return m_dbOffs;
  }

  void setDatabaseOffset(long offs) {
    assert m_dbOffs == 0 && offs > 0;
    m_dbOffs = offs;
  }

  long getDatabaseSize() {
    return m_dbSize;
  }

  void setDatabaseSize(long size) {
    m_dbSize = size;
  }

  // .............................................................................
  //
  // Instance methods
  //
  // .............................................................................

  // Doubles the capacity of the string array and rehashes the hash table into
  // a table of twice the new capacity.

  private void expand() throws EBaseLimitException {
    int oldSize = m_strings.length;
    int newSize;
    StringHashEntry[] tmp;
    int mask;
    int idx;

    assert m_numStrings == oldSize && Utilities.isPowerOf2(oldSize);
    // Doubling past Integer.MAX_VALUE wraps to a negative size.
    if ((newSize = 2 * oldSize) < 0) {
      throw new EBaseLimitException("too many string table entries");
    }

    m_strings = Arrays.copyOf(m_strings, newSize);
    assert m_htab.length == newSize;

    tmp = m_htab;
    m_htab = new StringHashEntry[2 * newSize];
    mask = m_htab.length - 1;

    for (int i = 0; i < tmp.length; ++i) {
      if (tmp[i] != null) {
        idx = tmp[i].hval & mask;
        for (;; idx = idx + 1 & mask) {
          if (m_htab[idx] == null) {
            m_htab[idx] = tmp[i];
            break;
          }
        }
      }
    }
  }

  // Does a hash table lookup and returns the referenced string table entry.
  // Without match, null gets returned.

  private StringTableEntry lookup(byte[] str, int hval) {
    StringHashEntry[] htab = m_htab;
    int mask = htab.length - 1;
    int i = hval & mask;

    assert Utilities.isPowerOf2(htab.length);

    for (;; i = i + 1 & mask) {
      // Entries are never removed, so an empty slot reliably ends the probe chain.
      if (htab[i] == null) {
        return null;
      }
      if (htab[i].hval == hval && m_strings[htab[i].idx].matches(str)) {
        return m_strings[htab[i].idx];
      }
    }
  }
}
