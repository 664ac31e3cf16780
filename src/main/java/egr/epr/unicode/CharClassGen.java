/*
 * Builds one int of property bits per code point from Unicode Character Database text files, then
 * packs the bits into a two-level CharClassData table. The constructor fills every entry with the
 * not-assigned category. It then ORs in binary properties from DerivedCoreProperties and PropList
 * and word break codes from WordBreakProperty. Last, it writes each general category from
 * UnicodeData into the low six bits without touching the other bits. getData copies the first
 * DIRECT_MAP_SIZE entries into a direct array and splits the rest into 128-entry pages, keeping a
 * uniform page's shared value in the page map itself instead of copying the page.
 */
package egr.epr.unicode;

import static egr.epr.unicode.UCDConstants.*;

import java.io.IOException;
import java.util.Arrays;

/**
 * Helper class for the generation of character class information.
 * Create the data needed at run-time according to the Unicode Character
 * Database.
 */
final class CharClassGen {
  /** Character properties. */
  private final int[] m_properties = new int[0x110000];
  /** Number of code points whose properties are mapped directly. */
  private static final int DIRECT_MAP_SIZE = 13056;


  /**
   * Prepare new character class data.
   *  
   * @throws IOException if any Unicode data file is unusable 
   */
  CharClassGen() throws IOException {
    // The fill gives the Cn category to every code point that UnicodeData never names, and it
    // leaves the word break bits at zero, which the duplicate check in readWordBreakProperty
    // relies on.
    Arrays.fill(m_properties, UCC_OTHER_NOT_ASSIGNED);
    readDerivedCoreProperties();
    readPropList();
    readWordBreakProperty();
    // This reader must run last because it replaces only the UCC_MASK bits, so the flags set above
    // survive. The first three readers OR disjoint bit groups, so their order among themselves
    // does not change the result.
    readUnicodeData();
  }


  /**
   * Retrieve the prepared data.
   * 
   * @return  data 
   */
  CharClassData getData() {
    // read-only properties
    int[] rom = new int[DIRECT_MAP_SIZE];
    // Code points below DIRECT_MAP_SIZE get one entry each; 13056 is exactly 102 pages of 128, so
    // the paged part begins on the page boundary FIRST_PLANE.
    System.arraycopy(m_properties, 0, rom, 0, rom.length);
    // check for properties shared by all code points within a page
    final int FIRST_PLANE = DIRECT_MAP_SIZE >> CHAR_CLASS_PAGE_SHIFT;
    // 0x110000 >> 7 is 8704 pages, so planes gets 8704 - 102 = 8602 entries, one per page past the
    // direct map.
    final int LAST_PLANE = 0x11_0000 >> CHAR_CLASS_PAGE_SHIFT;
    int[] planes = new int[LAST_PLANE - FIRST_PLANE];
    int cnt = 0;
    for (int i = FIRST_PLANE; i < LAST_PLANE; i++) {
      // This first pass only counts mixed pages, so that pages can be allocated at its exact size
      // before the second pass fills it.
      if (getPageProperties(i) != 0) {
        continue;
      }
      cnt += 1;
    }
    // retrieve other properties on the fly
    int[][] pages = new int[cnt][];
    cnt = 0;
    for (int i = FIRST_PLANE; i < LAST_PLANE; i++) {
      int props = getPageProperties(i);
      // Every entry holds a nonzero category code, so a uniform page never yields 0, and 0 can
      // stand for a mixed page.
      if (props != 0) { // page uniform -> encode in map
        // The sign bit marks an entry that holds the shared value itself. Word break codes end at
        // bit 30, so the sign bit never collides with property bits, and indices of mixed pages
        // stay nonnegative.
        planes[i - FIRST_PLANE] = Integer.MIN_VALUE | props;
        continue;
      }
      // Example: code point 0x20000 lies in page 0x20000 >> 7 = 1024, which is entry 1024 - 102 =
      // 922 of planes; if that page is mixed, the entry holds the page's slot in pages.
      int base = i << CHAR_CLASS_PAGE_SHIFT;
      planes[i - FIRST_PLANE] = cnt;
      pages[cnt] = Arrays.copyOfRange(m_properties, base,
          base + CHAR_CLASS_PAGE_SIZE);
      cnt++;
    }
    // Both passes call getPageProperties on the same unchanged array, so the number of mixed pages
    // must match the first count.
    assert cnt == pages.length;
    return new CharClassData(rom, pages, planes);
  }


