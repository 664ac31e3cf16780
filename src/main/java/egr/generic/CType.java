package egr.generic;

/**
 * @brief Defines operations involving ANSI-C Character-Classes
 * 
 * Extends the standard C <ctype.h> functionality with new methods as if they
 * were part of the POSIX set of functions.  It should be noted that the
 * C-locale defined for POSIX is the ASCII character-set, which is the only set
 * implemented by this class.
 */
public final class CType {
  /** 
   * @brief No Instantiation
   * 
   * Class does not allow instantiation.
   */
  private CType() {
  }

  // -----------------------------------------------------------------------------
  /**
   * @brief Character is ASCII
   * 
   * Tests whether the byte is an ASCII character.
   * 
   * The byte is an ASCII character if and only if it has value of 0x00
   * through 0x7F, inclusive.
   * 
   * @return <b>true</b> if \a ch is ASCII; otherwise, <b>false</b>
   */
  public static boolean isAscii(byte ch) {
    // Java bytes are signed, so 0x80-0xFF are negative. Being non-negative is exactly being ASCII.
    return ch >= 0;
  }

  /**
   * @brief Character is ASCII
   * 
   * Tests whether the character is an ASCII character.
   * 
   * The character is an ASCII character if and only if it has value of 0x00
   * through 0x7F, inclusive.
   * 
   * @return <b>true</b> if \a ch is ASCII; otherwise, <b>false</b>
   */
  public static boolean isAscii(char ch) {
    // char is unsigned 16-bit, so only an upper bound is needed.
    return ch < 0x80;
  }

  // -----------------------------------------------------------------------------
  /**
   * @brief Character is an ASCII control character
   * 
   * Tests whether the byte is an ASCII control character.
   * 
   * The byte is an ASCII control character if and only if it has value of 0x00
   * though 0x1F, inclusive.
   * 
   * @return <b>true</b> if \a ch is ASCII control character; otherwise,
   * <b>false</b>
   */
  public static boolean isAsciiCtrl(byte ch) {
    // The ch >= 0 test keeps bytes 0x80-0x9F out. DEL (0x7F) is not counted as a control character
    // here.
    return ch >= 0 && ch < 0x20;
  }

  /**
   * @brief Character is an ASCII control character
   * 
   * Tests whether the character is an ASCII control character.
   * 
   * The character is an ASCII control character if and only if it has value of
   * 0x00 though 0x1F, inclusive.
   * 
   * @return <b>true</b> if \a ch is ASCII control character; otherwise,
   * <b>false</b>
   */
  public static boolean isAsciiCtrl(char ch) {
    // char cannot be negative, so no lower bound is needed.
    return ch < 0x20;
  }

  // -----------------------------------------------------------------------------
  /**
   * @brief Character is an ASCII Alphabet
   * 
   * Tests whether the byte is an ASCII alphabet character.
   * 
   * The byte is an ASCII alphabet if and only if it has value of 0x41 through
   * 0x5A, inclusive, or 0x61 though 0x7A, inclusive.
   * 
   * @return <b>true</b> if \a ch is ASCII alphabet; otherwise, <b>false</b>
   */
  public static boolean isAsciiAlpha(byte ch) {
    // Byte operands widen to int with sign extension, so a negative byte never falls in any letter
    // range.
    return ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'));
  }

  /**
   * @brief Character is an ASCII Alphabet
   * 
   * Tests whether the character is an ASCII alphabet character.
   * 
   * The byte is an ASCII alphabet if and only if it has value of 0x41 through
   * 0x5A, inclusive, or 0x61 though 0x7A, inclusive.
   * 
   * @return <b>true</b> if \a ch is ASCII alphabet; otherwise, <b>false</b>
   */
  public static boolean isAsciiAlpha(char ch) {
    return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z');
  }

  // -----------------------------------------------------------------------------
  /**
   * @brief Character is an ASCII Uppercase letter
   * 
   * Tests whether the byte is an uppercase alphabet character.
   * 
   * The byte is an ASCII uppercase character if and only if it has value of
   * 0x41 through 0x5A, inclusive.
   * 
   * @return <b>true</b> if \a ch is ASCII uppercase; otherwise, <b>false</b>
   */
  public static boolean isAsciiUpper(byte ch) {
    return (ch >= 'A' && ch <= 'Z');
  }

