package egr.generic;

/**
 * @brief Defines commonly used operations on byte-strings
 * 
 * Defines several operations which are performed on byte-strings. The goal of
 * this class is to reduce the differences between character- and byte-strings
 * so they can be used interchangeably.
 */
public final class ByteStrings {
  /**
   * @brief No Instantiation
   * 
   * Class does not allow instantiation.
   */
  private ByteStrings() {
  }

  /**
   * @brief Duplicate byte-string
   * 
   * Creates a new byte-string which contains the same sequence of bytes as \a
   * str.
   * 
   * @param str Input byte-string
   * @return A new byte-string
   */
  public static byte[] dup(byte[] str) {
    // A null input gives null. An empty array gives a new empty array, not the same instance.
    if (str == null) {
      return null;
    } else {
      int len = str.length;
      byte[] dup = new byte[len];
      copy(str, 0, dup, 0, len);
      return dup;
    }
  }

  /**
   * @brief Copy a region of a byte-string
   * 
   * Copies the given region [src + srcPos, src + srcPos + count) to the address
   * dst + dstPos.
   * 
   * @param src Source byte-string
   * @param srcPos Source region offset
   * @param dst Destination byte-string
   * @param dstPos Destination region offset
   * @param count Number of bytes to copy
   */
  public static void copy(byte[] src, int srcPos, byte[] dst, int dstPos, int count) {
    // Counts above 64, or a source and destination that are the same array, go to
    // System.arraycopy, which copies overlapping regions as if through a temporary buffer. The
    // forward loop below would overwrite source bytes before reading them when both regions are in
    // one array.
    if (count > 64 || src == dst) {
      System.arraycopy(src, srcPos, dst, dstPos, count);
    } else {
      // These checks give the small-copy loop the same IndexOutOfBoundsException cases as
      // System.arraycopy, so callers see the same failures on either path.
      if (srcPos < 0 || dstPos < 0 || count < 0 || srcPos + count > src.length || dstPos + count > dst.length) {
        throw new IndexOutOfBoundsException();
      } else {
        for (int i = 0; i < count; ++i) {
          dst[dstPos++] = src[srcPos++];
        }
      }
    }
  }

  /**
   * @brief Position of first char of <tt>set</tt>
   * 
   * Finds the location of the first occurrence of a character in the given set
   * within the region <tt>[src + pos, src + len)</tt> of the byte-string.
   * 
   * @param src Source byte-string
   * @param pos Starting search offset within \a src
   * @param set ASCII string which contains the set of characters to search for
   * @return The location of the first occurrence of a character in the text, or
   * -1 if not present
   */
  public static int findFirstOf(byte[] src, int pos, String set) {
    int operLen = src.length;
    // A pos equal to src.length is allowed and searches an empty region, giving -1.
    if (pos < 0 || pos > operLen) {
      throw new IndexOutOfBoundsException("pos");
    } else {
      char[] setChars = set.toCharArray();
      int setLen = setChars.length;

      for (int i = pos; i < operLen; ++i) {
        byte ch = src[i];
        // Bytes 0x80-0xFF are negative in Java and can never equal a set character, so they are
        // skipped without scanning the set.
        if (ch < 0) {
          continue;
        }
        for (int j = 0; j < setLen; ++j) {
          if (setChars[j] == ch) {
            return i;
          }
        }
      }
      return -1;
    }
  }

  /**
   * @brief Position of first char <b>not</b> of <tt>set</tt>
   * 
   * Returns the location of the first occurrence of a character that's not in
   * the given set within the region <tt>[src + pos, src + len)</tt> of the
   * byte-string.
   * 
   * @param src Source byte-string
   * @param pos Starting search offset within \a src
   * @param set ASCII string which contains the set of characters to search for
   * @return The location of the first occurrence of a character not in \a set,
   * or -1 if not present
   */
  public static int findFirstNotOf(byte[] src, int pos, String set) {
    int operLen = src.length;
    if (pos < 0 || pos > operLen) {
      throw new IndexOutOfBoundsException("pos");
    } else {
      char[] setChars = set.toCharArray();
      int setLen = setChars.length;

      // Unlike findFirstOf, negative bytes are not skipped. Since they match no set character, a
      // byte 0x80-0xFF is always reported as not in the set.
      for (int i = pos; i < operLen; ++i) {
        byte ch = src[i];

        boolean found = false;
        for (int j = 0; j < setLen; ++j) {
          if (setChars[j] == ch) {
            found = true;
            break;
          }
        }
        if (!found) {
          return i;
        }
      }
      return -1;
    }
  }