  /**
   * Get common properties of all code points in a page.
   * 
   * @param page  page index to use 
   * @return  common properties; 0 if none are common to
   *          all code points
   */
  private int getPageProperties(int page) {
    // look for a common value in the whole page
    int base = page << CHAR_CLASS_PAGE_SHIFT;
    // The method returns the first entry when all 128 entries equal it, and 0 at the first
    // mismatch.
    int end = base + CHAR_CLASS_PAGE_SIZE;
    int retval = m_properties[base];
    for (int i = base + 1; i < end; i++) {
      if (m_properties[i] != retval) {
        retval = 0;
        break;
      }
    }
    return retval;
  }


  /**
   * Parse Unicode data file &quot;DerivedCoreProperties.txt&quot;.
   * 
   * @throws IOException if the file is not usable 
   */
  private void readDerivedCoreProperties() throws IOException {
    // Field 0 holds a code point or a range, and field 1 holds the property name.
    try (UCDReader r = new UCDReader("DerivedCoreProperties.txt", 2)) {
      while (r.readNextRecord()) {
        CodePointRange range = r.getCodePointRange(0);
        int bit;
        switch (r.getField(1)) {
          case "Alphabetic":
            bit = UCP_ALPHABETIC;
            break;
          case "Lowercase":
            bit = UCP_LOWERCASE;
            break;
          case "Uppercase":
            bit = UCP_UPPERCASE;
            break;
          case "ID_Start":
            bit = UCP_ID_START;
            break;
          case "ID_Continue":
            bit = UCP_ID_CONTINUE;
            break;
          case "Math":
          case "Cased":
          case "Case_Ignorable":
          case "Changes_When_Lowercased":
          case "Changes_When_Uppercased":
          case "Changes_When_Titlecased":
          case "Changes_When_Casefolded":
          case "Changes_When_Casemapped":
          case "XID_Start":
          case "XID_Continue":
          case "Default_Ignorable_Code_Point":
          case "Grapheme_Extend":
          case "Grapheme_Base":
          case "Grapheme_Link":
            // These names are read but not stored; continue skips the bit-setting loop. Any name
            // not listed throws, so a data file with a new property name fails instead of being
            // dropped silently.
            continue;
          default:
            throw r.newFormatException("unknown core property '%s'",
                r.getField(1));
        }
        // Both bounds are inclusive, so a single code point record sets exactly one entry.
        for (int i = range.from; i <= range.to; i++) {
          m_properties[i] |= bit;
        }
      }
    }
  }


  /**
   * Parse Unicode data file &quot;PropList.txt&quot;.
   * 
   * @throws IOException if the file is not usable 
   */
  private void readPropList() throws IOException {
    try (UCDReader r = new UCDReader("PropList.txt", 2)) {
      while (r.readNextRecord()) {
        CodePointRange range = r.getCodePointRange(0);
        int bit;
        switch (r.getField(1)) {
          case "White_Space":
            bit = UCP_WHITE_SPACE;
            break;
          case "Hex_Digit":
            bit = UCP_HEX_DIGIT;
            break;
          case "Soft_Dotted":
            bit = UCP_SOFT_DOTTED;
            break;
            // ignore properties we have no use for
          case "Bidi_Control":
          case "Join_Control":
          case "Dash":
          case "Hyphen":
          case "Quotation_Mark":
          case "Terminal_Punctuation":
          case "Other_Math":
          case "ASCII_Hex_Digit":
          case "Other_Alphabetic":
          case "Ideographic":
          case "Diacritic":
          case "Extender":
          case "Other_Lowercase":
          case "Other_Uppercase":
          case "Noncharacter_Code_Point":
          case "Other_Grapheme_Extend":
          case "IDS_Binary_Operator":
          case "IDS_Trinary_Operator":
          case "Radical":
          case "Unified_Ideograph":
          case "Other_Default_Ignorable_Code_Point":
          case "Deprecated":
          case "Logical_Order_Exception":
          case "Other_ID_Start":
          case "Other_ID_Continue":
          case "STerm":
          case "Variation_Selector":
          case "Pattern_White_Space":
          case "Pattern_Syntax":
          case "Sentence_Terminal":
          case "Prepended_Concatenation_Mark":
          case "Regional_Indicator":
            // As with the core properties, an unlisted name throws rather than being ignored.
            continue;
          default:
            throw r.newFormatException("unknown property '%s'", r.getField(1));
        }
        // Bits are ORed, so overlapping records from both files accumulate flags on the same code
        // point.
        for (int i = range.from; i <= range.to; i++) {
          m_properties[i] |= bit;
        }
      }
    }
  }


