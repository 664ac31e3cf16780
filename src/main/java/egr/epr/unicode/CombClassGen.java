package egr.epr.unicode;

import static egr.epr.unicode.UCDConstants.*;

import java.io.IOException;
import java.util.Arrays;

/**
 * Helper class for the generation of canonical combining classes.
 * Create the data needed at run-time according to the Unicode Character
 * Database.
 */
final class CombClassGen {
  /** Combining class per character. */
  private final short[] m_combcls = new short[0x110000];
  /** Prepared data, pending. */
  private CombClassData m_data;


  /**
   * Prepare new canonical combining class data.
   * 
   * @throws IOException if any Unicode data file is unusable 
   */
  CombClassGen() throws IOException {
    readUnicodeData();
  }


  /**
   * Retrieve the prepared data.
   * 
   * @return  data 
   */
  CombClassData getData() {
    CombClassData retval = m_data;
    if (retval == null) {
      // The result is cached, so CaseConvGen and the serialized output receive the same instance.
      retval = m_data = createData();
    }
    return retval;
  }


  /**
   * Create new combining class data.
   * 
   * @return  prepared data
   */
  private CombClassData createData() {
    // find the pages holding non-zero combining classes
    final int LAST_PLANE = 0x11_0000 >> COMB_CLASS_PAGE_SHIFT;
    // If no page has a non-zero class, lastPage stays -1, index is empty, and every lookup returns
    // 0.
    int lastPage = -1;
    int pageCnt = 0;
    for (int i = 0; i < LAST_PLANE; i++) {
      if (hasNonZeroCombiningClass(i)) {
        lastPage = i;
        pageCnt += 1;
      }
    }
    // Table numbers must fit the short entries of index.
    if (pageCnt > Short.MAX_VALUE) {
      throw new AssertionError();
    }
    // retrieve other properties on the fly
    short[][] indirect = new short[pageCnt][];
    // Pages after the last non-zero page get no index entry; CombClassData treats them as out of
    // range and returns 0.
    short[] index = new short[lastPage + 1];
    pageCnt = 0;
    // -1 marks all-zero pages, which get no table of their own.
    Arrays.fill(index, (short) -1);
    for (int i = 0; i <= lastPage; i++) {
      if (!hasNonZeroCombiningClass(i)) {
        continue;
      }
      int base = i << COMB_CLASS_PAGE_SHIFT;
      indirect[pageCnt] = Arrays.copyOfRange(m_combcls, base,
          base + COMB_CLASS_PAGE_SIZE);
      index[i] = (short) pageCnt;
      pageCnt++;
    }
    assert pageCnt == indirect.length;
    return new CombClassData(indirect, index);
  }


  /**
   * Parse Unicode data from &quot;UnicodeData.txt&quot;.
   * 
   * @throws IOException if the data file is not usable
   */
  private void readUnicodeData() throws IOException {
    try (UCDReader r = new UCDReader("UnicodeData.txt", 15)) {
      int rangeBase = -1;
      int rangeBits = -1;
      while (r.readNextRecord()) {
        int codePoint = r.getCodePoint(0);
        int cc = r.getUnsignedInt(3);
        // Classes are stored as short, so larger values would wrap.
        if (cc > Short.MAX_VALUE) {
          throw r.newFormatException("combining class %d is out of range",
              cc);
        }
        // ranges are given by a record for their first and their last code point
        if (rangeBase < 0) {
          if (Generator.isBeginOfRange(r)) {
            rangeBase = codePoint;
            rangeBits = cc;
          } else if (Generator.isEndOfRange(r)) {
            throw r.newFormatException("end of range must follow begin of"
                + " range");
          } else {
            // A plain record sets a single code point.
            m_combcls[codePoint] = (short) cc;
          }
          continue;
        } else if (!Generator.isEndOfRange(r)) {
          throw r.newFormatException("begin of range must be followed by end of"
              + " range");
        } else if (rangeBits != cc) {
          throw r.newFormatException("combining classes of begin and end of"
              + " range must match");
        }
        // The range is filled inclusively with the class shared by its First and Last records.
        for (int i = rangeBase; i <= codePoint; i++) {
          m_combcls[i] = (short) cc;
        }
        rangeBase = -1;
        rangeBits = -1;
      }
    }
  }


  /**
   * Check for a code point page to contain any non-zero combining classes.
   * 
   * @param page  page index to use 
   * @return  true if the page contains any non-zero combining classes,
   *          false otherwise
   */
  private boolean hasNonZeroCombiningClass(int page) {
    int base = page << COMB_CLASS_PAGE_SHIFT;
    int end = base + COMB_CLASS_PAGE_SIZE;
    for (int i = base; i < end; i++) {
      if (m_combcls[i] != 0) {
        return true;
      }
    }
    return false;
  }
}
