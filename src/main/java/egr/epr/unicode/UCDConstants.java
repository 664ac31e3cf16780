package egr.epr.unicode;

/**
 * Constants used throughout this package.
 */
public class UCDConstants {
  /* - - accessor bits for combined properties - - */
  /** Mask to isolate general category class and subclass. */
  public static final int UCC_MASK = 0b00111111;
  /** Mask to isolate general category class (top 3 bits). */
  public static final int UCC_CLASS_MASK = 0b00111000;
  /** Mask to isolate general category subclass (bottom 3 bits). */
  public static final int UCC_SUBCLASS_MASK = 0b00000111;
  /** Bits denoting a letter, any category. */
  public static final int UCC_LETTER = 0b00001000;
  /** Unicode general category assignment. */
  public static final int UCC_LETTER_UPPERCASE = 0b00001001; // Lu
  /** Unicode general category assignment. */
  public static final int UCC_LETTER_LOWERCASE = 0b00001010; // Ll
  /** Unicode general category assignment. */
  public static final int UCC_LETTER_TITLECASE = 0b00001011; // Lt
  /** Unicode general category assignment. */
  public static final int UCC_LETTER_MODIFIER = 0b00001100; // Lm
  /** Unicode general category assignment. */
  public static final int UCC_LETTER_OTHER = 0b00001101; // Lo
  /** Bits denoting a mark, any category. */
  public static final int UCC_MARK = 0b00010000;
  /** Unicode general category assignment. */
  public static final int UCC_MARK_NONSPACING = 0b00010001; // Mn
  /** Unicode general category assignment. */
  public static final int UCC_MARK_SPACING_COMBINING = 0b00010010; // Mc
  /** Unicode general category assignment. */
  public static final int UCC_MARK_ENCLOSING = 0b00010011; // Me
  /** Bits denoting a number, any category. */
  public static final int UCC_NUMBER = 0b00011000;
  /** Unicode general category assignment. */
  public static final int UCC_NUMBER_DECIMAL_DIGIT = 0b00011001; // Nd
  /** Unicode general category assignment. */
  public static final int UCC_NUMBER_LETTER = 0b00011010; // Nl
  /** Unicode general category assignment. */
  public static final int UCC_NUMBER_OTHER = 0b00011011; // No
  /** Bits denoting a punctuation, any category. */
  public static final int UCC_PUNCTUATION = 0b00100000;
  /** Unicode general category assignment. */
  public static final int UCC_PUNCTUATION_CONNECTOR = 0b00100001; // Pc
  /** Unicode general category assignment. */
  public static final int UCC_PUNCTUATION_DASH = 0b00100010; // Pd
  /** Unicode general category assignment. */
  public static final int UCC_PUNCTUATION_OPEN = 0b00100011; // Ps
  /** Unicode general category assignment. */
  public static final int UCC_PUNCTUATION_CLOSE = 0b00100100; // Pe
  /** Unicode general category assignment. */
  public static final int UCC_PUNCTUATION_INITIAL_QUOTE = 0b00100101; // Pi
  /** Unicode general category assignment. */
  public static final int UCC_PUNCTUATION_FINAL_QUOTE = 0b00100110; // Pf
  /** Unicode general category assignment. */
  public static final int UCC_PUNCTUATION_OTHER = 0b00100111; // Po
  /** Bits denoting a symbol, any category. */
  public static final int UCC_SYMBOL = 0b00101000;
  /** Unicode general category assignment. */
  public static final int UCC_SYMBOL_MATH = 0b00101001; // Sm
  /** Unicode general category assignment. */
  public static final int UCC_SYMBOL_CURRENCY = 0b00101010; // Sc
  /** Unicode general category assignment. */
  public static final int UCC_SYMBOL_MODIFIER = 0b00101011; // Sk
  /** Unicode general category assignment. */
  public static final int UCC_SYMBOL_OTHER = 0b00101100; // So
  /** Bits denoting a separator, any category. */
  public static final int UCC_SEPARATOR = 0b00110000;
  /** Unicode general category assignment. */
  public static final int UCC_SEPARATOR_SPACE = 0b00110001; // Zs
  /** Unicode general category assignment. */
  public static final int UCC_SEPARATOR_LINE = 0b00110010; // Zl
  /** Unicode general category assignment. */
  public static final int UCC_SEPARATOR_PARAGRAPH = 0b00110011; // Zp
  /** Bits denoting an other character, any category. */
  public static final int UCC_OTHER = 0b00111000;
  /** Unicode general category assignment. */
  public static final int UCC_OTHER_CONTROL = 0b00111001; // Cc
  /** Unicode general category assignment. */
  public static final int UCC_OTHER_FORMAT = 0b00111010; // Cf
  /** Unicode general category assignment. */
  public static final int UCC_OTHER_SURROGATE = 0b00111011; // Cs
  /** Unicode general category assignment. */
  public static final int UCC_OTHER_PRIVATE_USE = 0b00111100; // Co
  /** Unicode general category assignment. */
  public static final int UCC_OTHER_NOT_ASSIGNED = 0b00111101; // Cn
  /** Mask to isolate this package's properties. */
  public static final int UCP_PROP_MASK = 0b00000011_11111111_11111111_00000000;
  /** Alphabetic according to the Unicode Character Database. */
  public static final int UCP_ALPHABETIC = 0b00000000_00000000_00000001_00000000;
  /** Lowercase according to Unicode character database. */
  public static final int UCP_LOWERCASE = 0b00000000_00000000_00000010_00000000;
  /** Uppercase according to Unicode Character Database. */
  public static final int UCP_UPPERCASE = 0b00000000_00000000_00000100_00000000;
  /** White space according to Unicode Character Database. */
  public static final int UCP_WHITE_SPACE = 0b00000000_00000000_00001000_00000000;
  /** Hexadecimal according to Unicode Character Database. */
  public static final int UCP_HEX_DIGIT = 0b00000000_00000000_00010000_00000000;
  /** Soft dotted according to Unicode Character Database. */
  public static final int UCP_SOFT_DOTTED = 0b00000000_00000000_00100000_00000000;
  /** Start of an identifier according to Unicode convention. */
  public static final int UCP_ID_START = 0b00000000_00000000_01000000_00000000;
  /** Any part of an identifier according to Unicode convention. */
  public static final int UCP_ID_CONTINUE = 0b00000000_00000000_10000000_00000000;
  /** Mask to isolate this package's word breaking properties. */
  public static final int WBP_MASK = 0b01111100_00000000_00000000_00000000;
  /** Unicode word breaking property. */
  public static final int WBP_CR = 0b00000100_00000000_00000000_00000000;
  /** Unicode word breaking property. */
  public static final int WBP_LF = 0b00001000_00000000_00000000_00000000;
  /** Unicode word breaking property. */
  public static final int WBP_NEWLINE = 0b00001100_00000000_00000000_00000000;
  /** Unicode word breaking property. */
  public static final int WBP_EXTEND = 0b00010000_00000000_00000000_00000000;
  /** Unicode word breaking property. */
  public static final int WBP_REGIONAL_INDICATOR = 0b00010100_00000000_00000000_00000000;
  /** Unicode word breaking property. */
  public static final int WBP_FORMAT = 0b00011000_00000000_00000000_00000000;
  /** Unicode word breaking property. */
  public static final int WBP_KATAKANA = 0b00011100_00000000_00000000_00000000;
  /** Unicode word breaking property. */
  public static final int WBP_HEBREW_LETTER = 0b00100000_00000000_00000000_00000000;
  /** Unicode word breaking property. */
  public static final int WBP_ALETTER = 0b00100100_00000000_00000000_00000000;
  /** Unicode word breaking property. */
  public static final int WBP_SINGLE_QUOTE = 0b00101000_00000000_00000000_00000000;
  /** Unicode word breaking property. */
  public static final int WBP_DOUBLE_QUOTE = 0b00101100_00000000_00000000_00000000;
  /** Unicode word breaking property. */
  public static final int WBP_MID_NUM_LET = 0b00110000_00000000_00000000_00000000;
  /** Unicode word breaking property. */
  public static final int WBP_MID_LETTER = 0b00110100_00000000_00000000_00000000;
  /** Unicode word breaking property. */
  public static final int WBP_MID_NUM = 0b00111000_00000000_00000000_00000000;
  /** Unicode word breaking property. */
  public static final int WBP_NUMERIC = 0b00111100_00000000_00000000_00000000;
  /** Unicode word breaking property. */
  public static final int WBP_EXTEND_NUM_LET = 0b01000000_00000000_00000000_00000000;