  /**
   * @brief Character is an ASCII Uppercase letter
   * 
   * Tests whether the character is an uppercase alphabet character.
   * 
   * The byte is an ASCII uppercase character if and only if it has value of
   * 0x41 through 0x5A, inclusive.
   * 
   * @return <b>true</b> if \a ch is ASCII uppercase; otherwise, <b>false</b>
   */
  public static boolean isAsciiUpper(char ch) {
    return (ch >= 'A' && ch <= 'Z');
  }

  // -----------------------------------------------------------------------------
  /**
   * @brief Character is an ASCII Lowercase letter
   * 
   * Tests whether the byte is a lowercase alphabet character.
   * 
   * The byte is an ASCII lowercase character if and only if it has value of
   * 0x61 through 0x7A, inclusive.
   * 
   * @return <b>true</b> if \a ch is ASCII lowercase; otherwise, <b>false</b>
   */
  public static boolean isAsciiLower(byte ch) {
    return (ch >= 'a' && ch <= 'z');
  }

  /**
   * @brief Character is an ASCII Lowercase letter
   * 
   * Tests whether the character is a lowercase alphabet character.
   * 
   * The byte is an ASCII lowercase character if and only if it has value of
   * 0x61 through 0x7A, inclusive.
   * 
   * @return <b>true</b> if \a ch is ASCII lowercase; otherwise, <b>false</b>
   */
  public static boolean isAsciiLower(char ch) {
    return (ch >= 'a' && ch <= 'z');
  }

  // -----------------------------------------------------------------------------
  /**
   * @brief Character is an ASCII numeral
   * 
   * Tests whether the byte is an ASCII digit.
   * 
   * The byte is an ASCII digit if and only if it has value of 0x30 through
   * 0x39, inclusive.
   * 
   * @return <b>true</b> if \a ch is ASCII digit; otherwise, <b>false</b>
   */
  public static boolean isAsciiDigit(byte ch) {
    return (ch >= '0' && ch <= '9');
  }

  /**
   * @brief Character is an ASCII numeral
   * 
   * Tests whether the character is an ASCII digit.
   * 
   * The character is an ASCII digit if and only if it has value of 0x30 through
   * 0x39, inclusive.
   * 
   * @return <b>true</b> if \a ch is ASCII digit; otherwise, <b>false</b>
   */
  public static boolean isAsciiDigit(char ch) {
    return (ch >= '0' && ch <= '9');
  }