  /**
   * @brief Determines if the <tt>text</tt> exists within the given region
   * 
   * Determines if the ASCII <tt>text</tt> occurs within the region <tt>[src +
   * pos, text.length())</tt> of the byte-string.
   * 
   * @param src Source byte-string
   * @param pos Starting search offset within \a src
   * @param text ASCII string to search for
   * @return <b>true</b> if \a text appears within \a src at offset \a pos;
   * otherwise <b>false</b>
   */
  public static boolean regionMatches(byte[] src, int pos, String text) {
    // A negative pos throws, but a region that runs past the end returns false. An empty text
    // matches at any pos up to src.length.
    if (pos < 0)
      throw new IndexOutOfBoundsException();

    // check that source has enough characters
    int ntext = text.length();
    if (pos + ntext > src.length)
      return false;

    for (int i = 0; i < ntext; ++i) {
      char ch = text.charAt(i);

      // verify char is actually ASCII
      if ((ch & ~0x7F) != 0)
        return false;

      // compare
      if (src[pos++] != ch)
        return false;
    }

    return true;
  }

  /**
   * @brief Compare two byte-strings
   * 
   * Compares the byte-string \a lhs against \a rhs, returning an integer less
   * than zero, zero, or an integer greater than zero depending on whether \a
   * lhs sorts before, equal to, or after \a rhs respectively.
   * 
   * @param lhs Left-hand byte-string
   * @param rhs Right-hand byte-string
   * @return Result of comparing each byte pair
   */
  public static int compare(byte[] lhs, byte[] rhs) {
    int lhsLen = lhs.length;
    int rhsLen = rhs.length;
    int minLen = Math.min(lhsLen, rhsLen);

    for (int i = 0; i < minLen; ++i) {
      if (lhs[i] != rhs[i]) {
        // Bytes compare as unsigned, so 0x80 sorts after 0x7F. That pair gives 128 - 127 = 1.
        return (lhs[i] & 0xFF) - (rhs[i] & 0xFF);
      }
    }

    // When one array is a prefix of the other, the shorter sorts first. For lengths 3 and 5 the
    // result is -2.
    return lhsLen == rhsLen ? 0 : lhsLen - rhsLen;
  }

  /**
   * @brief Parse a C-string
   * 
   * Parses a quoted character literal.
   * 
   * @param src Source byte-string
   * @param pos Starting search offset within \a src
   * @param end Resulting end position argument
   * @return C-string as a byte-string
   */
  public static byte[] parseCString(byte[] src, int pos, int[] end) {
    return parseCString(src, pos, end, false);
  }