  /**
   * Parse Unicode data from &quot;WordBreakProperty.txt&quot;.
   * 
   * @throws IOException if the data file is not usable
   */
  private void readWordBreakProperty() throws IOException {
    try (UCDReader r = new UCDReader("auxiliary/WordBreakProperty.txt", 2)) {
      while (r.readNextRecord()) {
        CodePointRange range = r.getCodePointRange(0);
        int bit;
        // Word break values are 5-bit codes in bits 26 to 30, not independent flags.
        switch (r.getField(1)) {
          case "CR":
            bit = WBP_CR;
            break;
          case "LF":
            bit = WBP_LF;
            break;
          case "Newline":
            bit = WBP_NEWLINE;
            break;
          case "Extend":
            bit = WBP_EXTEND;
            break;
          case "Regional_Indicator":
            bit = WBP_REGIONAL_INDICATOR;
            break;
          case "Format":
            bit = WBP_FORMAT;
            break;
          case "Katakana":
            bit = WBP_KATAKANA;
            break;
          case "Hebrew_Letter":
            bit = WBP_HEBREW_LETTER;
            break;
          case "ALetter":
            bit = WBP_ALETTER;
            break;
          case "Single_Quote":
            bit = WBP_SINGLE_QUOTE;
            break;
          case "Double_Quote":
            bit = WBP_DOUBLE_QUOTE;
            break;
          case "MidNumLet":
            bit = WBP_MID_NUM_LET;
            break;
          case "MidLetter":
            bit = WBP_MID_LETTER;
            break;
          case "MidNum":
            bit = WBP_MID_NUM;
            break;
          case "Numeric":
            bit = WBP_NUMERIC;
            break;
          case "ExtendNumLet":
            bit = WBP_EXTEND_NUM_LET;
            break;
          case "WSegSpace":
          case "ZWJ":
            // values of later Unicode versions that this package does not distinguish
            continue;
          default:
            throw r.newFormatException("unknown word break property '%s'",
                r.getField(1));
        }
        for (int i = range.from; i <= range.to; i++) {
          // Because the values are codes, ORing two of them creates a third: CR is code 1 and LF
          // is code 2, and their OR is 3, which is the code of Newline. Any second assignment to
          // the same code point therefore aborts.
          if ((m_properties[i] & WBP_MASK) != 0) {
            throw r.newFormatException("duplicate word break property"
                + " assignment");
          }
          m_properties[i] |= bit;
        }
      }
    }
  }