  // -----------------------------------------------------------------------------
  /**
   * @brief Character is an ASCII hexadecimal digit
   * 
   * Tests whether the byte is an ASCII hexadecimal digit.
   * 
   * The byte is an ASCII hexadecimal digit if and only if it has value of 0x30
   * through 0x39 inclusive, 0x41 through 0x46 inclusive, or 0x61 through 0x66
   * inclusive.
   * 
   * @return <b>true</b> if \a ch is ASCII hexadecimal digit; otherwise,
   * <b>false</b>
   */
  public static boolean isAsciiXDigit(byte ch) {
    return (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f');
  }

  /**
   * @brief Character is an ASCII hexadecimal digit
   * 
   * Tests whether the character is an ASCII hexadecimal digit.
   * 
   * The character is an ASCII hexadecimal digit if and only if it has value of
   * 0x30 through 0x39 inclusive, 0x41 through 0x46 inclusive, or 0x61 through
   * 0x66 inclusive.
   * 
   * @return <b>true</b> if \a ch is ASCII hexadecimal digit; otherwise,
   * <b>false</b>
   */
  public static boolean isAsciiXDigit(char ch) {
    return (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f');
  }

  // -----------------------------------------------------------------------------
  /**
   * @brief Character is an ASCII alphanumeric
   * 
   * Tests whether the byte is an ASCII alphanumeric.
   * 
   * The byte is an ASCII alphanumeric if and only if it fulfills either the
   * isAsciiAlpha condition, or the isAsciiDigit condition.
   * 
   * @return <b>true</b> if \a ch is ASCII alphanumeric; otherwise, <b>false</b>
   */
  public static boolean isAsciiAlNum(byte ch) {
    return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9');
  }

  /**
   * @brief Character is an ASCII alphanumeric
   * 
   * Tests whether the character is an ASCII alphanumeric.
   * 
   * The character is an ASCII alphanumeric if and only if it fulfills either
   * the isAsciiAlpha condition, or the isAsciiDigit condition.
   * 
   * @return <b>true</b> if \a ch is ASCII alphanumeric; otherwise, <b>false</b>
   */
  public static boolean isAsciiAlNum(char ch) {
    return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9');
  }

  // -----------------------------------------------------------------------------
  /**
   * @brief Character is an ASCII whitespace
   * 
   * Tests whether the byte is an ASCII whitespace character.
   * 
   * The byte is an ASCII whitespace character if and only if it is a
   * horizontal tab, line-feed, carriage-return, or space.
   * 
   * @return <b>true</b> if \a ch is ASCII whitespace; otherwise, <b>false</b>
   */
  public static boolean isAsciiSpace(byte ch) {
    // Only space, tab, CR and LF count. Vertical tab (0x0B) and form feed (0x0C) are not
    // whitespace here, unlike C isspace. The parsers in ByteStrings depend on this set.
    return (ch == 0x20 || ch == 0x09 || ch == 0x0D || ch == 0x0A);
  }

  /**
   * @brief Character is an ASCII whitespace
   * 
   * Tests whether the character is an ASCII whitespace character.
   * 
   * The character is an ASCII whitespace character if and only if it is a
   * horizontal tab, line-feed, carriage-return, or space.
   * 
   * @return <b>true</b> if \a ch is ASCII whitespace; otherwise, <b>false</b>
   */
  public static boolean isAsciiSpace(char ch) {
    // The ch <= 0x20 test only filters early. The equality tests alone decide the result, matching
    // the byte version.
    return ch <= 0x20 && (ch == 0x20 || ch == 0x09 || ch == 0x0D || ch == 0x0A);
  }

  // -----------------------------------------------------------------------------
  /**
   * @brief Character is a non-blank printable ASCII
   * 
   * Tests whether the byte is a non-blank printable ASCII character.
   * 
   * The byte is an ASCII printable character if and only if it has value of
   * 0x21 to 0x7E, inclusive.
   * 
   * @return <b>true</b> if \a ch is a non-blank printable ASCII character;
   * otherwise, <b>false</b>
   */
  public static boolean isAsciiGraph(byte ch) {
    // Negative bytes fail ch > 0x20, so non-ASCII is never graphic.
    return ch > 0x20 && ch < 0x7F;
  }

  /**
   * @brief Character is a non-blank printable ASCII
   * 
   * Tests whether the character is a non-blank printable ASCII character.
   * 
   * The character is an ASCII printable character if and only if it has value
   * of 0x21 to 0x7E, inclusive.
   * 
   * @return <b>true</b> if \a ch is a non-blank printable ASCII character;
   * otherwise, <b>false</b>
   */
  public static boolean isAsciiGraph(char ch) {
    return ch > 0x20 && ch < 0x7F;
  }

  // -----------------------------------------------------------------------------
  /**
   * @brief Character is a valid ANSI-C identifier start
   * 
   * Tests whether the character may begin an ANSI-C identifier.
   * 
   * The character may begin an ANSI-C identifier if and only if it is an ASCII
   * alphabet or an underscore.
   * 
   * @return <b>true</b> if \a id may begin an ANSI-C identifier; otherwise,
   * <b>false</b>
   */
  public static boolean isAnsiCIdentifierStart(char id) {
    // A leading digit is rejected, while isAnsiCIdentifierPart accepts digits.
    return CType.isAsciiAlpha(id) || id == '_';
  }

  /**
   * @brief Character is a valid ANSI-C identifier part
   * 
   * Tests whether the character may be part of an ANSI-C identifier.
   * 
   * The character is an ANSI-C identifier part if and only if it is an ASCII
   * alphanumeric or an underscore.
   * 
   * @return <b>true</b> if \a id is a valid ANSI-C identifier part; otherwise,
   * <b>false</b>
   */
  public static boolean isAnsiCIdentifierPart(char id) {
    return CType.isAsciiAlNum(id) || id == '_';
  }

  // -----------------------------------------------------------------------------
  /**
   * @brief Converts a character to an uppercase ASCII character.
   * 
   * Locale-independent conversion from \a ch to uppercase.  If \a ch is a
   * lowercase letter, the corresponding uppercase letter will be returned;
   * otherwise, \a ch is unmodified.
   * 
   * @return Uppercase form of \a ch
   */
  public static byte asciiToUpper(byte ch) {
    // 'a' - 'A' is 32, so 'q' (0x71) becomes 'Q' (0x51). Only bytes already in 'a'-'z' are
    // shifted, so the cast back to byte cannot change the sign.
    return (ch >= 'a' && ch <= 'z') ? (byte) (ch - ('a' - 'A')) : ch;
  }

  /**
   * @brief Converts a character to an uppercase ASCII character.
   * 
   * Locale-independent conversion from \a ch to uppercase.  If \a ch is a
   * lowercase letter, the corresponding uppercase letter will be returned;
   * otherwise, \a ch is unmodified.
   * 
   * @return Uppercase form of \a ch
   */
  public static char asciiToUpper(char ch) {
    return (ch >= 'a' && ch <= 'z') ? (char) (ch - ('a' - 'A')) : ch;
  }

  /**
   * @brief Converts a character to a lowercase ASCII character.
   * 
   * Locale-independent conversion from \a ch to lowercase.  If \a ch is a
   * uppercase letter, the corresponding lowercase letter will be returned;
   * otherwise, \a ch is unmodified.
   * 
   * @return Lowercase form of \a ch
   */
  public static byte asciiToLower(byte ch) {
    // Adding 32 moves 'A'-'Z' into 'a'-'z'. Every other byte, including non-ASCII, is returned
    // unchanged.
    return (ch >= 'A' && ch <= 'Z') ? (byte) (ch + ('a' - 'A')) : ch;
  }

  /**
   * @brief Converts a character to a lowercase ASCII character.
   * 
   * Locale-independent conversion from \a ch to lowercase.  If \a ch is a
   * uppercase letter, the corresponding lowercase letter will be returned;
   * otherwise, \a ch is unmodified.
   * 
   * @return Lowercase form of \a ch
   */
  public static char asciiToLower(char ch) {
    return (ch >= 'A' && ch <= 'Z') ? (char) (ch + ('a' - 'A')) : ch;
  }

  // -----------------------------------------------------------------------------
  /**
   * @brief Converts an ASCII String to uppercase
   * 
   * Converts all lowercase letters in the string into uppercase, using a
   * locale-independent conversion.
   * 
   * If \a ch is a lowercase letter, the corresponding uppercase letter
   * returned; otherwise, \a ch is unmodified, and copied as-is.
   */
  public static String asciiToUpper(String str) {
    // A null str throws NullPointerException here.
    int len = str.length();

    int i;
    // If nothing needs converting, the same String instance is returned with no allocation.
    // Callers cannot expect a distinct object.
    for (i = 0; i < len; ++i) {
      if (isAsciiLower(str.charAt(i))) {
        break;
      }
    }

    if (i == len) {
      return str;
    } else {
      char[] copy = new char[len];
      str.getChars(0, len, copy, 0);

      // Characters before i are known not to be lowercase, so conversion starts at i. Non-ASCII
      // letters are left as they are.
      for (; i < len; ++i) {
        copy[i] = asciiToUpper(copy[i]);
      }
      return new String(copy);
    }
  }

  /**
   * @brief Converts an ASCII String to lowercase
   * 
   * Converts all uppercase letters in the string into lowercase, using a
   * locale-independent conversion.
   * 
   * If \a ch is a uppercase letter, the corresponding lowercase letter
   * returned; otherwise, \a ch is unmodified, and copied as-is.
   */
  public static String asciiToLower(String str) {
    int len = str.length();

    int i;
    // As in asciiToUpper, an input with no uppercase letter is returned as the same instance.
    for (i = 0; i < len; ++i) {
      if (isAsciiUpper(str.charAt(i))) {
        break;
      }
    }

    if (i == len) {
      return str;
    } else {
      char[] copy = new char[len];
      str.getChars(0, len, copy, 0);

      for (; i < len; ++i) {
        copy[i] = asciiToLower(copy[i]);
      }
      return new String(copy);
    }
  }
}