  /**
   * @brief Parse a C-string
   * 
   * Parses a quoted character literal.
   * 
   * @param src Source byte-string
   * @param pos Starting search offset within \a src
   * @param end Resulting end position argument
   * @param allowNull When <b>true</b>, \c NULL char sequences are allowed;
   * ownwise, <b>false</b>
   * @return C-string as a byte-string
   */
  public static byte[] parseCString(byte[] src, int pos, int[] end, boolean allowNull) {
    int operLen = src.length;
    if (pos < 0 || pos > operLen) {
      throw new IndexOutOfBoundsException("ptr");
    } else {
      // end may be null. A scratch array lets the finally block write end[0] on every path.
      if (end == null) {
        end = new int[1];
      }

      int position = pos;
      boolean success = false;
      try {
        // skip whitespace
        while (pos < operLen && CType.isAsciiSpace(src[pos])) {
          ++pos;
        }

        // Input that is empty or all whitespace gives null, and end[0] stays unchanged.
        if (pos == operLen) {
          return null;
        } else if (src[pos] != '"') {
          if (allowNull) {
            // attemp to parse NULL keyword
            if (regionMatches(src, pos, "NULL")) {
              pos += 4;

              // NULL counts only as a whole word, so "NULLS" or "NULL_x" are rejected. A match
              // returns null just like a failure, but it sets success so end[0] moves past the
              // keyword. Callers tell the two apart only by whether end[0] moved.
              if (pos == operLen || (!CType.isAsciiAlNum(src[pos]) && src[pos] != '_')) {
                success = true;
                return null;
              }
            }
          }
          return null;
        } else {
          ++pos;
        }

        // fast path
        int nextPos = findFirstOf(src, pos, "\\\"");
        if (nextPos > 0 && src[nextPos] == '"') {
          byte[] str = new byte[nextPos - pos];
          System.arraycopy(src, pos, str, 0, str.length);

          // end[0] lands just past the closing quote. For the bytes "ab" in quotes at pos 0, the
          // result is {a, b} and end[0] is 4.
          pos = nextPos + 1;
          success = true;
          return str;
        }

        // slow path
        ByteStringBuilder bld = new ByteStringBuilder();
        // Reaching the end of input without a closing quote, or with a trailing backslash, leaves
        // success false. end[0] then returns to the starting pos, while the bytes gathered so far
        // are still returned.
        for (;;) {
          byte ch;
          // normal char
          if (pos < operLen) {
            ch = src[pos++];

            if (ch == '"') {
              success = true;
              break;
            } else if (ch != '\\') {
              bld.append(ch);
              continue;
            }
          } else {
            break;
          }

          // munch the escape sequence
          if (pos == operLen) {
            break;
          }
          ch = src[pos++];

          switch (ch) {
          case 'b':
            bld.append('\b');
            break;
          case 'f':
            bld.append('\f');
            break;
          case 'n':
            bld.append('\n');
            break;
          case 'r':
            bld.append('\r');
            break;
          case 't':
            bld.append('\t');
            break;
          case '\'':
            bld.append('\'');
            break;
          case '\"':
            bld.append('\"');
            break;
          case '\\':
            bld.append('\\');
            break;
          case '0':
          case '1':
          case '2':
          case '3':
          case '4':
          case '5':
          case '6':
          case '7': {
            // An octal escape takes at most three digits in total. \101 gives 1*64 + 0*8 + 1 = 65.
            // The byte cast keeps only the low 8 bits, so \777 (511) becomes 0xFF.
            int code = ch - '0';
            for (int i = 0; i < 2; ++i) {
              if (pos == operLen) {
                break;
              }

              ch = src[pos];
              if (ch < '0' || ch > '7') {
                break;
              }

              code = code * 8 + ch - '0';
              ++pos;
            }
            bld.append((byte) code);
            break;
          }
          case 'x': {
            // A hex escape takes every following hex digit with no length limit, and only the low
            // 8 bits survive the cast. \x141 gives 0x141, stored as 0x41. A \x with no digits
            // emits a literal 'x'.
            int code = 0;
            boolean digitFound = false;
            for (;;) {
              if (pos == operLen) {
                break;
              }

              ch = src[pos];
              byte digit;

              if (CType.isAsciiDigit(ch)) {
                digit = (byte) (ch - '0');
              } else if (CType.isAsciiXDigit(ch)) {
                if (CType.isAsciiUpper(ch)) {
                  digit = (byte) (ch - 'A' + 0xA);
                } else {
                  digit = (byte) (ch - 'a' + 0xA);
                }
              } else {
                break;
              }

              ++pos;
              code = code * 16 + digit;
              digitFound = true;
            }

            if (digitFound) {
              bld.append((byte) code);
            } else {
              bld.append('x');
            }
            break;
          }
          default:
            // suppress unknown escape sequences
            bld.append(ch);
            break;
          }
        }

        return bld.toByteString();
      } finally {
        // This runs on every return path. end[0] is past the consumed text on success, and
        // otherwise the pos given by the caller, before any whitespace was skipped.
        end[0] = success ? pos : position;
      }
    }
  }

  /**
   * @brief Parse signed 16-bit integer from byte-string
   * 
   * Parses the value of an ASCII string as a 16-bit integer literal.
   * 
   * @param src Source byte-string
   * @param pos Starting search offset within \a src
   * @param end Resulting end position argument
   * @return Parsed signed integer value
   */
  public static short parseShort(byte[] src, int pos, int[] end) {
    return parseShort(src, pos, end, 0);
  }