  /** Number of bits to shift a code point by to get its page. */
  static final int CHAR_CLASS_PAGE_SHIFT = 7;
  /** Size of a page in the character class table. */
  static final int CHAR_CLASS_PAGE_SIZE = 1 << CHAR_CLASS_PAGE_SHIFT;
  /** Mask to retain page offset bits. */
  static final int CHAR_CLASS_PAGE_MASK = CHAR_CLASS_PAGE_SIZE - 1;

  /** Number of bits to shift a code point by to get its page. */
  static final int CASE_CONV_PAGE_SHIFT = 6;
  /** Size of a page in the case conversion table. */
  static final int CASE_CONV_PAGE_SIZE = 1 << CASE_CONV_PAGE_SHIFT;
  /** Mask to retain page offset bits. */
  static final int CASE_CONV_PAGE_MASK = CASE_CONV_PAGE_SIZE - 1;

  /** Maximum number of characters to expand a case conversion to. */
  static final int CASE_CONV_MAX_EXPAND = 2;

  /** Flag decorating a case map entry that requires locale check.
   * Azeri. */
  static final int CASE_CONV_LOCALE_AZ = 0b01100001_01111010_00000000_00000000;
  /** Flag decorating a case map entry that requires locale check.
   * Lithuanian. */
  static final int CASE_CONV_LOCALE_LT = 0b01101100_01110100_00000000_00000000;
  /** Flag decorating a case map entry that requires locale check.
   * Turkish. */
  static final int CASE_CONV_LOCALE_TR = 0b01110100_01110010_00000000_00000000;
  /** Flag decorating a case map entry that requires context check. */
  static final int CASE_CONV_CONTEXT_AFTER_SOFT_DOTTED = 0b00000000_00000000_00000001_00000000;
  /** Flag decorating a case map entry that requires context check. */
  static final int CASE_CONV_CONTEXT_FINAL_SIGMA = 0b00000000_00000000_00000010_00000000;
  /** Flag decorating a case map entry that requires context check. */
  static final int CASE_CONV_CONTEXT_NOT_BEFORE_DOT = 0b00000000_00000000_00000011_00000000;
  /** Flag decorating a case map entry that requires context check. */
  static final int CASE_CONV_CONTEXT_MORE_ABOVE = 0b00000000_00000000_00000100_00000000;
  /** Flag decorating a case map entry that requires context check. */
  static final int CASE_CONV_CONTEXT_AFTER_I = 0b00000000_00000000_00000101_00000000;

  /** Number of bits to shift a code point by to get its combining class page. */
  static final int COMB_CLASS_PAGE_SHIFT = 6;
  /** Size of a page in the combining class table. */
  static final int COMB_CLASS_PAGE_SIZE = 1 << COMB_CLASS_PAGE_SHIFT;
  /** Mask to retain page offset bits. */
  static final int COMB_CLASS_PAGE_MASK = COMB_CLASS_PAGE_SIZE - 1;


  /**
   * This class does not have public constructors.
   */
  UCDConstants() {}
}