  /**
   * Parse Unicode data from &quot;UnicodeData.txt&quot;.
   * 
   * @throws IOException if the data file is not usable
   */
  private void readUnicodeData() throws IOException {
    // Field 2 holds the general category, and field 1 holds the name that the range detection in
    // Generator inspects.
    try (UCDReader r = new UCDReader("UnicodeData.txt", 15)) {
      int rangeBase = -1;
      int rangeBits = 0;
      while (r.readNextRecord()) {
        int codePoint = r.getCodePoint(0);
        int cc;
        switch (r.getField(2)) {
          case "Lu":
            cc = UCC_LETTER_UPPERCASE;
            break;
          case "Ll":
            cc = UCC_LETTER_LOWERCASE;
            break;
          case "Lt":
            cc = UCC_LETTER_TITLECASE;
            break;
          case "Lm":
            cc = UCC_LETTER_MODIFIER;
            break;
          case "Lo":
            cc = UCC_LETTER_OTHER;
            break;
          case "Mn":
            cc = UCC_MARK_NONSPACING;
            break;
          case "Mc":
            cc = UCC_MARK_SPACING_COMBINING;
            break;
          case "Me":
            cc = UCC_MARK_ENCLOSING;
            break;
          case "Nd":
            cc = UCC_NUMBER_DECIMAL_DIGIT;
            break;
          case "Nl":
            cc = UCC_NUMBER_LETTER;
            break;
          case "No":
            cc = UCC_NUMBER_OTHER;
            break;
          case "Pc":
            cc = UCC_PUNCTUATION_CONNECTOR;
            break;
          case "Pd":
            cc = UCC_PUNCTUATION_DASH;
            break;
          case "Ps":
            cc = UCC_PUNCTUATION_OPEN;
            break;
          case "Pe":
            cc = UCC_PUNCTUATION_CLOSE;
            break;
          case "Pi":
            cc = UCC_PUNCTUATION_INITIAL_QUOTE;
            break;
          case "Pf":
            cc = UCC_PUNCTUATION_FINAL_QUOTE;
            break;
          case "Po":
            cc = UCC_PUNCTUATION_OTHER;
            break;
          case "Sm":
            cc = UCC_SYMBOL_MATH;
            break;
          case "Sc":
            cc = UCC_SYMBOL_CURRENCY;
            break;
          case "Sk":
            cc = UCC_SYMBOL_MODIFIER;
            break;
          case "So":
            cc = UCC_SYMBOL_OTHER;
            break;
          case "Zs":
            cc = UCC_SEPARATOR_SPACE;
            break;
          case "Zl":
            cc = UCC_SEPARATOR_LINE;
            break;
          case "Zp":
            cc = UCC_SEPARATOR_PARAGRAPH;
            break;
          case "Cc":
            cc = UCC_OTHER_CONTROL;
            break;
          case "Cf":
            cc = UCC_OTHER_FORMAT;
            break;
          case "Cs":
            cc = UCC_OTHER_SURROGATE;
            break;
          case "Co":
            cc = UCC_OTHER_PRIVATE_USE;
            break;
          case "Cn":
            cc = UCC_OTHER_NOT_ASSIGNED;
            break;
          default:
            throw r.newFormatException("unknown class '%s'", r.getField(2));
        }
        // ranges are given by a record for their first and their last code point
        if (rangeBase < 0) {
          // A name ending in ", First>" opens a range, so its code point and category are held
          // until the closing record arrives.
          if (Generator.isBeginOfRange(r)) {
            rangeBase = codePoint;
            rangeBits = cc;
          } else if (Generator.isEndOfRange(r)) {
            // A closing record with no open range is rejected, so it cannot be mistaken for a
            // single code point.
            throw r.newFormatException("end of range must follow begin of"
                + " range");
          } else {
            // Clearing only the UCC_MASK bits keeps the property and word break flags set by the
            // earlier readers.
            m_properties[codePoint] = (m_properties[codePoint]
                & ~UCC_MASK) | cc;
          }
          // A single record or a range opener needs no fill, so the loop moves on to the next
          // record.
          continue;
        } else if (!Generator.isEndOfRange(r)) {
          // An open range must be closed by the very next record, and both records must carry the
          // same category.
          throw r.newFormatException("begin of range must be followed by end of"
              + " range");
        } else if (rangeBits != cc) {
          throw r.newFormatException("classes of begin and end of range must"
              + " match");
        }
        // Example: an opener at 0xE000 and a closer at 0xF8FF, both Co, fill 0xF8FF - 0xE000 + 1 =
        // 6400 entries.
        for (int i = rangeBase; i <= codePoint; i++) {
          m_properties[i] = (m_properties[i] & ~UCC_MASK) | cc;
        }
        // The reset lets the next record be read as a single code point or as a new range opener.
        rangeBase = -1;
        rangeBits = 0;
      }
      // An opener at the end of the file with no closer is rejected, so the range is never left
      // unfilled.
      if (rangeBase >= 0) {
        throw r.newFormatException("begin of range not followed by end of"
            + " range");
      }
    }
  }
}