  /**
   * @brief Parse signed 16-bit integer from byte-string
   * 
   * Parses the value of an ASCII string as a 16-bit integer literal.
   * 
   * @param src Source byte-string
   * @param pos Starting search offset within \a src
   * @param end Resulting end position argument
   * @param radix Optional base-value for number parsing
   * @return Parsed signed integer value
   */
  public static short parseShort(byte[] src, int pos, int[] end, int radix) {
    int operLen = src.length;
    if (pos < 0 || pos > operLen) {
      throw new IndexOutOfBoundsException("ptr");
    } else {
      if (end == null) {
        end = new int[1];
      }

      boolean isNeg;
      int position = pos;
      boolean success = false;
      try {
        // skip whitespace
        byte value = 0;
        // value keeps the last byte inspected, so after the loop it holds the first non-space byte
        // that the '-' test reads.
        while (pos < operLen && CType.isAsciiSpace(value = src[pos])) {
          ++pos;
        }

        if (pos == operLen) {
          return 0;
        } else if (value == '-') {
          isNeg = true;
          // A lone '-' or a '-' followed by whitespace is not a number. The result is 0 and end[0]
          // stays unchanged.
          if (++pos == operLen || CType.isAsciiSpace(src[pos])) {
            return 0;
          }
        } else {
          isNeg = false;
        }

        int oldPtr = pos;
        short parsed = parseUShort(src, pos, end, radix);
        // parseUShort reports progress only through end[0]. If end[0] did not move, no digit was
        // read.
        if (oldPtr != end[0]) {
          pos = end[0];
          success = true;

          boolean overflow;
          if (!isNeg) {
            // Unsigned results above 0x7FFF read as negative shorts and clamp to 32767. For
            // "-40000", 40000 reads as -25536 and negates to 25536 > 0, so it clamps to -32768.
            // "-32768" reads 0x8000, which stays -32768 after negation and is returned unchanged.
            overflow = (parsed < 0);
          } else {
            parsed = (short) -parsed;
            overflow = (parsed > 0);
          }

          if (overflow) {
            return isNeg ? Short.MIN_VALUE : Short.MAX_VALUE;
          } else {
            return parsed;
          }
        } else {
          return 0;
        }
      } finally {
        end[0] = success ? pos : position;
      }
    }
  }

  /**
   * @brief Parse unsigned 16-bit integer from byte-string
   * 
   * Parses the value of an ASCII string as an unsigned 16-bit integer literal.
   * 
   * @param src Source byte-string
   * @param pos Starting search offset within \a src
   * @param end Resulting end position argument
   * @return Parsed signed integer value
   */
  public static short parseUShort(byte[] src, int pos, int[] end) {
    return parseUShort(src, pos, end, 0);
  }

  /**
   * @brief Parse unsigned 16-bit integer from byte-string
   * 
   * Parses the value of an ASCII string as an unsigned 16-bit integer literal.
   * 
   * @param src Source byte-string
   * @param pos Starting search offset within \a src
   * @param end Resulting end position argument
   * @param radix Optional base-value for number parsing
   * @return Parsed signed integer value
   */
  public static short parseUShort(byte[] src, int pos, int[] end, int radix) {
    int operLen = src.length;
    if (pos < 0 || pos > operLen) {
      throw new IndexOutOfBoundsException("ptr");
    } else {
      if (end == null) {
        end = new int[1];
      }

      boolean success = false;
      int position = pos;
      boolean overflow = false;
      try {
        // skip whitespace
        byte ch = 0;
        while (pos < operLen && CType.isAsciiSpace(ch = src[pos])) {
          ++pos;
        }

        if (pos == operLen) {
          return 0;
        }

        // detect base
        if (radix == 0) {
          // getBase writes the index after any prefix into end[0]. That slot is only scratch here,
          // since the finally block overwrites it.
          radix = getBase(src, pos, operLen, end);
          if (radix == 0) {
            return 0;
          }
          pos = end[0];
        }

        int value = 0;
        while (pos < operLen && CType.isAsciiAlNum(ch = src[pos])) {
          byte digit;
          // Only alphanumerics reach this point. '0'-'9' map to 0-9, and both 'A'-'Z' and 'a'-'z'
          // map to 10-35. A digit not below radix ends the number, as '8' does in octal or 'g' in
          // hex.
          if (ch <= '9') {
            digit = (byte) (ch - '0');
          } else if (ch <= 'Z') {
            digit = (byte) (ch - 'A' + 0xA);
          } else {
            digit = (byte) (ch - 'a' + 0xA);
          }

          if (digit < radix) {
            success = true;
            if (radix == 0xA) {
              value *= 0xA;
            } else if (radix == 0x10) {
              value <<= 4;
            } else {
              value *= radix;
            }
            value += (int) (digit);
            // check for number overflow
            if (value > 0xFFFF) {
              overflow = true;
            }
          } else {
            // If the very first character is not a valid digit, the result is 0 and end[0] stays
            // unchanged.
            if (!success) {
              return 0;
            } else {
              break;
            }
          }
          ++pos;
        }

        if (overflow) {
          return (short) 0xFFFF;
        } else {
          return (short) value;
        }

      } finally {
        end[0] = success ? pos : position;
      }
    }
  }

  /**
   * @brief Parse signed 32-bit integer from byte-string
   * 
   * Parses the value of an ASCII string as a 32-bit integer literal.
   * 
   * @param src Source byte-string
   * @param pos Starting search offset within \a src
   * @param end Resulting end position argument
   * @return Parsed signed integer value
   */
  public static int parseInt(byte[] src, int pos, int[] end) {
    return parseInt(src, pos, end, 0);
  }

  /**
   * @brief Parse signed 32-bit integer from byte-string
   * 
   * Parses the value of an ASCII string as a 32-bit integer literal.
   * 
   * @param src Source byte-string
   * @param pos Starting search offset within \a src
   * @param end Resulting end position argument
   * @param radix Optional base-value for number parsing
   * @return Parsed signed integer value
   */
  public static int parseInt(byte[] src, int pos, int[] end, int radix) {
    int operLen = src.length;
    if (pos < 0 || pos > operLen) {
      throw new IndexOutOfBoundsException("ptr");
    } else {
      if (end == null) {
        end = new int[1];
      }

      boolean isNeg;
      int position = pos;
      boolean success = false;
      try {
        // skip whitespace
        byte value = 0;
        while (pos < operLen && CType.isAsciiSpace(value = src[pos])) {
          ++pos;
        }

        if (pos == operLen) {
          return 0;
        } else if (value == '-') {
          isNeg = true;
          if (++pos == operLen || CType.isAsciiSpace(src[pos])) {
            return 0;
          }
        } else {
          isNeg = false;
        }

        int oldPtr = pos;
        int parsed = parseUInt(src, pos, end, radix);
        if (oldPtr != end[0]) {
          pos = end[0];
          success = true;

          boolean overflow;
          if (!isNeg) {
            overflow = (parsed < 0);
          } else {
            // "-2147483648" reads 0x80000000, which stays Integer.MIN_VALUE after negation and is
            // returned. "3000000000" reads as a negative int and clamps to Integer.MAX_VALUE.
            parsed = -parsed;
            overflow = (parsed > 0);
          }

          if (overflow) {
            return isNeg ? Integer.MIN_VALUE : Integer.MAX_VALUE;
          } else {
            return parsed;
          }
        } else {
          return 0;
        }
      } finally {
        end[0] = success ? pos : position;
      }
    }
  }

  /**
   * @brief Parse unsigned 32-bit integer from byte-string
   * 
   * Parses the value of an ASCII string as an unsigned 32-bit integer literal.
   * 
   * @param src Source byte-string
   * @param pos Starting search offset within \a src
   * @param end Resulting end position argument
   * @return Parsed signed integer value
   */
  public static int parseUInt(byte[] src, int pos, int[] end) {
    return parseUInt(src, pos, end, 0);
  }

  /**
   * @brief Parse unsigned 32-bit integer from byte-string
   * 
   * Parses the value of an ASCII string as an unsigned 32-bit integer literal.
   * 
   * @param src Source byte-string
   * @param pos Starting search offset within \a src
   * @param end Resulting end position argument
   * @param radix Optional base-value for number parsing
   * @return Parsed signed integer value
   */
  public static int parseUInt(byte[] src, int pos, int[] end, int radix) {
    int operLen = src.length;
    if (pos < 0 || pos > operLen) {
      throw new IndexOutOfBoundsException("ptr");
    } else {
      if (end == null) {
        end = new int[1];
      }

      boolean success = false;
      int position = pos;
      try {
        // skip whitespace
        byte ch = 0;
        while (pos < operLen && CType.isAsciiSpace(ch = src[pos])) {
          ++pos;
        }

        if (pos == operLen) {
          return 0;
        }

        // detect base
        if (radix == 0) {
          radix = getBase(src, pos, operLen, end);
          if (radix == 0) {
            return 0;
          }
          pos = end[0];
        }

        int value = 0;
        boolean overflow = false;
        while (pos < operLen && CType.isAsciiAlNum(ch = src[pos])) {
          byte digit;
          if (ch <= '9') {
            digit = (byte) (ch - '0');
          } else if (ch <= 'Z') {
            digit = (byte) (ch - 'A' + 0xA);
          } else {
            digit = (byte) (ch - 'a' + 0xA);
          }

          if (digit < radix) {
            success = true;
            // Below 0x19999999 (429496729), value*10 + 9 is at most 4294967289, which fits in 32
            // unsigned bits. Larger decimal values take the checked path below.
            if (radix == 0xA && value >= 0 && value < 0x19999999) {
              value = (value * 0xA) + (int) digit;
            } else if (radix == 0x8) {
              // If any of the top three bits are set, shifting left by 3 would drop them.
              if ((value & 0xE0000000) != 0) {
                overflow = true;
              }
              value = (value << 3) + (int) (digit);
            } else if (radix == 0x10) {
              // If any of the top four bits are set, shifting left by 4 would drop them.
              if ((value & 0xF0000000) != 0) {
                overflow = true;
              }
              value = (value << 4) + (int) digit;
            } else {
              // multiply the high and low halves separately to detect overflow
              int hi = value >>> 16;
              int lo = value & 0xFFFF;
              int hi_;
              int lo_;
              if (radix == 0xA) {
                hi_ = hi * 0xA;
                lo_ = lo * 0xA;
              } else {
                hi_ = hi * radix;
                lo_ = lo * radix;
              }
              // hi*radix must fit in 16 bits so that shifting it left by 16 still fits in 32 bits.
              if ((hi_ & ~0xFFFF) != 0) {
                overflow = true;
              }
              hi_ <<= 16;
              // The sum is treated as unsigned. A negative hi_ that turns non-negative after
              // adding lo_ has wrapped past 2^32. For "4294967300", value 429496730 has hi 6553
              // and lo 39322, and the sum wraps to 4.
              if (hi_ >= 0) {
                hi_ += lo_;
              } else if ((hi_ += lo_) >= 0) {
                overflow = true;
              }

              if (hi_ >= 0) {
                value = hi_ + (int) digit;
              } else if ((value = hi_ + digit) >= 0) {
                overflow = true;
              }
            }
          } else {
            if (!success) {
              return 0;
            } else {
              break;
            }
          }
          ++pos;
        }

        if (overflow) {
          // Overflow saturates to 0xFFFFFFFF. As a Java int that is -1, and read as unsigned it is
          // 4294967295.
          return 0xFFFFFFFF;
        } else {
          return value;
        }

      } finally {
        end[0] = success ? pos : position;
      }
    }
  }

  /**
   * @brief Detects integer base character
   * 
   * Function returns the base-character of an integral string, e.g. 0x10 for
   * hex or 0x8 for octal.
   * 
   * @param src Source integral string
   * @param first Index of first character
   * @param end Resulting index after last character
   * @param result Reference to result object
   * @return Base value (8, 10 or 16), or 0 if \a src does not start with a digit
   */
  private static int getBase(byte[] src, int first, int end, int[] result) {
    // Callers ensure first < end before calling, so src[first] is in range.
    byte ch = src[first];
    if (ch != '0') {
      if (!CType.isAsciiDigit(ch)) {
        return 0;
      }
    } else {
      if (first + 1 < end) {
        byte ch1 = src[first + 1];

        // A leading 0 followed by an octal digit selects base 8, and the 0 is skipped. "010"
        // parses as 8, while "08" falls through and parses as decimal 8.
        if (ch1 >= '0' && ch1 <= '7') {
          result[0] = first + 1;
          return 8;
        } else if ((ch1 == 'X' || ch1 == 'x') && (first + 2 < end && CType.isAsciiXDigit(src[first + 2]))) {
          result[0] = first + 2;
          return 16;
        }
      }
    }
    result[0] = first;
    return 10;
  }
}
