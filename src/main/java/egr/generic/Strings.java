package egr.generic;

import egr.epr.ieee754.Decimal64;
import egr.epr.unicode.UCD;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.Collection;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

public final class Strings {

  // ---------------------------------------------------------------------------

  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  // ---------------------------------------------------------------------------

  private Strings() {} // class is not meant to be instantiated

  // ---------------------------------------------------------------------------

  public static boolean gIsNullOrEmpty(String str) {
    return str == null || str.isEmpty();
  }

  public static String gEnsureNonNull(String str) {
    return str != null ? str : "";
  }

  public static String gEnsureNonNull(String str, String dflt) {
    return str != null ? str : dflt;
  }

  public static String gEnsureNonEmpty(String str) {
    // Inverse of gEnsureNonNull: an empty string becomes null, while null and non-empty strings
    // come back unchanged.
    return str != null && str.isEmpty() ? null : str;
  }

  public static String[] gToStringArray(Collection<String> data) {
    return data.toArray(String[]::new);
  }

  public static boolean gEquals(String str1, String str2) {
    // Null-aware equality: two nulls are equal, and null is never equal to a non-null string.
    return  str1 == null ? str2 == null : str1.equals(str2);
  }

  public static boolean gEqualsIgnoreCase(String str1, String str2) {
    return  str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
  }

  public static String gDecodeUTF8(byte[] data) {
    return new String(data, StandardCharsets.UTF_8);
  }

  public static String gDecodeUTF8(byte[] data, int pos, int len) {
    // The String constructor checks that pos and len lie inside data and throws
    // IndexOutOfBoundsException otherwise.
    return new String(data, pos, len, StandardCharsets.UTF_8);
  }

  public static byte[] gEncodeUTF8(String str) {
    return str.getBytes(StandardCharsets.UTF_8);
  }

  public static CharsetDecoder gNewUTF8Decoder() {
    // A fresh decoder is created on each call, because a CharsetDecoder carries decoding state
    // between calls and must not be used by several threads at once.
    return StandardCharsets.UTF_8.newDecoder();
  }

  public static CharsetEncoder gNewUTF8Encoder() {
    return StandardCharsets.UTF_8.newEncoder();
  }

  // ---------------------------------------------------------------------------

  public static int gHashCodeIgnoreCase(String str) {

    // Same 31-based polynomial as String.hashCode, but every char is first mapped to upper and
    // then to lower case. Two strings that equalsIgnoreCase accepts fold to the same chars and so
    // get the same hash; "A" and "a" both give 97.
    int hash = 0;

    for (int i = 0, len = str.length(); i < len; ++i) {
      hash = hash * 31 + Character.toLowerCase(Character.toUpperCase(str.charAt(i)));
    }

    return hash;
  }

  public static String gToLower(String str) {

    // Maps each UTF-16 char through Character.toLowerCase, so the length never changes and no
    // locale is involved, unlike String.toLowerCase. The scan looks for the first char that
    // changes; if none does, the same instance is returned without any allocation.
    int cp = 0, i, len = str.length();

    for (i = 0; i < len; i++) {
      char ch = str.charAt(i);
      cp = Character.toLowerCase(ch);
      if (cp != ch) break;
    }

    if (i == len) return str;

    char[] buf = new char[len];

    // The prefix before i is copied unchanged, the lowered char already computed for position i is
    // stored, and the remaining chars are lowered one by one.
    str.getChars(0, i, buf, 0);
    buf[i] = (char) cp;
    while (++i < len) buf[i] = Character.toLowerCase(str.charAt(i));

    return new String(buf);
  }

  public static String gToUpper(String str) {

    // Upper-case twin of gToLower: char by char, locale-free, and the input instance comes back
    // unchanged when no char differs.
    int cp = 0, i, len = str.length();

    for (i = 0; i < len; i++) {
      char ch = str.charAt(i);
      cp = Character.toUpperCase(ch);
      if (cp != ch) break;
    }

    if (i == len) return str;

    char[] buf = new char[len];

    str.getChars(0, i, buf, 0);
    buf[i] = (char) cp;
    while (++i < len) buf[i] = Character.toUpperCase(str.charAt(i));

    return new String(buf);
  }

  public static boolean gStartsWithIgnoreCase(String str, String prefix) {
    // A prefix longer than str makes regionMatches return false, so no length check is needed.
    return str.regionMatches(true, 0, prefix, 0, prefix.length());
  }

  public static boolean gEndsWithIgnoreCase(String str, String suffix) {
    int slen = suffix.length();
    // When the suffix is longer than str the start offset is negative, which regionMatches answers
    // with false.
    return str.regionMatches(true, str.length() - slen, suffix, 0, slen);
  }

  public static Predicate<String> gEqualIgnoreCasePredicate(String str) {
    // The bound method reference evaluates str at once, so a null str throws NullPointerException
    // here rather than when the predicate is used.
    return str::equalsIgnoreCase;
  }

  public static String gCasefold(String str) {

    // Folds each char to lower(upper(c)), the same mapping gCasefoldHashCode hashes, so
    // gCasefoldHashCode(s) equals gCasefold(s).hashCode(). An input with no char to fold is
    // returned as is.
    int cp = 0, i, len = str.length();

    for (i = 0; i < len; i++) {
      char ch = str.charAt(i);
      cp = Character.toLowerCase(Character.toUpperCase(ch));
      if (cp != ch) break;
    }

    if (i == len) return str;

    char[] buf = new char[len];

    // The while loop starts at the first changed position and recomputes its folded value itself,
    // so cp from the scan is not stored separately here.
    str.getChars(0, i, buf, 0);
    while (i < len) buf[i] = Character.toLowerCase(Character.toUpperCase(str.charAt(i++)));

    return new String(buf);
  }

  public static int gCasefoldHashCode(String str) {

    // Computes the hash of the case-folded string without building it; for "Ab" this is 31 * 97 +
    // 98 = 3105, the same as "ab".hashCode().
    int hash = 0;

    for (int i = 0, len = str.length(); i < len; ++i) {
      hash = hash * 31 + Character.toLowerCase(Character.toUpperCase(str.charAt(i)));
    }

    return hash;
  }

  // ---------------------------------------------------------------------------

  public static String gAppend(String str, int count, char ch) {
    // Appending is insertion at str.length(); the count must not be negative.
    return gInsert(str, str.length(), count, ch);
  }

  public static String gAppend(String str, char[] buf) {
    return gInsert(str, str.length(), buf);
  }

  public static String gAppend(String str, char[] buf, int off, int len) {
    return gInsert(str, str.length(), buf, off, len);
  }

  public static String gAppend(String str, CharSequence seq) {
    return gInsert(str, str.length(), seq);
  }

  public static String gAppend(String str, CharSequence seq, int start, int end) {
    return gInsert(str, str.length(), seq, start, end);
  }

  // ---------------------------------------------------------------------------

  public static String gInsert(String str, int pos, int count, char ch) {

    // Builds the result in one char array: the head [0, pos) of str, then count copies of ch, then
    // the tail of str shifted right by count. For gInsert("abc", 1, 2, '-') the result is "a--bc".
    // pos must lie in [0, str.length()], otherwise getChars throws.
    int srclen = str.length();
    int dstlen = srclen + count;
    char[] buf = new char[dstlen];

    // String#getChars(int srcBegin, int srcEnd, char dest[], int dstBegin)
    // (srcEnd not included)
    // copy to buf from str: [0..pos)
    str.getChars(0, pos, buf, 0);
    // copy to buf from str: [pos..srclen)
    str.getChars(pos, srclen, buf, pos + count);
    // Fills the gap [pos, pos + count) that the two copies above left between head and tail.
    for (int i = pos, pos2 = pos + count; i != pos2; ++i) {
      buf[i] = ch;
    }

    return new String(buf);
  }

  public static String gInsert(String str, int pos, char[] buf) {

    // Same layout as the char-filling overload, with the whole array buf copied into the gap.
    int srclen = str.length();
    int buflen = buf.length;
    int dstlen = srclen + buflen;
    char[] dst = new char[dstlen];

    // String#getChars(int srcBegin, int srcEnd, char dest[], int dstBegin)
    // (srcEnd not included)
    str.getChars(0, pos, dst, 0); // copy to dst from str: [0..pos)
    str.getChars(pos, srclen, dst, pos + buflen); // copy to dst from str: [pos..srclen)
    // System.arraycopy(char[] src, int srcPos, char[] dst, int dstPos, int len)
    System.arraycopy(buf, 0, dst, pos, buflen); // copy to dst from buf

    return new String(dst);
  }

  public static String gInsert(String str, int pos, char[] buf, int off, int len) {

    // off and len select the part of buf to insert; System.arraycopy throws if that range lies
    // outside buf.
    int srclen = str.length();
    int dstlen = srclen + len;
    char[] dst = new char[dstlen];

    // String#getChars(int srcBegin, int srcEnd, char dest[], int dstBegin)
    // (srcEnd not included)
    str.getChars(0, pos, dst, 0); // copy to dst from str: [0..pos)
    str.getChars(pos, srclen, dst, pos + len); // copy to dst from str: [pos..srclen)
    // System.arraycopy(char[] src, int srcPos, char[] dst, int dstPos, int len)
    System.arraycopy(buf, off, dst, pos, len); // copy to dst from buf

    return new String(dst);
  }

  public static String gInsert(String str, int pos, CharSequence seq) {

    // The gap is sized by seq.length() before any copying, so seq must not change length while
    // this runs.
    int srclen = str.length();
    int buflen = seq.length();
    int dstlen = srclen + buflen;
    char[] buf = new char[dstlen];

    // String#getChars(int srcBegin, int srcEnd, char dest[], int dstBegin)
    // (srcEnd not included)
    str.getChars(0, pos, buf, 0); // copy to buf from str: [0..pos)
    str.getChars(pos, srclen, buf, pos + buflen); // copy to buf from str: [pos..srclen)

    // A String source is copied in bulk with getChars; any other CharSequence is read char by
    // char, with pos reused as the write cursor since it is no longer needed.
    if (seq instanceof String) {
      ((String) seq).getChars(0, buflen, buf, pos); // copy to buf from seq
    } else {
      for (int i = 0; i < buflen; ++i) { // copy to buf from seq
        buf[pos++] = seq.charAt(i);
      }
    }

    return new String(buf);
  }

  public static String gInsert(String str, int pos, CharSequence seq, int start, int end) {

    // Range [start, end) of seq is checked before allocating; str and pos are checked only by the
    // getChars calls that follow.
    if (start < 0 || end < start || end > seq.length()) {
      throw new IndexOutOfBoundsException();
    }

    int srclen = str.length();
    int buflen = end - start;
    int dstlen = srclen + buflen;
    char[] buf = new char[dstlen];

    // String#getChars(int srcBegin, int srcEnd, char dest[], int dstBegin)
    // (srcEnd not included)
    str.getChars(0, pos, buf, 0); // copy to buf from str: [0..pos)
    str.getChars(pos, srclen, buf, pos + buflen); // copy to buf from str: [pos..srclen)

    if (seq instanceof String) {
      ((String) seq).getChars(start, end, buf, pos); // copy to buf from seq
    } else {
      for (int i = start; i < end; ++i) { // copy to buf from seq
        buf[pos++] = seq.charAt(i);
      }
    }

    return new String(buf);
  }

  public static String gInsert(String str, int pos, String str2) {

    // String-only overload that skips the instanceof test and copies str2 in bulk.
    int srclen = str.length();
    int buflen = str2.length();
    int dstlen = srclen + buflen;
    char[] buf = new char[dstlen];

    // String#getChars(int srcBegin, int srcEnd, char dest[], int dstBegin)
    // (srcEnd not included)
    str.getChars(0, pos, buf, 0); // copy to buf from str: [0..pos)
    str.getChars(pos, srclen, buf, pos + buflen); // copy to buf from str: [pos..srclen)
    str2.getChars(0, buflen, buf, pos); // copy to buf from str2: [0..buflen)

    return new String(buf);
  }

  public static String gInsert(String str, int pos, String str2, int start, int end) {

    // start and end pick the slice of str2 to insert; getChars rejects a range outside str2.
    int srclen = str.length();
    int buflen = end - start;
    int dstlen = srclen + buflen;
    char[] buf = new char[dstlen];

    // String#getChars(int srcBegin, int srcEnd, char dest[], int dstBegin)
    // (srcEnd not included)
    str.getChars(0, pos, buf, 0); // copy to buf from str: [0..pos)
    str.getChars(pos, srclen, buf, pos + buflen); // copy to buf from str: [pos..srclen)
    str2.getChars(start, end, buf, pos); // copy to buf from str2: [start..end)

    return new String(buf);
  }

  // ---------------------------------------------------------------------------

  public static int gFindFirstOf(String str, int idx, String what) {

    // Treats what as a set of characters and returns the first index at or after idx whose char is
    // in the set, or -1. For gFindFirstOf("a=b;c", 0, ";=") the result is 1. Sets of up to four
    // chars use unrolled comparisons, larger sets use what.indexOf per char.
    int wlen = what.length();

    if (wlen == 1) {
      // A single-char set goes straight to String.indexOf, which already accepts a negative or too
      // large idx.
      return str.indexOf(what.charAt(0), idx);
    }

    int slen = str.length();

    if (wlen == 0) {
      // An empty set matches nothing.
      return -1;
    }

    // A negative start is clamped to 0, as String.indexOf does, before the loops index into str.
    if (idx < 0) {
      idx = 0;
    }

    char w0 = what.charAt(0);
    char w1 = what.charAt(1);

    if (wlen == 2) {
      for (; idx < slen; idx++) {
        char tmp = str.charAt(idx);
        if (tmp == w0 || tmp == w1) return idx;
      }
    } else if (wlen == 3) {
      char w2 = what.charAt(2);
      for (; idx < slen; idx++) {
        char tmp = str.charAt(idx);
        if (tmp == w0 || tmp == w1 || tmp == w2) return idx;
      }
    } else if (wlen == 4) {
      char w2 = what.charAt(2);
      char w3 = what.charAt(3);
      for (; idx < slen; idx++) {
        char tmp = str.charAt(idx);
        if (tmp == w0 || tmp == w1 || tmp == w2 || tmp == w3) return idx;
      }
    } else {
      for (; idx < slen; ++idx) {
        if (what.indexOf(str.charAt(idx)) != -1) return idx;
      }
    }

    return -1;
  }

  public static int gFindFirstOf(String str, String what) {
    return gFindFirstOf(str, 0, what);
  }

  public static int gFindFirstOf(String str, int idx, char what) {
    return str.indexOf(what, idx);
  }

  public static int gFindFirstOf(String str, char what) {
    return str.indexOf(what);
  }

  // ---------------------------------------------------------------------------

  public static int gFindFirstNotOf(String str, int idx, String what) {

    // Returns the first index at or after idx whose char is not in the set what, or -1. For
    // gFindFirstNotOf("  x", 0, " \t") the result is 2. A negative idx is clamped to 0; an idx
    // past the end gives -1 at once.
    int slen = str.length();

    if (idx < 0) {
      idx = 0;
    } else if (idx >= slen) {
      return -1;
    }

    switch (what.length()) {

      case 1: return findFirstNotOf1(str, idx, what);
      // With an empty set every char qualifies, so the already validated start index is the
      // answer.
      case 0: return idx;
      case 2: return findFirstNotOf2(str, idx, what);
      case 3: return findFirstNotOf3(str, idx, what);
      case 4: return findFirstNotOf4(str, idx, what);

      default: return findFirstNotOfN(str, idx, what);
    }
  }

  /**
   * The private helpers assume idx is already inside [0, str.length()); the asserts run only when
   * assertions are enabled.
   */
  private static int findFirstNotOf1(String str, int idx, String what) {

    assert what.length() == 1;

    int slen = str.length();
    char w0 = what.charAt(0);

    for (; idx < slen; idx++) {
      if (str.charAt(idx) != w0) return idx;
    }

    return -1;
  }

  private static int findFirstNotOf2(String str, int idx, String what) {

    assert what.length() == 2;

    int slen = str.length();
    char w0 = what.charAt(0);
    char w1 = what.charAt(1);

    for (; idx < slen; idx++) {
      char str_idx = str.charAt(idx);
      if (str_idx == w0 || str_idx == w1) continue;
      return idx;
    }

    return -1;
  }

  private static int findFirstNotOf3(String str, int idx, String what) {

    assert what.length() == 3;

    int slen = str.length();
    char w0 = what.charAt(0);
    char w1 = what.charAt(1);
    char w2 = what.charAt(2);

    for (; idx < slen; idx++) {
      char str_idx = str.charAt(idx);
      if (str_idx == w0 || str_idx == w1 || str_idx == w2) continue;
      return idx;
    }

    return -1;
  }

  private static int findFirstNotOf4(String str, int idx, String what) {

    assert what.length() == 4;

    int slen = str.length();
    char w0 = what.charAt(0);
    char w1 = what.charAt(1);
    char w2 = what.charAt(2);
    char w3 = what.charAt(3);

    for (; idx < slen; idx++) {
      char str_idx = str.charAt(idx);
      if (str_idx == w0 || str_idx == w1 || str_idx == w2 || str_idx == w3) continue;
      return idx;
    }

    return -1;
  }

  /**
   * General case: each char of str is compared with every char of the set, so cost grows with str
   * length times set size.
   */
  private static int findFirstNotOfN(String str, int idx, String what) {

    char[] chars = what.toCharArray();
    int slen = str.length();
    int clen = chars.length;

    for (; idx < slen; ++idx) {
      char str_idx = str.charAt(idx);
      boolean found = false;
      for (int k = 0; k < clen; ++k) {
        if (chars[k] == str_idx) {
          found = true;
          break;
        }
      }
      if (!found) return idx;
    }

    return -1;
  }

  public static int gFindFirstNotOf(String str, String what) {
    return gFindFirstNotOf(str, 0, what);
  }

  public static int gFindFirstNotOf(String str, int idx, char what) {

    // Single-char form with the same clamping rules as the set form.
    int slen = str.length();

    if (idx < 0) {
      idx = 0;
    } else if (idx >= slen) {
      return -1;
    }

    for (; idx < slen; ++idx) {
      if (str.charAt(idx) != what) return idx;
    }

    return -1;
  }

  public static int gFindFirstNotOf(String str, char what) {
    return gFindFirstNotOf(str, 0, what);
  }

  // ---------------------------------------------------------------------------

  public static int gFindLastOf(String str, int idx, String what) {

    // Mirror of gFindFirstOf that scans backwards from idx inclusive. An idx at or past the end is
    // clamped to the last index; a negative idx leaves the loops unrun and gives -1, as
    // String.lastIndexOf does for a single char.
    int wlen = what.length();

    if (wlen == 1) {
      return str.lastIndexOf(what.charAt(0), idx);
    }

    int slen = str.length();

    if (wlen == 0) {
      return -1;
    }

    if (idx >= slen) {
      idx = slen - 1;
    }

    char w0 = what.charAt(0);
    char w1 = what.charAt(1);

    if (wlen == 2) {
      for (; idx >= 0; idx--) {
        char tmp = str.charAt(idx);
        if (tmp == w0 || tmp == w1) return idx;
      }
    } else if (wlen == 3) {
      char w2 = what.charAt(2);
      for (; idx >= 0; idx--) {
        char tmp = str.charAt(idx);
        if (tmp == w0 || tmp == w1 || tmp == w2) return idx;
      }
    } else if (wlen == 4) {
      char w2 = what.charAt(2);
      char w3 = what.charAt(3);
      for (; idx >= 0; idx--) {
        char tmp = str.charAt(idx);
        if (tmp == w0 || tmp == w1 || tmp == w2 || tmp == w3) return idx;
      }
    } else {
      for (; idx >= 0; --idx) {
        if (what.indexOf(str.charAt(idx)) != -1) return idx;
      }
    }

    return -1;
  }

  public static int gFindLastOf(String str, String what) {
    // Passing str.length() relies on the clamp to start at the last character.
    return gFindLastOf(str, str.length(), what);
  }

  public static int gFindLastOf(String str, int idx, char what) {
    return str.lastIndexOf(what, idx);
  }

  public static int gFindLastOf(String str, char what) {
    return str.lastIndexOf(what);
  }

  // ---------------------------------------------------------------------------

  public static int gFindLastNotOf(String str, int idx, String what) {

    // Backwards scan for the last char not in the set what. For gFindLastNotOf("ab  ", " ") the
    // result is 1. With an empty set the loop returns idx at once; an empty str clamps idx to -1
    // and returns -1.
    int slen = str.length();

    if (idx >= slen) {
      idx = slen - 1;
    }

    if (idx < 0) return -1;

    if (what.length() == 1) {
      char w0 = what.charAt(0);
      for (; idx >= 0; --idx) {
        if (str.charAt(idx) != w0) return idx;
      }
    } else {
      char[] chars = what.toCharArray();
      int clen = chars.length;
      for (; idx >= 0; --idx) {
        char str_idx = str.charAt(idx);
        boolean found = false;
        for (int k = 0; k < clen; ++k) {
          if (chars[k] == str_idx) {
            found = true;
            break;
          }
        }
        if (!found) return idx;
      }
    }

    return -1;
  }

  public static int gFindLastNotOf(String str, String what) {
    return gFindLastNotOf(str, str.length(), what);
  }

  public static int gFindLastNotOf(String str, int idx, char what) {

    // Same clamping as the set form; for an empty str idx becomes -1 and the loop does not run.
    int slen = str.length();

    if (idx >= slen) {
      idx = slen - 1;
    } else if (idx < 0) {
      return -1;
    }

    for (; idx >= 0; --idx) {
      if (str.charAt(idx) != what) return idx;
    }

    return -1;
  }

  public static int gFindLastNotOf(String str, char what) {
    return gFindLastNotOf(str, str.length(), what);
  }

  // ---------------------------------------------------------------------------

  public static char gSkipIf(CharacterIterator iter, CharPredicate fn) {
    // Starts with the current character, so it is tested too, and stops on the first char for
    // which fn is false without consuming it. At the end the iterator is left past the text and
    // DONE is returned.
    for (char ch = iter.current(); ch != CharacterIterator.DONE; ch = iter.next()) {
      if (!fn.test(ch)) {
        return ch;
      }
    }
    return CharacterIterator.DONE;
  }

  public static char gSkipIfNot(CharacterIterator iter, CharPredicate fn) {
    // Opposite of gSkipIf: stops, without consuming, on the first char that fn accepts.
    for (char ch = iter.current(); ch != CharacterIterator.DONE; ch = iter.next()) {
      if (fn.test(ch)) {
        return ch;
      }
    }
    return CharacterIterator.DONE;
  }

  public static char gSkipSpace(CharacterIterator iter) {
    return gSkipSpace(iter, iter.current());
  }

  /**
   * ch is taken to be the character the iterator is on; the iterator only advances after ch has
   * tested as ASCII space, and the first non-space char is returned while the iterator stays on
   * it.
   */
  public static char gSkipSpace(CharacterIterator iter, char ch) {
    for (; CType.isAsciiSpace(ch); ch = iter.next());
    return ch;
  }

  public static char gSkipTo(CharacterIterator iter, char ch) {
    char c;
    // Stops on the first occurrence of ch without consuming it, or returns DONE when ch does not
    // occur.
    for (c = iter.current(); c != ch && c != CharacterIterator.DONE; c = iter.next());
    return c;
  }

  public static char gSkipToFirstOf(CharacterIterator iter, String str) {
    char ch;
    // str is a set of stop characters; DONE is tested first so it is never looked up in str.
    for (ch = iter.current(); ch != CharacterIterator.DONE && str.indexOf(ch) == -1; ch = iter.next());
    return ch;
  }

  public static char gSkipToFirstNotOf(CharacterIterator iter, String str) {
    char ch;
    // Skips chars that are in the set str and returns the first one that is not, leaving the
    // iterator on it.
    for (ch = iter.current(); ch != CharacterIterator.DONE && str.indexOf(ch) != -1; ch = iter.next());
    return ch;
  }

  // ---------------------------------------------------------------------------

  /**
   * Returns a formatted string using the specified format string and arguments.
   * In contrast to {@link String#format(String, Object...)} this method will
   * not throw an exception if some illegal format specifier (e.g. "%__foo__")
   * was specified. Then the original string {@code format} plus some additional
   * information is returned.
   *
   * @param  format
   *         A format string as described in Format string syntax
   *
   * @param  args
   *         Arguments referenced by the format specifiers in the format
   *         string.  If there are more arguments than format specifiers, the
   *         extra arguments are ignored.
   *
   * @return  A formatted string
   */
  public static String gFormatString(String format, Object... args) {
    try {
      // Locale.ROOT keeps the output independent of the default locale, so for example %.2f always
      // uses '.' as decimal separator.
      return String.format(Locale.ROOT, format, args);
    } catch (IllegalFormatException ex) {
      // Only IllegalFormatException is caught; the message of the exception is appended so the bad
      // specifier stays visible in logs.
      return format + " (format failed: " + ex.getMessage() + ")";
    }
  }

  // ---------------------------------------------------------------------------

  public static String gConvertToCString(String str) {
    // The string is encoded with the platform default charset, so non-ASCII text yields octal
    // escapes whose bytes depend on that charset.
    return gConvertToCString(str.getBytes(Charset.defaultCharset()), '"');
  }

  public static String gConvertToCString(String str, char quote) {
    return gConvertToCString(str.getBytes(Charset.defaultCharset()), quote);
  }

  public static void gConvertToCString(String str, StringBuilder sb) {
    gConvertToCString(str.getBytes(Charset.defaultCharset()), '"', sb);
  }

  public static void gConvertToCString(String str, char quote, StringBuilder sb) {
    gConvertToCString(str.getBytes(Charset.defaultCharset()), quote, sb);
  }

  public static String gConvertToCString(byte[] data) {
    return gConvertToCString(data, '"');
  }

  public static String gConvertToCString(byte[] data, char quote) {
    int len = data.length;
    // Capacity hint: the data length plus one eighth for escapes plus room for the quotes; the
    // StringBuilder still grows if more escapes are needed.
    StringBuilder sb = new StringBuilder(len + ((len + 7) / 8) + 3);
    gConvertToCString(data, quote, sb);
    return sb.toString();
  }

  public static void gConvertToCString(byte[] data, StringBuilder sb) {
    gConvertToCString(data, '"', sb);
  }

  public static void gConvertToCString(byte[] data, char quote, StringBuilder sb) {

    // Only double and single quote are accepted, since those are the only quote chars that the
    // switch below escapes.
    if (quote != '"' && quote != '\'') {
      throw new IllegalArgumentException("quote: must be '\"' or '\\''");
    }

    sb.append(quote);

    for (int i = 0; i < data.length; ++i) {
      // Masking with 0xFF turns signed bytes into 0..255, so byte -1 is handled as 0xFF.
      char ch = (char) (data[i] & 0x00FF);

      switch (ch) {
        case '\"':
        case '\'': {
          // Only the chosen quote is escaped; the other quote char is written bare, so with quote
          // '\'' a '"' stays unescaped.
          if (ch == quote) sb.append('\\');
          sb.append(ch);
          break;
        }
        case '\b': sb.append("\\b"); break;
        case '\f': sb.append("\\f"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        case '\\': sb.append("\\\\"); break;
        default: {
          // Printable ASCII 0x20..0x7E is copied; everything else becomes a backslash and exactly
          // three octal digits. Byte 0x1B (27) gives digits (27>>6)&7 = 0, (27>>3)&7 = 3 and 27&7
          // = 3, i.e. \033. The fixed width keeps a following digit from being read as part of the
          // escape by gParseCString, which takes up to three octal digits.
          if (ch >= 0x20 && ch < 0x7F) {
            sb.append(ch);
          } else {
            sb.append('\\');
            sb.append((char) (((ch >> 6) & 0x7) + '0'));
            sb.append((char) (((ch >> 3) & 0x7) + '0'));
            sb.append((char) (((ch) & 0x7) + '0'));
          }
        }
      }
    }

    sb.append(quote);
  }

  public static String gConvertToCStringOrNULL(String str) {
    // Null and the empty string both become the bare word NULL, which gParseCString accepts when
    // nulls_ok is set, so an empty string comes back as null.
    return gIsNullOrEmpty(str) ? "NULL" : gConvertToCString(str);
  }

  public static String gConvertToCStringOrNULL(String str, int pos, int len) {

    int len1 = str.length();

    // pos may equal the length, which yields an empty part and thus NULL.
    if (pos < 0 || pos > len1) {
      throw new IndexOutOfBoundsException("pos");
    }

    // len is clipped to the characters left after pos.
    len1 = Math.min(len, len1 - pos);

    return len1 == 0 ? "NULL" : gConvertToCString(str.substring(pos, pos + len1));
  }

  public static String gParseCString(String str, ParsePosition pos) throws ParseException {
    return gParseCString(str, pos, false);
  }

  public static String gParseCString(String str, ParsePosition pos, boolean nulls_ok) throws ParseException {

    // String form of the C literal parser: leading ASCII space is skipped, the literal must start
    // with '"', and escapes are decoded char by char without any charset. On success pos is set
    // past the closing quote; every failure throws before pos is touched.
    int idx = pos.getIndex();
    int len = str.length();

    if (idx < 0 || idx > len) throw new IndexOutOfBoundsException("idx");

    for (; idx < len && CType.isAsciiSpace(str.charAt(idx)); ++idx);

    if (idx == len) throw new ParseException("unexpected end of string", idx);

    if (str.charAt(idx) != '"') {
      // With nulls_ok the bare word NULL yields null, but only when the next char ends the word,
      // so "NULLX" is still reported as a missing string literal.
      if (nulls_ok && str.regionMatches(idx, "NULL", 0, 4) && (idx + 4 == len || !(CType.isAsciiAlNum(str.charAt(idx + 4)) || str.charAt(idx + 4) == '_'))) {
        pos.setIndex(idx + 4);
        return null;
      }
      throw new ParseException("string literal expected", idx);
    }

    ++idx; // point past the initial '"'

    final String STOPCHARS = "\\\"";

    // Fast path: if the first backslash or quote after the opening quote is a quote, the literal
    // holds no escapes and is returned as a substring. Since idx is at least 1 here, pos1 > 0
    // simply means a stop char was found.
    int pos1 = gFindFirstOf(str, idx, STOPCHARS);
    if (pos1 > 0 && str.charAt(pos1) == '\"') {
      pos.setIndex(pos1 + 1);
      return str.substring(idx, pos1);
    }

    // Slow path restarts right after the opening quote; the buffer doubles when full, and checking
    // once per iteration is enough because each iteration stores at most one char.
    char[] buf = new char[16];
    int j = 0;

    for (;;) {

      if (idx == len) throw new ParseException("unexpected end of string literal", idx);

      char ch = str.charAt(idx++);
      if (ch == '\"') break;

      if (j == buf.length) {
        buf = Arrays.copyOf(buf, j * 2);
      }

      if (ch != '\\') {
        buf[j++] = ch;
        continue;
      }

      if (idx == len) throw new ParseException("unexpected end of string literal", idx);
      ch = str.charAt(idx++);

      switch (ch) {

        case '0': case '1': case '2': case '3':
        case '4': case '5': case '6': case '7': {

          // Up to three octal digits in total; the value is masked to 8 bits, so "\101" gives 'A'
          // (65) and "\777" (511) gives 255.
          int tmp = ch - '0';

          for (int n = 0; n < 2 && idx != len && (ch = str.charAt(idx)) >= '0' && ch <= '7'; ++n) {
            tmp = (tmp << 3) + ch - '0';
            ++idx;
          }

          buf[j++] = (char) (tmp & 0xFF);
          break;
        }

        case '\'': buf[j++] = '\''; break;
        case '"': buf[j++] = '"'; break;
        case '\\': buf[j++] = '\\'; break;
        case 'a': buf[j++] = 0x07; break;
        case 'b': buf[j++] = 0x08; break;
        case 'f': buf[j++] = 0x0C; break;
        case 'n': buf[j++] = 0x0A; break;
        case 'r': buf[j++] = 0x0D; break;
        case 't': buf[j++] = 0x09; break;
        case 'v': buf[j++] = 0x0B; break;

        case 'x': {

          int tmp = 0, n = 0;

          // \x takes any number of hex digits and keeps the low 16 bits, so "\x41" gives 'A' and
          // "\x263A" gives U+263A; with no digit at all the escape yields a plain 'x'.
          for (; idx != len && CType.isAsciiXDigit(ch = str.charAt(idx)); ++n) {
            ++idx;
            char digit;
            if (ch >= '0' && ch <= '9') {
              digit = (char) (ch - '0');
            } else if (ch >= 'A' && ch <= 'F') {
              digit = (char) (ch - 'A' + 10);
            } else {
              digit = (char) (ch - 'a' + 10);
            }
            tmp = (tmp << 4) + digit;
          }

          if (n != 0) {
            buf[j++] = (char) (tmp & 0xFFFF);
          } else {
            buf[j++] = 'x';
          }

          break;
        }

        default: {
          // Any other escaped char stands for itself, so "\q" gives 'q'.
          buf[j++] = ch;
        }

      } // switch
    }

    pos.setIndex(idx);

    return new String(buf, 0, j);
  } // gParseCString

  public static String gParseCString(CharacterIterator iter) throws ParseException {
    return gParseCString(iter, Charset.defaultCharset(), '"');
  }

  public static String gParseCString(CharacterIterator iter, Charset charset) throws ParseException {
    return gParseCString(iter, charset, '"');
  }

  public static String gParseCString(CharacterIterator iter, char quotec) throws ParseException {
    return gParseCString(iter, Charset.defaultCharset(), quotec);
  }

  /**
   * Iterator form: the quote char can be '"' or '\'', and byte escapes are decoded through charset
   * instead of being taken as char values. The iterator must be on the literal or on ASCII space
   * before it and ends on the char after the closing quote.
   */
  public static String gParseCString(CharacterIterator iter, Charset charset, char quotec) throws ParseException {

    if (quotec != '"' && quotec != '\'') {
      throw new IllegalArgumentException("quote: must be '\"' or '\\''");
    }

    char ch;
    for (ch = iter.current(); CType.isAsciiSpace(ch); ch = iter.next());

    // DONE and any other char get separate messages so an empty input reads as a premature end
    // rather than a wrong token.
    if (ch != quotec) {
      if (ch == CharacterIterator.DONE) {
        throw Util.gNewParseException(iter, "unexpected end of string");
      }
      throw Util.gNewParseException(iter, "string literal expected");
    }

    // The buffer starts at 15 and grows by (j << 1) | 1, giving 31, 63 and so on; the check runs
    // before every single store.
    char[] buf = new char[15];
    int j = 0;

    for (;;) {

      ch = iter.next();

      if (ch == quotec) break;

      if (ch == CharacterIterator.DONE) {
        throw Util.gNewParseException(iter, "unexpected end of string literal");
      }

      if (j == buf.length) { // sic!
        buf = Arrays.copyOf(buf, (j << 1) | 1);
      }

      if (ch != '\\') {
        buf[j++] = ch;
        continue;
      }

      ch = iter.next();

      switch (ch) {

        case '0': case '1': case '2': case '3':
        case '4': case '5': case '6': case '7':
        // Consecutive octal and hex escapes are gathered into one byte run and decoded together,
        // so multi-byte sequences come out as one character. With UTF-8, "\303\251" yields bytes
        // 0xC3 0xA9 and thus U+00E9.
        case 'x': {

          // consecutive byte escapes are collected and decoded together
          byte[] octets = new byte[8];
          int count = 0;

          for (;;) {

            // The byte buffer doubles before each new byte once it is full, so runs of any length
            // are collected.
            if (count == octets.length) {
              octets = Arrays.copyOf(octets, count << 1);
            }

            if (ch != 'x') {

              // Octal escape of one to three digits; in both exits of the digit loop ch ends as
              // the first char after the escape.
              int tmp = ch - '0';
              int n = 0;

              for (; n < 2; ++n) {
                ch = iter.next();
                if (ch < '0' || ch > '7') break;
                tmp = (tmp << 3) + ch - '0';
              }

              if (n == 2) {
                ch = iter.next(); // step past the third octal digit
              }

              octets[count++] = (byte) (tmp & 0xFF);

            } else {

              // Hex escape in iterator form: any number of digits, but only the low 8 bits are
              // kept since the value is one byte of the run.
              int tmp = 0, n = 0;

              for (;; ++n) {
                ch = iter.next();
                char digit;
                if (ch >= '0' && ch <= '9') {
                  digit = (char) (ch - '0');
                } else if (ch >= 'A' && ch <= 'F') {
                  digit = (char) (ch - 'A' + 10);
                } else if (ch >= 'a' && ch <= 'f') {
                  digit = (char) (ch - 'a' + 10);
                } else {
                  break;
                }
                tmp = (tmp << 4) + digit;
              }

              if (n != 0) {
                octets[count++] = (byte) (tmp & 0xFF);
              } else {
                octets[count++] = (byte) 'x';
                break;
              }
            }

            // idx is the position of ch, the char following the escape just read.
            int idx = iter.getIndex();

            // At the end of input the run stops; the outer loop then reads DONE and reports an
            // unterminated literal.
            if (ch == CharacterIterator.DONE) {
              break;
            }

            // If no backslash follows, the iterator is set one before ch so that the outer loop's
            // iter.next() reads ch again.
            if (ch != '\\') {
              iter.setIndex(idx - 1); // drop char read
              break;
            }

            ch = iter.next();

            // A backslash that does not start another byte escape ends the run; stepping back to
            // just before the backslash lets the outer loop handle it as a normal escape.
            if (ch != 'x' && (ch < '0' || ch > '7')) {
              iter.setIndex(idx - 1); // drop char read
              break;
            }

          } // for (;;)

          // new String with a charset replaces malformed or unmappable byte sequences with the
          // charset's replacement string instead of throwing.
          String str = new String(octets, 0, count, charset);
          int len = str.length();

          for (int i = 0; i < len; ++i) {
            if (j == buf.length) { // sic!
              buf = Arrays.copyOf(buf, (j << 1) | 1);
            }
            buf[j++] = str.charAt(i);
          }

          break;
        }

        case '\'': buf[j++] = '\''; break;
        case '"': buf[j++] = '"'; break;
        case '\\': buf[j++] = '\\'; break;
        case 'a': buf[j++] = 0x07; break;
        case 'b': buf[j++] = 0x08; break;
        case 'f': buf[j++] = 0x0C; break;
        case 'n': buf[j++] = 0x0A; break;
        case 'r': buf[j++] = 0x0D; break;
        case 't': buf[j++] = 0x09; break;
        case 'v': buf[j++] = 0x0B; break;

        default: {
          // A backslash as the very last char of the input is a premature end, not an escape of
          // DONE.
          if (ch == CharacterIterator.DONE) {
            throw Util.gNewParseException(iter, "unexpected end of string literal");
          }
          buf[j++] = ch;
        }

      } // switch
    }

    // The closing quote is consumed so the iterator rests on the char after the literal.
    iter.next(); // consume closing quote

    return new String(buf, 0, j);
  } // gParseCString

  // ---------------------------------------------------------------------------

  public static String gConvertToJsonString(CharSequence chars) {
    return gConvertToJsonString(chars, '"');
  }

  public static String gConvertToJsonString(CharSequence chars, char quote) {
    // The input length is only a starting capacity; escapes make the result longer.
    StringBuilder sb = new StringBuilder(chars.length());
    gConvertToJsonString(chars, quote, sb);
    return sb.toString();
  }

  public static void gConvertToJsonString(CharSequence chars, StringBuilder sb) {
    gConvertToJsonString(chars, '"', sb);
  }

  public static void gConvertToJsonString(CharSequence chars, char quote, StringBuilder sb) {

    if (quote != '"' && quote != '\'') {
      throw new IllegalArgumentException("quote: must be '\"' or '\\''");
    }

    sb.append(quote);

    char[] hex = null;

    for (int i = 0, len = chars.length(); i < len; ++i) {

      char ch = chars.charAt(i);

      switch (ch) {
        case '\"':
        case '\'': {
          if (ch == quote) {
            sb.append('\\').append(ch);
          } else {
            sb.append(ch);
          }
          break;
        }
        case '\b': sb.append('\\').append('b'); break;
        case '\f': sb.append('\\').append('f'); break;
        case '\n': sb.append('\\').append('n'); break;
        case '\r': sb.append('\\').append('r'); break;
        case '\t': sb.append('\\').append('t'); break;
        case '\\': sb.append('\\').append('\\'); break;
        default: {
          if (ch >= 0x20 && (ch < 0x7F || UCD.isGraphical(ch))) {
            sb.append(ch);
          } else {
            if (hex == null) hex = new char[4];
            for (int h = 4, u = ch, nibble; --h >= 0; u >>= 4) {
              nibble = u & 0xF;
              hex[h] = (char) (nibble < 10 ? '0' + nibble : 'A' + (nibble - 10));
            }
            sb.append('\\').append('u').append(hex);
          }
        }
      }
    }

    sb.append(quote);
  }

  public static String gParseJsonString(CharacterIterator iter) throws ParseException {
    return gParseJsonString(iter, '"');
  }

  /**
   * Reads a JSON-style literal: leading ASCII space is skipped, the chosen quote opens and closes
   * it, and only the escapes listed below are accepted; any other escape throws. The iterator ends
   * on the char after the closing quote.
   */
  public static String gParseJsonString(CharacterIterator iter, char quote) throws ParseException {

    if (quote != '"' && quote != '\'') {
      throw new IllegalArgumentException("quote: must be '\"' or '\\''");
    }

    char ch;
    for (ch = iter.current(); CType.isAsciiSpace(ch); ch = iter.next());

    if (ch != quote) {
      if (ch == CharacterIterator.DONE) {
        throw Util.gNewParseException(iter, "unexpected end of string literal");
      }
      throw Util.gNewParseException(iter, "string literal expected");
    }

    char[] buf = new char[15];
    int j = 0;

    for (;;) {

      ch = iter.next();

      if (ch == quote) break;
      if (ch == CharacterIterator.DONE) {
        throw Util.gNewParseException(iter, "unexpected end of string literal");
      }

      if (ch == '\\') {

        ch = iter.next();

        switch (ch) {
          // These escapes stand for themselves, and ch already holds the char to store.
          case '\"':
          case '\'':
          case '/':
          case '\\': break;
          case 'b': ch = '\b'; break;
          case 'f': ch = '\f'; break;
          case 'n': ch = '\n'; break;
          case 'r': ch = '\r'; break;
          case 't': ch = '\t'; break;

          case 'u': {
            int u = 0;
            for (int k = 0, val; k < 4; ++k) {
              if (!CType.isAsciiXDigit(ch = iter.next())) {
                throw Util.gNewParseException(iter, "invalid Unicode escape in string literal");
              }
              // Maps a hex digit to its value: digits keep their low four bits ('7' is 0x37,
              // giving 7), while letters are first raised by 9, so 'A' (0x41) becomes 0x4A and 'f'
              // (0x66) becomes 0x6F, whose low nibbles are 10 and 15.
              val = ch <= '9' ? ch : ch + 9;
              val &= 0xF;
              u = (u << 4) | val;
            }
            // Each escape yields one UTF-16 unit; a surrogate pair needs two escapes in a row and
            // each half is stored as is.
            ch = (char) u; // sic!
            break;
          }

          default: {
            if (ch == CharacterIterator.DONE) {
              throw Util.gNewParseException(iter, "unexpected end of string literal");
            }
            throw Util.gNewParseException(iter, "invalid escape sequence in string literal");
          }
        }
      }

      if (j == buf.length) { // sic!
        buf = Arrays.copyOf(buf, (j << 1) | 1);
      }

      buf[j++] = ch;
    }

    iter.next(); // consume closing quote

    return new String(buf, 0, j);
  } // gParseJsonString

  // ---------------------------------------------------------------------------

  public static String gParseSQLString(CharacterIterator iter) throws ParseException {
    return gParseSQLString(iter, '\'');
  }

  /**
   * SQL literal: the only escape is a doubled quote, so 'it''s' yields it's. Leading space is
   * skipped with UCD.isWhiteSpace rather than ASCII space. Reading one char past a quote decides
   * between an escaped quote and the end, so the iterator finishes on the char after the closing
   * quote.
   */
  public static String gParseSQLString(CharacterIterator iter, char quote) throws ParseException {

    StringBuilder sb = new StringBuilder();
    char ch;

    for (ch = iter.current(); UCD.isWhiteSpace(ch); ch = iter.next());

    if (ch != quote) {
      throw Util.gNewParseException(iter, "'%c' expected", quote);
    }

    for (;;) {
      ch = iter.next();
      if (ch == CharacterIterator.DONE) throw Util.gNewParseException(iter, "unexpected end of string");
      if (ch != quote) {
        sb.append(ch);
      } else if (iter.next() != quote) {
        break;
      } else {
        sb.append(ch);
      }
    }

    return sb.toString();
  }

  // ---------------------------------------------------------------------------

  static public String gFormatCSVField(CharSequence chars, char separator, boolean trimWS) {

    // A field is quoted only if it contains separator, starts with a quote, or has any ASCII
    // space when trimWS is set, so parsing with trimWS cannot strip those spaces. Inner quotes are
    // doubled. Example: a,b becomes "a,b" in quotes.
    int i, len;

    // An empty field is written as nothing, not as a pair of quotes.
    if ((len = chars.length()) == 0) return "";

    for (i = 0; i < len; ++i) {
      char ch = chars.charAt(i);
      if (ch == separator) break;
      // A quote only forces quoting when it is the first char; inner quotes in an unquoted field
      // are left as they are.
      if (i == 0 && ch == '"') break;
      if (trimWS && CType.isAsciiSpace(ch)) break;
    }

    if (i == len) return chars.toString();

    StringBuilder sb = new StringBuilder(len + 4);
    sb.append('"');

    for (i = 0; i < len; i++) {
      char ch = chars.charAt(i);
      if (ch == '"') {
        // Inside a quoted field each quote is doubled.
        sb.append(ch);
      }
      sb.append(ch);
    }

    sb.append('"');
    return sb.toString();
  }

  /**
   * Reads one CSV field and leaves the iterator on the separator or at DONE; the caller must step
   * past the separator before reading the next field. A quoted field may hold separators and
   * doubled quotes; an unquoted field runs verbatim to the separator.
   */
  public static String gParseCSVField(CharacterIterator iter, char separator, boolean trimWS) throws ParseException {

    char ch = iter.current();

    if (trimWS) {
      for (; CType.isAsciiSpace(ch); ch = iter.next());
    }

    // A separator or the end right away means an empty field.
    if (ch == separator || ch == CharacterIterator.DONE) return "";

    StringBuilder sb = new StringBuilder();

    if (ch != '"') {
      // Unquoted field: every char up to the separator is taken, including any quotes inside.
      sb.append(ch);
      while ((ch = iter.next()) != separator && ch != CharacterIterator.DONE) sb.append(ch);
      if (trimWS) {
        // Trailing ASCII space is cut; the loop stops because the first char of the field is not
        // space after the skip above.
        for (int i = sb.length(); CType.isAsciiSpace(sb.charAt(i - 1)); --i) sb.setLength(i - 1);
      }
      return sb.toString();
    }

    for (;;) {
      ch = iter.next();
      if (ch == CharacterIterator.DONE) {
        throw Util.gNewParseException(iter, "");
      }
      if (ch == '"') {
        // Two quotes in a row stand for one quote; a single quote closes the field and ch holds
        // the char after it.
        if ((ch = iter.next()) != '"') break;
      }
      sb.append(ch);
    }

    if (trimWS) {
      for (; CType.isAsciiSpace(ch); ch = iter.next());
    }

    // After the closing quote only optional space and then a separator or the end may follow, so
    // "\"ab\"x," is rejected.
    if (ch != separator && ch != CharacterIterator.DONE) {
      throw Util.gNewParseException(iter, "");
    }

    return sb.toString();
  }

  // ---------------------------------------------------------------------------

  public static String gParseIdentifier(CharacterIterator iter) throws ParseException {

    // ASCII identifier: a letter or underscore followed by letters, digits or underscores; the
    // iterator ends on the first char after it.
    char ch;
    for (ch = iter.current(); CType.isAsciiSpace(ch); ch = iter.next());

    if (!CType.isAsciiAlpha(ch) && ch != '_') {
      throw Util.gNewParseException(iter, "identifier expected");
    }

    int j = 0;
    char buf[] = new char[16];

    buf[j++] = ch;
    for (ch = iter.next(); CType.isAsciiAlNum(ch) || ch == '_'; ch = iter.next()) {
      if (j == buf.length) buf = Arrays.copyOf(buf, j * 2);
      buf[j++] = ch;
    }

    return new String(buf, 0, j);
  }

  // ---------------------------------------------------------------------------

  public static String gParseSymbol(String str, ParsePosition pos) throws ParseException {
    return gParseSymbol(str, pos, false);
  }

  public static String gParseSymbol(String str, ParsePosition pos, boolean nulls_ok) throws ParseException {

    int idx = pos.getIndex();
    final int start_idx = idx;
    final int len = str.length();

    if (idx < 0 || idx > len) throw new IndexOutOfBoundsException("idx");

    try {

      for (; idx < len && CType.isAsciiSpace(str.charAt(idx)); ++idx);

      if (idx == len) throw new ParseException("unexpected end of string", idx);

      // Same NULL rule as gParseCString: the word must not run on into identifier chars.
      if (nulls_ok && str.regionMatches(idx, "NULL", 0, 4) && (idx + 4 == len || !(CType.isAsciiAlNum(str.charAt(idx + 4)) || str.charAt(idx + 4) == '_'))) {
        pos.setIndex(idx + 4);
        return null;
      }

      char ch;

      if (str.regionMatches(idx, "Symbol", 0, 6)) {
        for (idx += 6; idx < len && CType.isAsciiSpace(str.charAt(idx)); ++idx);
        if (idx == len) throw new ParseException("unexpected end of string", idx);
        if (str.charAt(idx) != '(') throw new ParseException("'(' expected", idx);
        pos.setIndex(idx + 1); // consume '(' and position at string literal
        // gParseCString skips any space after '(' and leaves pos after the closing quote.
        String strlit = gParseCString(str, pos); // already positioned at string literal
        for (idx = pos.getIndex(); idx < len && CType.isAsciiSpace(str.charAt(idx)); ++idx);
        if (idx == len) throw new ParseException("unexpeced end of string", idx);
        if (str.charAt(idx) != ')') throw new ParseException("')' expected", idx);
        pos.setIndex(idx + 1); // consume closing parenthesis
        return strlit;
      }

      // '@' must be directly followed by a letter or underscore; the condition also moves idx onto
      // that char.
      if (str.charAt(idx) != '@' || ++idx == len || (!CType.isAsciiAlpha(ch = str.charAt(idx)) && ch != '_')) {
        throw new ParseException("symbol expected", idx);
      }

      // i marks the first name char after the '@', so the substring excludes the '@'.
      int i = idx++;

      for (; idx < len && (CType.isAsciiAlNum(ch = str.charAt(idx)) || ch == '_'); ++idx);

      pos.setIndex(idx);

      return str.substring(i, idx);

    } catch (ParseException ex) {
      pos.setIndex(start_idx); // restore original position
      pos.setErrorIndex(ex.getErrorOffset());
      throw ex;
    }
  }

  public static String gParseSymbol(CharacterIterator iter) throws ParseException {
    return gParseSymbol(iter, Charset.defaultCharset());
  }

  /**
   * Iterator form of gParseSymbol: byte escapes in Symbol("...") are decoded with charset, and on
   * failure the iterator is not restored.
   */
  public static String gParseSymbol(CharacterIterator iter, Charset charset) throws ParseException {

    char ch;

    for (ch = iter.current(); CType.isAsciiSpace(ch); ch = iter.next());

    if (ch == CharacterIterator.DONE) {
      throw Util.gNewParseException(iter, "unexpected end of string");
    }

    if (ch == 'S') {
      int idx = iter.getIndex();
      // If the letters after 'S' do not spell the rest of Symbol, the iterator is rewound to the
      // 'S', which then fails the '@' test and yields "symbol expected".
      if ((iter.next() != 'y') || (iter.next() != 'm') || (iter.next() != 'b') || (iter.next() != 'o') || (iter.next() != 'l')) {
        ch = iter.setIndex(idx);
      } else {
        for (ch = iter.next(); CType.isAsciiSpace(ch); ch = iter.next());
        if (ch != '(') {
          throw Util.gNewParseException(iter, "'(' expected");
        }
        iter.next(); // consume '('
        String strlit = gParseCString(iter, charset);
        for (ch = iter.current(); CType.isAsciiSpace(ch); ch = iter.next());
        if (ch != ')') {
          throw Util.gNewParseException(iter, "')' expected");
        }
        iter.next(); // consume ')'
        return strlit;
      }
    }

    if (ch != '@' || (!CType.isAsciiAlpha(ch = iter.next()) && ch != '_')) {
      throw Util.gNewParseException(iter, "symbol expected");
    }

    int j = 0;
    char buf[] = new char[16];

    buf[j++] = ch;
    for (ch = iter.next(); CType.isAsciiAlNum(ch) || ch == '_'; ch = iter.next()) {
      if (j == buf.length) buf = Arrays.copyOf(buf, j * 2);
      buf[j++] = ch;
    }

    return new String(buf, 0, j);
  }

  // ---------------------------------------------------------------------------

  public static boolean gParseBoolean(String str) throws ParseException {
    // Only ASCII space may follow the literal; anything else is an error.
    StringCharacterIterator iter = new StringCharacterIterator(str);
    boolean value = gParseBoolean(iter);
    char ch;
    for (ch = iter.current(); CType.isAsciiSpace(ch); ch = iter.next()); // skip space
    if (ch != CharacterIterator.DONE) {
      throw Util.gNewParseException(iter, "boolean literal followed by non-space character");
    }
    return value;
  }

  public static boolean gParseBoolean(CharacterIterator iter) throws ParseException {

    //    boolean        ::=  'true' | 'false'

    char ch;
    for (ch = iter.current(); CType.isAsciiSpace(ch); ch = iter.next()); // skip space

    // Matching is case-insensitive, so "TRUE" and "False" are accepted.
    char ch1 = CType.asciiToLower(ch);

    boolean value;

    // The chained tests stop at the first mismatch, so the iterator is left on the char where the
    // mismatch was read and the error points there.
    if (ch1 == 't' && CType.asciiToLower(iter.next()) == 'r' && CType.asciiToLower(iter.next()) == 'u' &&
        CType.asciiToLower(iter.next()) == 'e') {
      value = true;
    } else if (ch1 == 'f' && CType.asciiToLower(iter.next()) == 'a' && CType.asciiToLower(iter.next()) == 'l' &&
               CType.asciiToLower(iter.next()) == 's' && CType.asciiToLower(iter.next()) == 'e') {
      value = false;
    } else {
      throw Util.gNewParseException(iter, "'true' or 'false' expected");
    }

    // The char after the literal must not continue an identifier, so "trueish" is rejected; this
    // call also moves the iterator past the literal.
    if (Character.isUnicodeIdentifierPart(iter.next())) {
      throw Util.gNewParseException(iter, "'true' or 'false' expected");
    }

    return value;
  }

  // ---------------------------------------------------------------------------

  public static int gParseInt(String str) throws ParseException {
    return gParseInt(str, 0);
  }

  public static int gParseInt(String str, int base) throws ParseException {

    // An OutOfRangeException is held back until trailing text is checked, so "99999999999x"
    // reports the trailing 'x' rather than the range; this works because gParseInt sets the index
    // before it throws the range error.
    int value = 0;
    OutOfRangeException oor_ex = null;
    ParsePosition pos = new ParsePosition(0);

    try {
      value = gParseInt(str, pos, base);
    } catch (OutOfRangeException ex) {
      oor_ex = ex;
    }

    for (int i = pos.getIndex(), len = str.length(); i < len; ++i) {
      if (!CType.isAsciiSpace(str.charAt(i))) {
        pos.setErrorIndex(i);
        throw new ParseException("number followed by non-space character", i);
      }
    }

    if (oor_ex != null) throw oor_ex;

    return value;
  }

  public static int gParseInt(String str, ParsePosition pos) throws IndexOutOfBoundsException, OutOfRangeException, ParseException {
    return gParseInt(str, pos, 0);
  }

  public static int gParseInt(String str, ParsePosition pos, int base) throws IndexOutOfBoundsException, IllegalArgumentException, OutOfRangeException, ParseException {

    int idx = pos.getIndex();
    int len = str.length();

    // The start index may equal the length, which then fails below as an unexpected end.
    if (idx < 0 || idx > len) throw new IndexOutOfBoundsException("parse position");

    // Base 0 asks for detection from the prefix; any other base must lie in
    // Character.MIN_RADIX..MAX_RADIX, i.e. 2..36.
    if (base != 0 && (base < Character.MIN_RADIX || base > Character.MAX_RADIX)) {
      throw new IllegalArgumentException("base out of range");
    }

    for (; idx < len && CType.isAsciiSpace(str.charAt(idx)); ++idx);

    if (idx == len) {
      pos.setErrorIndex(idx);
      throw new ParseException("unexpected end of string", idx);
    }

    // i is the position of the sign or first digit, used as the error offset for out-of-range
    // numbers.
    int i = idx; // start of the number, reported on overflow
    boolean neg = str.charAt(idx) == '-';

    if (neg || str.charAt(idx) == '+') {
      if (++idx == len) {
        pos.setErrorIndex(idx);
        throw new ParseException("unexpected end of string", idx);
      }
    }

    // With base detection, getBase moves the index past a leading 0 or 0x that selects octal or
    // hex.
    if (base == 0) {
      pos.setIndex(idx);
      base = getBase(str, pos);
      idx = pos.getIndex();
    } else if (base == 16 && str.charAt(idx) == '0' && idx + 1 < len) {
      char ch = str.charAt(idx + 1);
      if (ch == 'x' || ch == 'X') idx += 2;
    }

    boolean any = false;
    boolean overflow = false;
    int value = 0;

    // Digits are read case-insensitively up to the first char that is not a digit of the base, so
    // in base 10 "12a" stops at 'a'.
    for (int j = idx; j < len; ++j) {
      char ch = str.charAt(j), digit;
      if (ch >= '0' && ch <= '9') digit = (char) (ch - '0');
      else if (ch >= 'A' && ch <= 'Z') digit = (char) (ch - 'A' + 10);
      else if (ch >= 'a' && ch <= 'z') digit = (char) (ch - 'a' + 10);
      else break;
      if (digit >= base) break;
      any = true;
      // The value is built as an unsigned 32-bit number. Decimal uses plain int steps while the
      // value is small and otherwise falls into the generic long branch; octal and hex flag
      // overflow when the bits a shift by 3 or 4 would drop are set.
      if (base == 10 && value >= 0 && value < 429496729) {
        value = (value * 10) + digit;
      } else if (base == 8) {
        overflow |= (value & 0xE0000000) != 0;
        value = (value << 3) + digit;
      } else if (base == 16) {
        overflow |= (value & 0xF0000000) != 0;
        value = (value << 4) + digit;
      } else {
        // Generic step: the unsigned value is widened to long, multiplied and added to; any bit
        // above the low 32 marks overflow.
        long tmp = (value & 0x00000000FFFFFFFFL) * base + digit;
        overflow |= (tmp & 0xFFFFFFFF00000000L) != 0;
        value = (int) tmp;
      }
      idx = j + 1;
    }

    if (!any) {

      String errmsg;

      if (base == 8) {
        errmsg = "octal number expected";
      } else if (base == 10) {
        errmsg = "decimal number expected";
      } else if (base == 16) {
        errmsg = "hexadecimal number expected";
      } else {
        char last_digit;
        if (base <= 10) {
          last_digit = (char) ('0' + base - 1);
        } else {
          last_digit = (char) ('A' + (base - 10) - 1);
        }
        // For other bases the message names the highest digit: base 5 gives [0..4], base 12 gives
        // [0..B].
        errmsg = String.format("digit ([0..%c]) expected", last_digit);
      }

      pos.setErrorIndex(idx);
      throw new ParseException(errmsg, idx);
    }

    // The index is set past the digits before the range check, so callers see the end of the
    // number even when OutOfRangeException follows.
    pos.setIndex(idx);

    // Negation maps the unsigned value back into range: "-2147483648" builds 0x80000000, which
    // negates to itself and is accepted, while a larger magnitude negates to a positive value and
    // is flagged. Without a sign only base 10 is checked for the sign bit, so "0xFFFFFFFF" yields
    // -1.
    if (neg) {
      value = -value;
      overflow |= value > 0;
    } else if (base == 10) {
      overflow |= value < 0;
    }

    if (overflow) {
      pos.setErrorIndex(i);
      throw new OutOfRangeException("number out of range", i);
    }

    return value;
  }

  public static int gParseInt(CharacterIterator iter) throws ParseException {
    return gParseInt(iter, 0);
  }

  /**
   * Iterator form with the same digit and overflow rules; the iterator ends on the first char
   * after the digits, and OutOfRangeException carries the offset of the sign or first digit.
   */
  public static int gParseInt(CharacterIterator iter, int base) throws ParseException {

    char ch;
    for (ch = iter.current(); CType.isAsciiSpace(ch); ch = iter.next()); // skip space

    int i = iter.getIndex();
    boolean neg = ch == '-';

    if (neg || ch == '+') { // consume the sign
      ch = iter.next();
    }

    if (ch == CharacterIterator.DONE) {
      throw Util.gNewParseException(iter, "unexpected end of string");
    }

    if (base == 0) {
      // For base 8 and 16 getBase leaves the iterator on the first digit to read, so ch is
      // refreshed; for base 10 the iterator is back on the char already held in ch.
      base = getBase(iter, ch);
      if (base != 10) {
        ch = iter.current();
      }
    } else if (base == 16 && ch == '0') {
      // An explicit base 16 skips a 0x or 0X prefix; otherwise the iterator steps back to the '0',
      // which is then read as a digit.
      if ((ch = iter.next()) != 'x' && ch != 'X') {
        ch = iter.previous();
      } else {
        ch = iter.next();
      }
    }

    boolean any = false;
    boolean overflow = false;
    int value = 0;

    for (char digit; ch != CharacterIterator.DONE; ch = iter.next()) {

      if (ch >= '0' && ch <= '9') digit = (char) (ch - '0');
      else if (ch >= 'A' && ch <= 'Z') digit = (char) (ch - 'A' + 10);
      else if (ch >= 'a' && ch <= 'z') digit = (char) (ch - 'a' + 10);
      else break;

      if (digit >= base) break;

      any = true;

      if (base == 10 && value >= 0 && value < 429496729) {
        value = (value * 10) + digit;
      } else if (base == 8) {
        overflow |= (value & 0xE0000000) != 0;
        value = (value << 3) + digit;
      } else if (base == 16) {
        overflow |= (value & 0xF0000000) != 0;
        value = (value << 4) + digit;
      } else {
        long tmp = (value & 0x00000000FFFFFFFFL) * base + digit;
        overflow |= (tmp & 0xFFFFFFFF00000000L) != 0;
        value = (int) tmp;
      }
    }

    if (!any) {

      String errmsg;

      if (base == 8) {
        errmsg = "octal digit expected";
      } else if (base == 10) {
        errmsg = "decimal digit expected";
      } else if (base == 16) {
        errmsg = "hexadecimal digit expected";
      } else {
        char last_digit;
        if (base <= 10) {
          last_digit = (char) ('0' + base - 1);
        } else {
          last_digit = (char) ('A' + (base - 10) - 1);
        }
        errmsg = String.format("digit ([0..%c]) expected", last_digit);
      }

      throw Util.gNewParseException(iter, errmsg);
    }

    if (neg) {
      value = -value;
      overflow |= value > 0;
    } else if (base == 10) {
      overflow |= value < 0;
    }

    if (overflow) {
      throw new OutOfRangeException("number out of range", i);
    }

    return value;
  }

  /**
   * pos is on the first char after any sign. "017" selects base 8 with the index on the '1',
   * "0x1F" selects base 16 with the index on the '1'; "0", "08" and "0x" stay base 10 with the
   * index unchanged, so "08" reads as 8 and "0x" as 0 with the 'x' left over.
   */
  private static int getBase(String str, ParsePosition pos) throws ParseException {

    int idx = pos.getIndex();
    int len = str.length();
    char ch = str.charAt(idx);

    if (!CType.isAsciiDigit(ch)) {
      pos.setErrorIndex(idx);
      throw new ParseException("not a number", idx);
    }

    int base = 10;

    if (ch == '0' && ++idx < len) {
      if ((ch = str.charAt(idx)) >= '0' && ch <= '7') {
        base = 8;
        pos.setIndex(idx);
      } else if ((ch == 'X' || ch == 'x') && ++idx < len && CType.isAsciiXDigit(str.charAt(idx))) {
        base = 16;
        pos.setIndex(idx);
      }
    }

    return base;
  }

  /**
   * Iterator form with the same rules; when the result is 10 the iterator is reset to the char
   * passed in.
   */
  private static int getBase(CharacterIterator iter, char ch) throws ParseException {

    if (!CType.isAsciiDigit(ch)) {
      throw Util.gNewParseException(iter, "not a number");
    }

    if (ch == '0') {
      int idx = iter.getIndex();
      if ((ch = iter.next()) != CharacterIterator.DONE) {
        if (ch >= '0' && ch <= '7') {
          return 8;
        }
        if ((ch == 'x' || ch == 'X') && CType.isAsciiXDigit(iter.next())) {
          return 16;
        }
      }
      iter.setIndex(idx); // resetting iterator
    }

    return 10;
  }

  // ---------------------------------------------------------------------------

  public static double gParseDouble(String str) throws ParseException {
    // Only ASCII space may follow the number.
    CharacterIterator iter = new StringCharacterIterator(str);
    double value = gParseDouble(iter);
    for (char ch = iter.current(); ch != CharacterIterator.DONE; ch = iter.next()) {
      if (!CType.isAsciiSpace(ch)) { // only space after number is allowed
        throw Util.gNewParseException(iter, "number followed by non-space characters");
      }
    }
    return value;
  }

  /**
   * Runs the iterator parser from pos. The index of pos is updated on success and on a range
   * error, while other parse errors only set the error index.
   */
  public static double gParseDouble(String str, ParsePosition pos) throws ParseException {
    int start_idx = pos.getIndex();
    int len = str.length();
    if (start_idx < 0 || start_idx > len) {
      throw new IndexOutOfBoundsException("parse position");
    }
    CharacterIterator iter = new StringCharacterIterator(str, start_idx);
    try {
      double value = gParseDouble(iter);
      pos.setIndex(iter.getIndex());
      return value;
    } catch (OutOfRangeException ex) {
      pos.setIndex(iter.getIndex());
      pos.setErrorIndex(ex.getErrorOffset());
      throw ex;
    } catch (ParseException ex) {
      pos.setErrorIndex(ex.getErrorOffset());
      throw ex;
    }
  }

  public static double gParseDouble(CharacterIterator iter) throws ParseException {

    /*
          NaN             ::=   'NaN' [ '(' <hexesc> ')' ]  // note: optional payload is ignored
          numberspecial   ::=   [+-]? ( 'INF' | 'NaN' )
          float           ::=   [+-]? ( [0-9]+ '.' [0-9]* exponent? | '.' [0-9]+ exponent? | [0-9]+ exponent )
          exponent        ::=   [eE] [-+]? [0-9]+
     */

    char ch; // next char

    for (ch = iter.current(); CType.isAsciiSpace(ch); ch = iter.next()); // skip space

    // start_idx is the position of the sign or first char and serves as the error offset and as
    // the marker for whether any digit was consumed.
    int start_idx = iter.getIndex();

    boolean negative = ch == '-';

    if (negative || ch == '+') {
      ch = iter.next(); // consume the sign
    }

    char ch1 = CType.asciiToLower(ch);

    // NaN is matched case-insensitively and must not run on into identifier chars; a sign before
    // it is ignored.
    if (ch1 == 'n' && tryConsume(iter, "an")) { // this is NaN
      tryConsumeNaNPayload(iter);
      return Double.NaN;
    }

    // "nf" is tried first but fails on "Infinity" because the following 'i' continues an
    // identifier, so "nfinity" is then tried; both spellings respect the sign.
    if (ch1 == 'i' && (tryConsume(iter, "nf") || tryConsume(iter, "nfinity"))) { // this is [+-]Infinity
      return negative ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
    }

    // part records whether digits belong to the integral part, the fraction or the exponent.
    // Digits are read in batches of at most MAX_BATCH so that tmp stays within int.
    int part = 0;
    int fexp = 0; // decimal exponent of the last fraction digit read
    int exp = 0;
    boolean eneg = false;
    boolean oflow = false;
    int end_idx = start_idx;
    double value = 0.0;

    for (; ch != CharacterIterator.DONE; ) {

      int tmp = 0, tmplen = 0;

      for (; tmplen < MAX_BATCH && CType.isAsciiDigit(ch); ch = iter.next(), ++tmplen) {
        tmp = 10 * tmp + (ch - '0');
      }

      // Each integral batch scales the value by 10 to the batch length: "1234567890123" gives
      // 123456789 from the first batch and then 123456789 * 1e4 + 123.
      if (part == IPART) {
        if (value == 0) {
          value = tmp;
        } else {
          value = (value * pow10(tmplen)) + tmp;
        }
      } else if (part == FPART) {
        // Fraction batches lower fexp by their length and add their value at that scale: "12.345"
        // gives 12, then fexp = -3 and 12 + 345 * 1e-3 = 12.345.
        fexp -= tmplen;
        if (tmp != 0) {
          value += (tmp * pow10(fexp));
        }
      } else { // EPART
        // The exponent is extended batch by batch in a long; a value that no longer fits in an int
        // sets oflow.
        if (exp == 0) {
          exp = tmp;
        } else {
          long longExp = exp;
          for (int i = 0; i < tmplen; ++i) longExp *= 10;
          longExp += tmp;
          exp = (int) longExp;
          if (exp != longExp) oflow = true;
        }
      }

      // end_idx tracks the position right after the last digit consumed, so trailing text that is
      // not part of the number can be handed back.
      if (tmplen != 0) {
        end_idx = iter.getIndex();
      }

      // A full batch means more digits of the same part may follow, so the loop goes on reading
      // digits.
      if (tmplen < MAX_BATCH) {
        if (ch == '.' && part == IPART) { // optional
          part = FPART;
          ch = iter.next(); // consume '.'
          // The point is counted as consumed only if digits came before it, so "5." takes the
          // point but a lone "." does not yield a number.
          if (end_idx != start_idx) end_idx = iter.getIndex();
        } else if ((ch == 'e' || ch == 'E') && part != EPART && end_idx != start_idx) {
          part = EPART;
          int idx = iter.getIndex();
          ch = iter.next(); // consume the sign or 1st digit
          eneg = ch == '-';
          if (eneg || ch == '+') ch = iter.next(); // consume 1st digit
          // "1e" or "1e+" parse as 1 with the iterator put back on the 'e'.
          if (!CType.isAsciiDigit(ch)) { // give back the exponent marker and what follows
            iter.setIndex(idx);
            break;
          }
        } else {
          break; // no more number here
        }
      }
    }

    if (start_idx == end_idx) {
      throw Util.gNewParseException(iter, "floating point number expected");
    }

    // The iterator is rewound to just after the last part that belongs to the number.
    iter.setIndex(end_idx);

    // pow10 gives 0 below its range and infinity above it, so "1e-400" yields 0.0 while "1e400"
    // ends as a range error.
    if (exp != 0 && !oflow) {
      value *= pow10(eneg ? -exp : exp);
    }

    // The iterator already stands at end_idx, so callers can report where the number ended.
    if (oflow || Double.isInfinite(value)) {
      throw new OutOfRangeException("floating point literal out of range", start_idx);
    }

    return negative ? -value : value;
  } // gParseDouble

  /**
   * Classifies the text at the iterator without consuming it: -1 for no number, 0 for a floating
   * point form, or 8, 10 or 16 for an integer. The finally block restores the start index on every
   * return.
   */
  public static int gTestForNumber(CharacterIterator iter, boolean specials) {

    //    numberspecial   ::=   [+-]? ( 'INF' | 'NaN' )
    //    float           ::=   [+-]? ( [0-9]+ '.' [0-9]* exponent? | '.' [0-9]+ exponent? | [0-9]+ exponent )
    //    exponent        ::=   [eE] [-+]? [0-9]+

    int idx = iter.getIndex();

    try {

      char ch = iter.current();
      int base = 10;

      if (ch == '-' || ch == '+') {
        ch = iter.next(); // consume sign
      }

      if (!CType.isAsciiDigit(ch)) {
        if (ch == '.') {
          // A leading point needs a digit after it: ".5" gives 0 and "." gives -1.
          return CType.isAsciiDigit(iter.next()) ? 0 : -1; // range errors are possible
        }
        // With specials only the first three letters are tested, so any text starting with inf or
        // nan in any case counts as floating point.
        if (specials) {
          char ch1 = CType.asciiToLower(ch);
          if (ch1 == 'i') {
            return CType.asciiToLower(iter.next()) == 'n' && CType.asciiToLower(iter.next()) == 'f' ? 0 : -1;
          } else if (ch1 == 'n') {
            return CType.asciiToLower(iter.next()) == 'a' && CType.asciiToLower(iter.next()) == 'n' ? 0 : -1;
          }
        }
        return -1;
      }

      if (ch != '0') {
        do {
          ch = iter.next();
        } while (CType.isAsciiDigit(ch));
      } else {
        // A leading 0 reports 8 (as for "0" or "017") unless a point or exponent follows; "0x"
        // followed by a hex digit reports 16, and "0x" alone reports 10.
        base = 8;
        ch = iter.next();
        if (ch == 'x' || ch == 'X') {
          return CType.isAsciiXDigit(iter.next()) ? 16 : 10;
        }
        while (CType.isAsciiDigit(ch)) ch = iter.next();
      }

      if (ch == '.') {
        return 0;
      }

      if (ch != 'e' && ch != 'E') {
        return base;
      }

      ch = iter.next();

      if (ch == '-' || ch == '+') {
        ch = iter.next(); // consume sign
      }

      // An exponent marker without digits keeps the integer base, so "12e" reports 10.
      return !CType.isAsciiDigit(ch) ? base : 0;

    } finally {
      iter.setIndex(idx);
    }
  }

  /**
   * Try to consume the characters following the current one of {@code iter}
   * if they match string {@code text} (ignoring ASCII case).
   * The match must be followed by a non-identifier char.
   *
   * @param  iter
   *         character iterator
   *
   * @param  text
   *         string to match
   *
   * @return true if prefix matched and is not followed by identifier
   *         character, false otherwise
   */
  private static boolean tryConsume(CharacterIterator iter, String text) {

    // text must be given in lower case, since each char read is lowered before the comparison. On
    // success the iterator stands one past the match, as the boundary check consumed that char.
    int idx = iter.getIndex();

    for (int i = 0, len = text.length(); i < len; ++i) {
      char ch = iter.next();
      if (CType.asciiToLower(ch) != text.charAt(i)) {
        iter.setIndex(idx);
        return false;
      }
    }

    if (Character.isUnicodeIdentifierPart(iter.next())) {
      iter.setIndex(idx);
      return false;
    }

    return true;
  }

  /**
   * If a NaN payload follows, consume it,
   * otherwise do not advance the iterator.
   *
   * @param  iter
   *         character iterator
   */
  private static void tryConsumeNaNPayload(CharacterIterator iter) {

    // "NaN(abc)" consumes the payload with its parentheses; "NaN(a b" is rewound to the '(' and
    // only NaN is consumed.
    if (iter.current() != '(') {
      return; // no NaN payload
    }

    char ch;
    final int idx = iter.getIndex();

    do {
      ch = iter.next();
    } while (CType.isAsciiAlNum(ch) || ch == '_');

    if (ch == ')') {
      iter.next(); // consume ')'
    } else {
      iter.setIndex(idx); // no payload after all, NaN already consumed
    }
  }

  // ---------------------------------------------------------------------------

  public static String gFastDoubleToString(double value) {

    // Formats with at most 15 significant digits, using plain notation for decimal exponents -3 to
    // 6 and d.dddEn otherwise. The result has at least one digit after the point.
    long bits = Double.doubleToRawLongBits(value);
    boolean neg = bits < 0L;
    long abits;

    // Both zeros are caught here because the raw bits keep the sign.
    if ((abits = bits & 0x7FFFFFFFFFFFFFFFL) == 0L) {
      return neg ? "-0.0" : "0.0";
    }

    int biasedExp = (int) (abits >>> 52);

    // A biased exponent of 2047 marks NaN or infinity; a nonzero fraction means NaN.
    if (biasedExp == 2047) {
      if ((abits & 0x000FFFFFFFFFFFFFL) != 0L) {
        return "NaN";
      }
      return neg ? "-Infinity" : "Infinity";
    }

    double abs = Math.abs(value);
    // ilog10 only estimates the decimal exponent; the checks below correct it so that mant ends in
    // [1, 10).
    int exp10 = ilog10(abs, biasedExp);
    double mant = abs / pow10(exp10);

    // bring the mantissa into [1, 10)
    if (mant < 1.0) {
      --exp10;
      mant = abs / pow10(exp10);
    } else if (mant >= 10.0) {
      ++exp10;
      mant = abs / pow10(exp10);
    }

    // 15 significant digits, with room in front for zeros, point and sign,
    // and behind for the exponent
    int start = 6;
    int end = start + 15;
    char[] buf = new char[end + 5];

    // mantissa as fixed point number with the binary point at bit 52
    long mbits = Double.doubleToRawLongBits(mant);
    // With mant in [1, 10) the unbiased exponent is 0 to 3; shifting the 53-bit significand left
    // by it puts the integer part, the leading digit, above bit 52. For mant = 2.5, (fract >>> 52)
    // is 2.
    long fract = (mbits & 0x000FFFFFFFFFFFFFL | 0x0010000000000000L) << (int) (mbits >>> 52) - 1023;

    // Each round emits the integer part as a digit, keeps only the fraction and multiplies it by
    // 10.
    for (int i = start; i < end; ++i) {
      buf[i] = (char) ('0' + (int) (fract >>> 52));
      fract = (fract & 0x000FFFFFFFFFFFFFL) * 10L;
    }

    // round the remaining fraction, half to even
    switch (Long.signum(fract - 22517998136852480L)) {
      case 0:
        if (((buf[end - 1] - '0') & 1) == 0) {
          break;
        }
        // fall through: odd last digit is rounded up
      case 1: {
        // A carry runs left through nines, turning them into zeros.
        int i = end - 1;
        for (;;) {
          char ch = buf[i];
          if (ch != '9') {
            buf[i] = (char) (ch + 1);
            break;
          }
          buf[i] = '0';
          // A carry out of the first digit writes '1' in the free slot before start and drops the
          // last digit to keep 15 digits, so 9.99999999999999 followed by a round-up becomes 10
          // with exp10 one higher.
          if (i == start) {
            buf[--start] = '1';
            --end;
            assert buf[end] == '0';
            ++exp10;
            break;
          }
          --i;
        }
        break;
      }
      default:
        break;
    }

    // Plain notation: for exp10 = -2, as in 0.0123, point = start - 2, two zeros are put in front,
    // the shift moves one more '0' left and '.' goes into the freed slot, giving 0.0123 once
    // trailing zeros are trimmed.
    if (exp10 >= -3 && exp10 < 7) {
      int point = start + exp10;
      while (start > point) {
        buf[--start] = '0';
      }
      // Moves the digits before the point one slot left to open the slot for '.'; for 123.45 the
      // chars 1, 2, 3 move left and '.' lands after them.
      for (int i = start--; i <= point; ++i) {
        buf[i - 1] = buf[i];
      }
      // Trailing zeros are trimmed afterwards, but one digit after the point always remains, so
      // 100 prints as 100.0.
      buf[point] = '.';
      while (end > point + 2 && buf[end - 1] == '0') --end;
    } else {
      // Scientific notation: the first digit moves one slot left, '.' follows it, and trimming
      // keeps one fraction digit, so 1e10 prints as 1.0E10.
      buf[start - 1] = buf[start];
      buf[start--] = '.';
      while (end > start + 3 && buf[end - 1] == '0') --end;
      // The exponent follows the 'E' without a '+' sign, e.g. 1.5E-7.
      buf[end++] = 'E';
      end = produceExponent(buf, end, exp10);
    }

    if (neg) {
      // The slots kept free in front of the digits leave room for the sign.
      buf[--start] = '-';
    }

    return new String(buf, start, end - start);
  }

  /**
   * Writes an optional '-' and the exponent digits right to left after sizing the field; doubles
   * need at most three exponent digits. Returns the new end of the text.
   */
  private static int produceExponent(char[] buf, int pos, int exp) {

    if (exp < 0) {
      buf[pos++] = '-';
      exp = -exp;
    }

    if (exp >= 100) {
      pos += 3;
    } else if (exp >= 10) {
      pos += 2;
    } else {
      ++pos;
    }

    int i = pos;

    do {
      buf[--i] = (char) ('0' + exp % 10);
      exp /= 10;
    } while (exp != 0);

    return pos;
  }

  // ---------------------------------------------------------------------------

  private static final int    MAX_BATCH = 9;

  private static final int    IPART = 0;
  private static final int    FPART = 1;
  private static final int    EPART = 2;

  /**
   * Range of exponents held by the pow10 cache; pow10 answers exponents below it with 0 and above
   * it with infinity.
   */
  private static final int    MIN_EXP = -323;
  private static final int    MAX_EXP = +308;


  /**
   * Filled lazily by pow10; a null entry means the power has not been computed yet.
   */
  private static final Double[] s_pow10 = new Double[MAX_EXP - MIN_EXP + 1];

  /**
   * Exponents from -10 to 10 come from exact literals; others come from Math.pow and are kept in
   * s_pow10 for later calls.
   */
  private static double pow10(int exp) {

    switch (exp) {
      case +10: return 1.0E+10;
      case  +9: return 1.0E+9;
      case  +8: return 1.0E+8;
      case  +7: return 1.0E+7;
      case  +6: return 1.0E+6;
      case  +5: return 1.0E+5;
      case  +4: return 1.0E+4;
      case  +3: return 1.0E+3;
      case  +2: return 1.0E+2;
      case  +1: return 1.0E+1;
      case   0: return 1;
      case  -1: return 1.0E-1;
      case  -2: return 1.0E-2;
      case  -3: return 1.0E-3;
      case  -4: return 1.0E-4;
      case  -5: return 1.0E-5;
      case  -6: return 1.0E-6;
      case  -7: return 1.0E-7;
      case  -8: return 1.0E-8;
      case  -9: return 1.0E-9;
      case -10: return 1.0E-10;
    }

    if (exp < MIN_EXP) return 0;
    if (exp > MAX_EXP) return Double.POSITIVE_INFINITY;

    Double value = s_pow10[exp - MIN_EXP];

    if (value == null) {
      value = Math.pow(10, exp);
      s_pow10[exp - MIN_EXP] = value;
    }

    return value;
  }

  // indexed by half the biased binary exponent; entries are stored with an
  // offset of 324 so that 0 means "not computed yet"
  private final static short s_bin2decExp[] = new short[1024];

  /**
   * Estimates floor(log10(d)) from the binary exponent. Each halfExp covers two binary exponents,
   * a factor of four, which is less than ten, so after taking the value for the lower end at most
   * one step up is needed. halfExp 0 covers subnormals and is computed directly.
   */
  private static int ilog10(double d, int biasedExp) {

    int halfExp = biasedExp >>> 1;
    int ln10exp;

    if (halfExp == 0) {
      ln10exp = (int) Math.floor(Math.log10(d));
      return ln10exp;
    }

    ln10exp = s_bin2decExp[halfExp];

    if (ln10exp != 0) {
      ln10exp -= 324;
    } else {
      // halfExp << 53 builds the double with biased exponent 2 * halfExp and zero fraction, i.e.
      // the lower end of the range covered by this entry.
      ln10exp = (int) Math.floor(Math.log10(Double.longBitsToDouble(((long) halfExp) << 53)));
      s_bin2decExp[halfExp] = (short) (ln10exp + 324);
    }

    // Steps up one if d already reaches the next power of ten.
    if (pow10(1 + ln10exp) <= d) {
      ++ln10exp;
    }

    return ln10exp;
  }

  // ===========================================================================

  public static BigDecimal gParseBigDecimal(String str) throws ParseException {

    // Only ASCII space may follow the number.
    ParsePosition pos = new ParsePosition(0);
    BigDecimal big = gParseBigDecimal(str, pos);

    for (int i = pos.getIndex(), len = str.length(); i < len; ++i) {
      if (!CType.isAsciiSpace(str.charAt(i))) {
        pos.setErrorIndex(i);
        throw new ParseException("number followed by non-space characters", i);
      }
    }

    return big;
  }

  /**
   * Parses an optional sign, digits with an optional point and an optional exponent into an exact
   * BigDecimal. Leading ASCII space is skipped; NaN and infinity are not accepted.
   */
  public static BigDecimal gParseBigDecimal(String str, ParsePosition pos) throws ParseException {

    int idx = pos.getIndex();

    int i = idx;
    int len = str.length();

    if (i < 0 || i > len) throw new IndexOutOfBoundsException("parse position");

    for (; i < len && CType.isAsciiSpace(str.charAt(i)); ++i);

    idx = i; // start of the number

    boolean neg = false;

    if (idx < len) {
      char ch = str.charAt(idx);
      if (ch == '+') ++idx;
      else if (ch == '-') {
        neg = true;
        ++idx;
      }
    }

    // Digits accumulate in a long while the value stays at or below this limit, so value * 10 + 9
    // cannot overflow; after that a BigInteger takes over and keeps the number exact.
    final long LIMIT_MAX_BIG = Long.MAX_VALUE / 10 - 1;
    final BigInteger BIG10 = BigInteger.TEN;

    long value = 0L;
    long save = 0L;
    boolean any = false;
    BigInteger big = null;
    BigInteger bigtmp = null;
    int scale = 0;
    boolean point = false;

    for (; idx < len; ++idx) {

      char ch = str.charAt(idx);

      if (ch >= '0' && ch <= '9') {
        if (big != null || value > LIMIT_MAX_BIG) {
          if (big == null) big = BigInteger.valueOf(value);
          big = big.multiply(BIG10);
          big = big.add(BigInteger.valueOf(ch - '0'));
        } else {
          value = (value * 10L) + (ch - '0');
        }
        // scale counts the fraction digits as a negative number.
        if (point) --scale;
        any = true;
      } else if (ch == '.' && !point) {
        bigtmp = big;
        save = value;
        big = null;
        value = 0L;
        point = true;
      } else {
        break;
      }
    }

    if (!any) {
      pos.setErrorIndex(idx);
      throw new ParseException("floating point number expected", idx);
    }

    BigDecimal decimal;

    if (!point) {
      decimal = big == null ? BigDecimal.valueOf(value) : new BigDecimal(big);
    } else {
      // The result is integral part plus fraction at its scale: "12.345" gives 12 + 345 * 10^-3,
      // and "1.05" gives 1 + 5 * 10^-2.
      decimal = bigtmp == null ? BigDecimal.valueOf(save) : new BigDecimal(bigtmp);
      // A fraction of zero adds nothing, so "1.00" yields a value with scale 0.
      if (value != 0) {
        if (big == null) {
          decimal = decimal.add(BigDecimal.valueOf(value, -scale));
        } else {
          decimal = decimal.add(new BigDecimal(big, -scale));
        }
      }
    }

    // An exponent is read only when 'e' or 'E' is directly followed by a non-space char; otherwise
    // the index stays on that char.
    if (idx + 1 >= len || (str.charAt(idx) != 'E' && str.charAt(idx) != 'e') || CType.isAsciiSpace(str.charAt(idx + 1))) {
      pos.setIndex(idx);
    } else {
      try {
        // skip 'E', 'e'
        pos.setIndex(idx + 1);
        // gParseInt in base 10 reads an optional sign and the digits; if it fails, the exponent is
        // ignored and the index is put back on the 'e'.
        int exp = gParseInt(str, pos, 10);
        // Scaling only moves the decimal point, so 1.5e3 keeps its digits 15 and becomes 1.5E+3.
        decimal = decimal.scaleByPowerOfTen(exp);
      } catch (OutOfRangeException ex) {
        // exponent out of range in 0.1E99999999999 or 0.1E-99999999999
        throw new OutOfRangeException("exponent of floating point literal out of range", i);
      } catch (ParseException ex) {
        pos.setIndex(idx);
      }
    }

    // The sign is applied last, after the exponent.
    return neg ? decimal.negate() : decimal;

  } // gParseBigDecimal

  // ---------------------------------------------------------------------------

  public static Decimal64 gParseDecimal64(String str) throws ParseException {
    StringCharacterIterator iter = new StringCharacterIterator(str);
    Decimal64 value = gParseDecimal64(iter);
    char ch;
    for (ch = iter.current(); CType.isAsciiSpace(ch); ch = iter.next()); // skip space
    if (ch != CharacterIterator.DONE) {
      throw Util.gNewParseException(iter, "number followed by non-space characters");
    }
    return value;
  }

  public static Decimal64 gParseDecimal64(CharacterIterator iter) throws ParseException {
    return Decimal64.parse(iter);
  }

  // ---------------------------------------------------------------------------

  public static String gToFloatingPointLiteral(BigDecimal decimal) {

    // Appends a point when BigDecimal.toString yields only digits after an optional minus, so "12"
    // becomes "12." and "-3" becomes "-3.", while "1.5" and "1E+3" stay unchanged.
    String s = decimal.toString();
    int i = 0;
    char ch = s.charAt(i);

    if (ch == '-') ch = s.charAt(++i);

    for (int len = s.length(); CType.isAsciiDigit(ch); ch = s.charAt(i)) {
      if (++i == len) {
        s += ".";
        break;
      }
    }

    return s;
  }

  // ---------------------------------------------------------------------------

  public static String gTrim(String str) {

    // Trims ASCII space as defined by CType.isAsciiSpace and returns the same instance when
    // neither end has space.
    final int len = str.length();

    if (len == 0) {
      return str;
    }

    final char first_char = str.charAt(0);
    final char last_char = str.charAt(len - 1);

    if (!CType.isAsciiSpace(first_char) && !CType.isAsciiSpace(last_char)) {
      return str;
    }

    // start begins at -1 because the do-while increments first; an all-space string returns "".
    int start = -1;

    do {
      if (++start == len) return "";
    } while (CType.isAsciiSpace(str.charAt(start)));

    // The loop needs no bound check because a non-space char exists at start.
    int end = len;
    while (CType.isAsciiSpace(str.charAt(end - 1))) --end;

    return str.substring(start, end);
  }

  /**
   * Trims all kinds of whitespace from both ends of a string.
   *
   * @param  str
   *         input string
   *
   * @return {@code str} with leading and trailing whitespace trimmed. If all
   *         characters in {@code str} are whitespace, empty string is returned.
   */
  public static String gTrimWhiteSpace(String str) {

    int start = 0;
    final int len = str.length();
    int end = len;

    while (start < end && UCD.isWhiteSpace(str.charAt(start))) ++start;
    while (end > start && UCD.isWhiteSpace(str.charAt(end - 1))) --end;

    // The original instance is returned when nothing was trimmed.
    return start == end ? "" : (start == 0 && end == len ? str : str.substring(start, end));
  }

  public static String gTrimLeft(String str) {

    // Returns the same instance when the first char is not space, and "" when all chars are space.
    final int len = str.length();

    if (len == 0) {
      return str;
    }

    if (!CType.isAsciiSpace(str.charAt(0))) {
      return str;
    }

    int start = 0;

    do {
      if (++start == len) return "";
    } while (CType.isAsciiSpace(str.charAt(start)));

    return str.substring(start, len);
  }

  public static String gTrimRight(String str) {

    final int len = str.length();

    if (len == 0) {
      return str;
    }

    if (!CType.isAsciiSpace(str.charAt(len - 1))) {
      return str;
    }

    // For "ab  " end drops from 4 to 2 and the result is "ab"; for all-space input end reaches 0
    // and the result is "".
    int end = len;

    while (--end > 0 && CType.isAsciiSpace(str.charAt(end - 1)));

    return str.substring(0, end);
  }

  // ---------------------------------------------------------------------------

  public static String[] gSplit(String str, char delim) {
    return gSplit(str, delim, Integer.MAX_VALUE);
  }

  public static String[] gSplit(String str, String delim) {
    return gSplit(str, delim, Integer.MAX_VALUE);
  }

  public static String[] gSplit(String str, char delim, boolean ree) {
    return ree ? split_ree(str, delim, Integer.MAX_VALUE) : gSplit(str, delim, Integer.MAX_VALUE);
  }

  public static String[] gSplit(String str, String delim, boolean ree) {
    return ree ? split_ree(str, delim, Integer.MAX_VALUE) : gSplit(str, delim, Integer.MAX_VALUE);
  }

  public static String[] gSplit(String str, char delim, int limit, boolean ree) {
    return ree ? split_ree(str, delim, limit) : gSplit(str, delim, limit);
  }

  public static String[] gSplit(String str, String delim, int limit, boolean ree) {
    return ree ? split_ree(str, delim, limit) : gSplit(str, delim, limit);
  }

  /**
   * Splits at each delim and keeps empty fields: "a,,b" gives [a, "", b]. With a limit the last
   * field holds the rest, so "a,b,c" with limit 2 gives [a, "b,c"].
   */
  public static String[] gSplit(String str, char delim, int limit) {

    String[] fields;

    if (limit <= 0) {
      if (limit < 0) {
        throw new IllegalArgumentException("count must not be negative");
      }
      // A limit of 0 yields an empty array, while a negative limit is rejected above.
      return new String[0]; // returns empty array
    }

    int pos = str.indexOf(delim);

    // With limit 1 or no delimiter the whole string is the only field.
    if (limit == 1 || pos == -1) {
      return new String[] {str};
    }

    // The counting loop leaves count as the smaller of limit and the number of delimiters plus
    // one.
    int count = 1;

    while (++count != limit && (pos = str.indexOf(delim, pos + 1)) != -1);

    fields = new String[count];

    int i = 0, fpos = 0;

    // The second pass finds the delimiters again; the last field takes the rest of the string,
    // including any delimiters the limit left unsplit.
    for (; i != count - 1; ++i) {
      pos = str.indexOf(delim, fpos);
      fields[i] = str.substring(fpos, pos);
      fpos = pos + 1;
    }

    fields[i] = str.substring(fpos);

    return fields;
  }

  /**
   * delim is a set of characters, each of which splits, so gSplit("a,b;c", ",;") gives [a, b, c].
   * A null or empty delim splits at whitespace instead.
   */
  public static String[] gSplit(String str, String delim, int limit) {

    String[] fields;

    if (limit <= 0) {
      if (limit < 0) {
        throw new IllegalArgumentException("count must not be negative");
      }
      return new String[0];
    }

    if (gIsNullOrEmpty(delim)) {
      return split_ws(str, limit);
    }

    int pos = gFindFirstOf(str, delim);

    if (limit == 1 || pos == -1) {
      return new String[] {str};
    }

    int count = 1;

    while (++count != limit && (pos = gFindFirstOf(str, pos + 1, delim)) != -1);

    fields = new String[count];

    int i = 0, fpos = 0;

    for (; i != count - 1; ++i) {
      pos = gFindFirstOf(str, fpos, delim);
      fields[i] = str.substring(fpos, pos);
      fpos = pos + 1;
    }

    fields[i] = str.substring(fpos);

    return fields;
  }

  /**
   * "ws" stands for whitespace
   */
  private static String[] split_ws(String str, int limit) {

    // Splits at every char that Character.isWhitespace accepts and keeps empty fields, so "a  b"
    // gives [a, "", b].
    int pos = findFirstWhitespace(str);

    if (limit == 1 || pos == -1) {
      return new String[] {str};
    }

    int count = 1;

    while (++count != limit && (pos = findFirstWhitespace(str, pos + 1)) != -1);

    String[] fields = new String[count];

    int i = 0, fpos = 0;

    for (; i != count - 1; ++i) {
      pos = findFirstWhitespace(str, fpos);
      fields[i] = str.substring(fpos, pos);
      fpos = pos + 1;
    }

    fields[i] = str.substring(fpos);

    return fields;
  }

  /**
   * Splits at {@code delim}, skipping leading and consecutive delimiters,
   * so that no empty fields are produced.
   */
  private static String[] split_ree(String str, char delim, int limit) {

    // Examples: ",a,,b," gives [a, b]; a string of only delimiters gives an empty array; "a,,b,c"
    // with limit 2 gives [a, "b,c"].
    if (limit < 0) {
      throw new IllegalArgumentException("count must not be negative");
    }

    String[] fields;

    final int slen = str.length();

    if (limit == 0 || slen == 0) {
      return new String[0];
    }

    int count = 0;
    int i = 0;

    // Leading delimiters are skipped, so spos is the start of the first field.
    if (str.charAt(i) == delim) {
      while (++i < slen && str.charAt(i) == delim);
    }

    int spos = i;

    // Counts fields, jumping over each run of delimiters; trailing delimiters add no field.
    while (i < slen && ++count != limit && (i = str.indexOf(delim, i + 1)) != -1) {
      while (++i < slen && str.charAt(i) == delim);
    }

    fields = new String[count];

    int fpos, pos;

    // Each field ends at the next delimiter, after which the whole delimiter run is skipped; the
    // field at the limit takes the rest of the string.
    for (fpos = spos, i = 0; fpos < slen; ++i) {
      if (i + 1 == limit || (pos = str.indexOf(delim, fpos + 1)) == -1) {
        fields[i] = str.substring(fpos);
        break;
      }
      fields[i] = str.substring(fpos, pos);
      for (fpos = pos + 1; fpos < slen && str.charAt(fpos) == delim; ++fpos);
    }

    return fields;
  }

  /**
   * Set-based twin of the char version: every char of delim separates fields, and runs of such
   * chars count as one separator.
   */
  private static String[] split_ree(String str, String delim, int limit) {

    if (limit < 0) {
      throw new IllegalArgumentException("count must not be negative");
    }

    String[] fields;

    final int slen = str.length();

    if (limit == 0 || slen == 0) {
      return new String[0];
    }

    if (gIsNullOrEmpty(delim)) {
      // An empty delimiter set means splitting at whitespace runs.
      return split_ree_ws(str, limit, slen);
    }

    int count = 0;
    int i = 0;

    if (delim.indexOf(str.charAt(i)) != -1) {
      while (++i < slen && delim.indexOf(str.charAt(i)) != -1);
    }

    int spos = i;

    while (i < slen && ++count != limit && (i = gFindFirstOf(str, i + 1, delim)) != -1) {
      while (++i < slen && delim.indexOf(str.charAt(i)) != -1);
    }

    fields = new String[count];

    int i_fld, fpos, pos;

    for (fpos = spos, i_fld = 0; fpos < slen; ++i_fld) {
      if (i_fld + 1 == limit || (pos = gFindFirstOf(str, fpos + 1, delim)) == -1) {
        fields[i_fld] = str.substring(fpos);
        break;
      }
      fields[i_fld] = str.substring(fpos, pos);
      for (fpos = pos + 1; fpos < slen && delim.indexOf(str.charAt(fpos)) != -1; ++fpos);
    }

    return fields;
  }

  /**
   * 'ws' stands for whitespace
   */
  private static String[] split_ree_ws(String str, int limit, final int slen) {

    // Same scheme as split_ree, with Character.isWhitespace as the delimiter test.
    int count = 0;
    int i = 0;

    if (Character.isWhitespace(str.charAt(i))) {
      while (++i < slen && Character.isWhitespace(str.charAt(i)));
    }

    int spos = i;

    while (i < slen && ++count != limit && (i = findFirstWhitespace(str, i + 1)) != -1) {
      while (++i < slen && Character.isWhitespace(str.charAt(i)));
    }

    String[] fields = new String[count];

    int i_fld, fpos, pos;

    for (i_fld = 0, fpos = spos; fpos < slen; ++i_fld) {
      if (i_fld + 1 == limit || (pos = findFirstWhitespace(str, fpos + 1)) == -1) {
        fields[i_fld] = str.substring(fpos);
        break;
      }
      fields[i_fld] = str.substring(fpos, pos);
      for (fpos = pos + 1; fpos < slen && Character.isWhitespace(str.charAt(fpos)); ++fpos);
    }

    return fields;
  }

  private static int findFirstWhitespace(String str) {

    for (int i = 0, slen = str.length(); i < slen; ++i) {
      if (Character.isWhitespace(str.charAt(i))) {
        return i;
      }
    }

    return -1;
  }

  private static int findFirstWhitespace(String str, int pos) {

    for (int i = pos, slen = str.length(); i < slen; ++i) {
      if (Character.isWhitespace(str.charAt(i))) {
        return i;
      }
    }

    return -1;
  }

  // ---------------------------------------------------------------------------

  public static String gJoin(final String[] fields, String delim) {

    // A sole element is returned as is, null giving "". Null elements add no text, but the
    // delimiters around them stay, so [a, null, b] with "," gives "a,,b".
    if (fields == null) {
      throw new NullArgumentException("values");
    }

    int count = fields.length;

    switch (count) {
      case 0: return "";
      case 1: return gEnsureNonNull(fields[0]);
    }

    int dlen;

    // A null or empty delimiter means plain concatenation.
    if (delim == null || (dlen = delim.length()) == 0) {
      return join(fields, 0, count);
    }

    if (dlen == 1) {
      return join(fields, delim.charAt(0), 0, count);
    }

    return join(fields, delim, dlen, 0, count);
  }

  public static String gJoin(final String[] fields, char delim) {

    if (fields == null) {
      throw new NullArgumentException("values");
    }

    int count = fields.length;

    switch (count) {
      case 0: return "";
      case 1: return gEnsureNonNull(fields[0]);
    }

    return join(fields, delim, 0, count);
  }

  public static String gJoin(Collection<String> fields, String delim) {
    return gJoin(fields, delim, Strings::gEnsureNonNull);
  }

  /**
   * Each non-null element is passed through formatter; null elements in a longer collection add
   * nothing between their delimiters. A sole element goes to formatter even when it is null, and
   * the default formatter gEnsureNonNull turns it into "".
   */
  public static <T> String gJoin(final Collection<T> fields, String delim, Function<T, String> formatter) {

    if (fields == null) {
      throw new NullArgumentException("values");
    }

    switch (fields.size()) {
      case 0: return "";
      case 1: return formatter.apply(fields.iterator().next());
    }

    if (delim == null) delim = "";

    StringBuilder sb = null;

    for (T t : fields) {
      if (sb == null) {
        sb = new StringBuilder();
      } else {
        sb.append(delim);
      }
      if (t != null) sb.append(formatter.apply(t));
    }

    assert sb != null;

    return sb.toString();
  }

  public static String gJoin(final String[] fields, String delim, int from, int to) throws IndexOutOfBoundsException {

    if (fields == null) {
      throw new NullArgumentException("values");
    }

    // The range [from, to) must lie inside the array.
    if (from < 0 || to < from || to > fields.length) {
      throw new IndexOutOfBoundsException();
    }

    int count = to - from;

    switch (count) {
      case 0: return "";
      case 1: return gEnsureNonNull(fields[from]);
    }

    int dlen;

    if (delim == null || (dlen = delim.length()) == 0) {
      return join(fields, from, to);
    }

    if (dlen == 1) {
      return join(fields, delim.charAt(0), from, to);
    }

    return join(fields, delim, dlen, from, to);
  }

  public static String gJoin(final String[] fields, char delim, int from, int to) {

    if (fields == null) {
      throw new NullArgumentException("values");
    }

    if (from < 0 || to < from || to > fields.length) {
      throw new IndexOutOfBoundsException();
    }

    int count = to - from;

    switch (count) {
      case 0: return "";
      case 1: return gEnsureNonNull(fields[from]);
    }

    return join(fields, delim, from, to);
  }

  private static String join(String[] fields, int from, int to) {

    // The exact length is computed first, so the result is built in one char array without
    // resizing.
    int fullLen = computeTotalLength(fields, from, to, 0);
    char[] buf = new char[fullLen];

    for (int pos = 0, i = from; i < to; ++i) {
      pos = append(buf, pos, fields[i]);
    }

    return new String(buf);
  }

  private static String join(String[] fields, char delim, int from, int to) {

    int fullLen = computeTotalLength(fields, from, to, 1);
    char[] buf = new char[fullLen];

    for (int pos = 0, i = from; ;) {
      pos = append(buf, pos, fields[i]);
      if (++i == to) break;
      buf[pos++] = delim;
    }

    return new String(buf);
  }

  private static String join(String[] fields, String delim, int dlen, int from, int to) {

    assert delim.length() == dlen;

    int fullLen = computeTotalLength(fields, from, to, dlen);
    char[] buf = new char[fullLen];

    for (int pos = 0, i = from; ;) {
      pos = append(buf, pos, fields[i]);
      if (++i == to) break;
      delim.getChars(0, dlen, buf, pos);
      pos += dlen;
    }

    return new String(buf);
  }

  private static int computeTotalLength(String[] fields, int from, int to, int dlen) {

    assert to - from > 1;

    // There is one delimiter fewer than the number of fields; null fields count as length 0.
    int fullLen = (to - from - 1) * dlen;

    for (int i = from; i < to; ++i) {
      String str = fields[i];
      if (str != null) {
        fullLen += str.length();
      }
    }

    return fullLen;
  }

  private static int append(char[] buf, int pos, String str) {

    if (str != null) {
      int len; // str length
      str.getChars(0, len = str.length(), buf, pos);
      pos += len;
    }

    return pos;
  }

  // ---------------------------------------------------------------------------

  public static boolean gIsAnsiCIdentifier(String str) {

    // The empty string is not an identifier; otherwise the first char must pass the start test and
    // all others the part test.
    int len = str.length();

    if (len == 0) {
      return false;
    }

    if (!CType.isAnsiCIdentifierStart(str.charAt(0))) {
      return false;
    }

    for (int i = 1; i < len; ++i) {
      if (!CType.isAnsiCIdentifierPart(str.charAt(i))) {
        return false;
      }
    }

    return true;
  }

  /**
   * Unlike most parsers here, no leading space is skipped; the iterator ends on the first char
   * that is not an identifier part.
   */
  public static String gParseAnsiCIdentifier(CharacterIterator iter) throws ParseException {

    char ch = iter.current();

    if (!CType.isAnsiCIdentifierStart(ch)) {
      throw Util.gNewParseException(iter, "'%c' is not a valid identifier start character", ch);
    }

    char buf[] = new char[8];
    int j = 0;

    do {
      if (buf.length == j) {
        // The buffer starts at 8 and doubles when full.
        buf = Arrays.copyOf(buf, j + j);
      }
      buf[j++] = ch;
      ch = iter.next();
    } while (CType.isAnsiCIdentifierPart(ch));

    return new String(buf, 0, j);
  }

  // ---------------------------------------------------------------------------

  /**
   * Check whether {@code identifier} is valid as Java identifier.
   * A valid identifier is returned with ignorable characters removed
   * and in Normalization Form C (NFC).
   *
   * @param  identifier
   *         identifier to check
   *
   * @return normalized identifier if it's valid as Java identifier,
   *         null otherwise
   */
  public static String gIsJavaIdentifier(String identifier) {

    int len = identifier.length();

    if (len == 0) {
      return null;
    }

    if (!Character.isJavaIdentifierStart(identifier.charAt(0))) {
      return null;
    }

    int ignorecount = 0; // number of ignorable characters

    // Ignorable chars are counted in the same pass as the validity check, so the rebuild below
    // runs only when one was found.
    for (int i = 1; i < len; ++i) {
      char ch = identifier.charAt(i);
      if (!Character.isJavaIdentifierPart(ch)) {
        return null;
      }
      if (Character.isIdentifierIgnorable(ch)) {
        ++ignorecount;
      }
    }

    if (ignorecount != 0) {

      // The first char is kept as is; ignorable chars after it are dropped.
      StringBuilder sb = new StringBuilder(len - ignorecount);

      sb.append(identifier.charAt(0));
      for (int i = 1; i < len; ++i) {
        char ch = identifier.charAt(i);
        if (!Character.isIdentifierIgnorable(ch)) {
          sb.append(ch);
        }
      }

      identifier = sb.toString();
    }

    // Normalization to NFC runs only when the text is not already in that form.
    if (!Normalizer.isNormalized(identifier, Normalizer.Form.NFC)) {
      identifier = Normalizer.normalize(identifier, Normalizer.Form.NFC);
    }

    return identifier;
  }

  public static boolean gIsUnicodeIdentifier(String str) {

    // Walks by code point, so a surrogate pair counts as one char for the UCD tests.
    int pos = 0;
    int cp, fcp;

    if (str == null) {
      throw new NullArgumentException("str");
    }

    int len = str.length();

    if (pos == len || !UCD.isIDStart(cp = str.codePointAt(pos))) {
      return false;
    }

    fcp = cp; // first code point

    for (pos += Character.charCount(cp); pos < len; pos += Character.charCount(cp)) {
      if (!UCD.isIDContinue(cp = str.codePointAt(pos))) {
        return false;
      }
    }

    return fcp < 0x300 || Normalizer.isNormalized(str, Normalizer.Form.NFC); // Normalization Form C
  }

  /**
   * Returns null when str is not an identifier; otherwise returns it with ignorable code points
   * removed and in NFC. After an ID start, each later code point must be an ID continue or
   * ignorable code point.
   */
  public static String gValidateUnicodeIdentifier(String str) throws NullArgumentException {

    int pos = 0;
    int cp, fcp;
    boolean ignore = false;

    if (str == null) {
      throw new NullArgumentException("str");
    }

    int len = str.length();

    if (pos == len || !UCD.isIDStart(cp = str.codePointAt(pos))) {
      return null;
    }

    fcp = cp; // collects the bits of all kept code points

    char[] buf = null;
    int dst = 0;

    // NOTE that we have already the first code point

    for (pos += Character.charCount(cp); pos < len; pos += Character.charCount(cp)) {
      cp = str.codePointAt(pos);
      if (UCD.isIDContinue(cp)) {
        fcp |= cp;
        continue;
      }
      if (UCD.isIDIgnorable(cp)) {
        ignore = true;
        continue;
      }
      return null;
    }

    // The second pass copies only kept code points; len chars suffice because the result is never
    // longer than str.
    if (ignore) {

      dst = 0;
      buf = new char[len];

      cp = str.codePointAt(pos = 0);
      dst += Character.toChars(cp, buf, dst); // first code point

      for (pos += Character.charCount(cp); pos < len; pos += Character.charCount(cp)) {
        cp = str.codePointAt(pos);
        if (!UCD.isIDIgnorable(cp)) {
          dst += Character.toChars(cp, buf, dst);
        }
      }

      str = new String(buf, 0, dst);
    }

    // The OR of all kept code points is at least as large as each of them, so a result below 0x300
    // proves that no code point reaches 0x300, and the normalization check is skipped.
    if (fcp >= 0x300 && !Normalizer.isNormalized(str, Normalizer.Form.NFC)) { // Normalization Form C
      if (!ignore) {
        str = Normalizer.normalize(str, Normalizer.Form.NFC);
      } else {
        str = Normalizer.normalize(new String(buf, 0, dst), Normalizer.Form.NFC);
      }
    }

    return str;
  } // gValidateUnicodeIdentifier

  // ---------------------------------------------------------------------------

  public static String gParseUnicodeIdentifier(CharacterIterator iter) throws ParseException {
    return gParseUnicodeIdentifier(iter, true);
  }

  /**
   * Works on single chars; ignorable chars are consumed but not stored, and the loop stops on the
   * first char that is neither continue nor ignorable, leaving the iterator on it. The result is
   * returned in NFC.
   */
  public static String gParseUnicodeIdentifier(CharacterIterator iter, boolean space) throws ParseException {

    char ch = iter.current();

    if (space) {
      for (; UCD.isWhiteSpace(ch); ch = iter.next());
    }

    if (!UCD.isIDStart(ch)) {
      throw Util.gNewParseException(iter, "identifier expected");
    }

    int dst = 0;
    char[] buf = new char[16];

    buf[dst++] = ch;

    for (ch = iter.next(); ; ch = iter.next()) {
      if (UCD.isIDContinue(ch)) {
        if (dst == buf.length) buf = Arrays.copyOf(buf, dst << 1);
        buf[dst++] = ch;
      } else if (!UCD.isIDIgnorable(ch)) {
        break;
      }
    }

    String str = new String(buf, 0, dst);

    if (!Normalizer.isNormalized(str, Normalizer.Form.NFC)) { // Normalization Form C
      str = Normalizer.normalize(str, Normalizer.Form.NFC);
    }

    return str;
  } // gParseUnicodeIdentifier

  // ---------------------------------------------------------------------------

  public static String gValidateUserNameOrPassword(String str, boolean queryOp) throws IllegalArgumentException {

    // Step 1: map
    StringBuilder sb = new StringBuilder();

    // Mapping step: code points that StringPrep maps to nothing are dropped, and non-ASCII spaces
    // become a plain space U+0020.
    for (int cp, pos = 0, len = str.length(); pos < len; pos += Character.charCount(cp)) {
      cp = str.codePointAt(pos);
      if (!StringPrep.isMappedToNothing(cp)) {
        sb.appendCodePoint(StringPrep.isNonAsciiSpace(cp) ? 0x20 : cp);
      }
    }

    // Step 2: normalize
    String mapped_str = StringPrep.normalize(sb);

    // Step 3: check for prohibited characters
    String reason = null;

    // The first prohibited code point ends the check with a message naming its class; unassigned
    // code points are rejected only when queryOp is true.
    for (int cp, pos = 0, len = mapped_str.length(); pos < len; pos += Character.charCount(cp)) {

      cp = mapped_str.codePointAt(pos);

      if (StringPrep.isNonAsciiSpace(cp)) reason = "non-ASCII space character";
      else if (StringPrep.isAsciiControl(cp)) reason = "ASCII control character";
      else if (StringPrep.isNonAsciiControl(cp)) reason = "non-ASCII control character";
      else if (StringPrep.isPrivateUse(cp)) reason = "private use character";
      else if (StringPrep.isNonCharacter(cp)) reason = "non-character code point";
      else if (StringPrep.isSurrogate(cp)) reason = "surrogate code point";
      else if (StringPrep.isInappropriateForPlainText(cp)) reason = "character inappropriate for plain text";
      else if (StringPrep.isInappropriateForCanonicalRepresentation(cp)) reason = "character inappropriate for canonical representation";
      else if (StringPrep.isChangeDisplayPropertiesOrDeprecated(cp)) reason = "change display properties or deprecated character";
      else if (StringPrep.isTaggingCharacter(cp)) reason = "tagging chararacter";
      else if (queryOp && StringPrep.isUnassigned(cp)) reason = "unassigned code point";
      else continue;

      String detail = "invalid user name or password (contains %s)";

      throw new IllegalArgumentException(String.format(Locale.ROOT, detail, reason));
    }

    // The bidirectional text check runs on the whole mapped and normalized string after all code
    // points passed.
    if (!StringPrep.checkBidiRequirements(mapped_str)) {
      throw new IllegalArgumentException("invalid user name or password (BIDI requirements not met)");
    }

    return mapped_str;
  }

  // ---------------------------------------------------------------------------

  public static UUID gParseUUID(CharacterIterator iter) throws ParseException {

    // time_low "-" time_mid "-" time_hi_and_version "-" clock_seq_and_reserved clock_seq_low "-" node

    char ch, begin;

    // Reads a UUID of 32 hex digits in groups 8-4-4-4-12, optionally wrapped in braces, after
    // skipping ASCII space; the iterator ends on the char after the last digit or the closing
    // brace.
    for (ch = iter.current(); CType.isAsciiSpace(ch); ch = iter.next());

    if ((begin = ch) == '{') {
      ch = iter.next();
    }

    long msb = 0, lsb = 0, v;

    for (int dashpos = 8, i = 0 ; i < 32; ++i) {

      if (i == dashpos) {
        if (ch != '-') {
          throw Util.gNewParseException(iter, "invalid UUID ('-' expected)");
        }
        ch = iter.next(); // consume dash
        // Dash positions run 8, 12, 16, 20; after the dash at 20 no further dash is expected.
        dashpos = i != 20 ? i + 4 : -1;
        // At the dash after digit 16 the digits read so far become the high 64 bits and the low
        // half starts from zero.
        if (i == 16) {
          msb = lsb;
          lsb = 0;
        }
      }

      if (ch >= '0' && ch <= '9') {
        v = ch - '0';
      } else if (ch >= 'a' && ch <= 'f') {
        v = (ch - 'a') + 10;
      } else if (ch >= 'A' && ch <= 'F') {
        v = (ch - 'A') + 10;
      } else {
        throw Util.gNewParseException(iter, "invalid UUID (hex digit expected)");
      }

      ch = iter.next();
      // Each digit shifts four bits into the half being built.
      lsb = (lsb << 4) | v;
    }

    if (begin == '{') {
      if (ch != '}') {
        throw Util.gNewParseException(iter, "invalid UUID ('}' expected)");
      }
      iter.next(); // consume '}'
    }

    return new UUID(msb, lsb);
  } // gParseUUID

  // ===========================================================================

  /**
   * Computes string edit distance: the minimum number of edits
   * (deletions, insertions, substitutions or swaps of adjacent characters)
   * to make {@code str1} identical with {@code str2}.
   *
   * @param  str1
   *         string
   *
   * @param  str2
   *         string to compare to {@code str1}
   *
   * @return the edit distance
   */
  public static int gEditDistance(String str1, String str2) {
     return gEditDistance(str1, str2, false);
  }

  /**
   * Computes string edit distance: the minimum number of edits
   * (deletions, insertions, substitutions or swaps of adjacent characters)
   * to make {@code str1} identical with {@code str2}, or, if {@code best}
   * is true, with the best matching part of {@code str2}.
   *
   * @param  str1
   *         string
   *
   * @param  str2
   *         string to compare to {@code str1}
   *
   * @param  best
   *         if true just find best matching part of {@code str2}
   *
   * @return the edit distance
   */
  public static int gEditDistance(String str1, String str2, boolean best) {

    // Keeps three rows of length m + 1, one per column of str2: current, previous, and older,
    // which is needed for the swap of two adjacent chars. Memory grows only with the length of
    // str1.
    int m = str1.length();
    int n = str2.length();

    int[] older = new int[m + 1];
    int[] previous = new int[m + 1];
    int[] current = new int[m + 1];

    char c1 = 0;
    char c2 = 0;

    for (int i = 0; i <= m; ++i) {
      current[i] = i;
    }

    int best_value = current[m];

    // current[i] holds the (edit) distance from first i characters of the source to first j characters of the destination

    for (int j = 1; j <= n; ++j) {

      // Rotates the rows so no arrays are allocated inside the loop.
      int[] tmp = older;
      older = previous;
      previous = current;
      current = tmp;

      // In best mode each column starts at 0, which lets the match begin at any position of str2
      // at no cost.
      current[0] = best ? 0 : j;

      c2 = str2.charAt(j - 1);

      for (int i = 1; i <= m; ++i) {

        c1 = str1.charAt(i - 1);

        int a = previous[i - 1]; // substitution

        if (c1 != c2) {
          // Adjacent swap: for "ab" against "ba" this gives 1 + older[0] = 1, so the distance is 1
          // rather than 2.
          if (i >= 2 && j >= 2 && str1.charAt(i - 2) == c2 && c1 == str2.charAt(j - 2)) {
            a = 1 + older[i - 2]; // swap previous characters
          } else {
            ++a;
          }
        }

        int b = 1 + previous[i]; // deletion

        int c = 1 + current[i - 1]; // insertion

        current[i] = Math.min(a, Math.min(b, c));
      }

      // best_value starts at m, the cost of matching against an empty part, and takes the minimum
      // over all end positions; gEditDistance("cat", "concatenate", true) gives 0.
      if (best && best_value > current[m]) {
        best_value = current[m];
      }
    }

    if (best) {
      return best_value;
    }

    return current[m];
  }

  // ---------------------------------------------------------------------------

  /**
   * Does rudimentary test of {@code what} to see if it starts with a URI
   * scheme: an ASCII letter, followed by ASCII letters, plus ('+'), minus
   * ('-') or full stop ('.'), and ending with colon (':'). The scheme must
   * be at least two characters long.
   *
   * @param  what
   *         string to test
   *
   * @return true if {@code what} match URI syntax, false otherwise
   */
  public static boolean gIsURI(String what) {

    // Examples: "http:" and "ab:x" match, while "a:" fails because the scheme has one char and
    // "1a:" fails on the first char.
    int i = 0;
    int len = what.length();
    int cnt = 0; // count of valid chars in the part
    char c;

    if (len == 0) return false;

    c = what.charAt(i++);

    if (!CType.isAsciiAlpha(c)) return false;

    ++cnt;

    if (i == len) return false;

    for (; i < len; cnt++, ++i) {
      if (!(CType.isAsciiAlpha(c = what.charAt(i)) || c == '+' || c == '-' || c == '.')) break;
    }

    return i < len && what.charAt(i) == ':' && cnt > 1;
  }

  // ---------------------------------------------------------------------------

  public static String gFilterOutNonXMLCharacters(String str) {
    int i = findNonXMLCharacter(str);
    return i != -1 ? filterOutNonXMLCharacters(str, i) : str;
  }

  public static String gReplaceNonXMLCharacters(String str) {
    int i = findNonXMLCharacter(str);
    return i != -1 ? replaceNonXMLCharacters(str, i) : str;
  }

  public static boolean gContainsNonXMLCharacter(String str) {
    return findNonXMLCharacter(str) != -1;
  }

  /**
   * Returns the index of the first char the XML checks reject, or -1: C0 controls other than tab,
   * LF and CR, 0x7F to 0x9F, unpaired surrogates, and U+FFFE and U+FFFF. A valid surrogate pair is
   * stepped over; a high surrogate without its low half is reported at its own index.
   */
  private static int findNonXMLCharacter(String str) {

    int i = 0;
    int len = str.length();

    for (char ch; i < len; ++i) {

      if ((ch = str.charAt(i)) < 0x20) {
        if (ch == 0x09 || ch == 0x0A || ch == 0x0D) continue;
        break;
      }

      if (ch < 0x7f) continue;
      if (ch < 0xa0) break;
      if (ch < 0xd800) continue;

      if (ch <= 0xdbff) { // surrogate pair
        if (++i == len || !Character.isLowSurrogate(str.charAt(i))) {
          --i;
          break;
        }
      } else if (ch <= 0xdfff || ch == 0xfffe || ch == 0xffff) {
        break;
      }
    }

    return i != len ? i : -1;
  }

  /**
   * The prefix before i is copied unchanged. C0 controls other than tab, LF and CR and the char
   * 0x7F are dropped, while 0x80 to 0x9F, lone surrogates and U+FFFE and U+FFFF become U+FFFD.
   */
  private static String filterOutNonXMLCharacters(String str, int i) {

    int len = str.length();
    StringBuilder sb = new StringBuilder(len);

    sb.append(str, 0, i);

    do {
      char ch = str.charAt(i++);
      if (ch < 0x20) {
        if (ch != 0x09 && ch != 0x0A && ch != 0x0D) {
          continue; // skip it
        }
      } else if (ch >= 0x7f && (ch < 0xa0 || Character.isSurrogate(ch) || ch > 0xfffd)) {
        if (!Character.isHighSurrogate(ch)) {
          if (ch == 0x7f) {
            continue; // skip it
          }
          ch = 0xfffd;
        } else {
          char low;
          // A high surrogate followed by a low surrogate is kept as a pair and both are consumed.
          if (i != len && Character.isLowSurrogate(low = str.charAt(i))) {
            ++i;
            sb.append(ch); // keep the pair
            ch = low;
          } else {
            ch = 0xfffd;
          }
        }
      }
      sb.append(ch);
    } while (i < len);

    return sb.toString();
  }

  /**
   * Same scan as filterOutNonXMLCharacters, but every rejected char, controls included, becomes
   * U+FFFD so positions and count stay the same.
   */
  private static String replaceNonXMLCharacters(String str, int i) {

    int len = str.length();
    StringBuilder sb = new StringBuilder(len);

    sb.append(str, 0, i);

    do {
      char ch = str.charAt(i++);
      if (ch < 0x20) {
        if (ch != 0x09 && ch != 0x0A && ch != 0x0D) {
          ch = 0xfffd;
        }
      } else if (ch >= 0x7f && (ch < 0xa0 || Character.isSurrogate(ch) || ch > 0xfffd)) {
        if (!Character.isHighSurrogate(ch)) {
          ch = 0xfffd; // replace it
        } else {
          char low;
          if (i != len && Character.isLowSurrogate(low = str.charAt(i))) {
            ++i;
            sb.append(ch); // keep the pair
            ch = low;
          } else {
            ch = 0xfffd; // replace it
          }
        }
      }
      sb.append(ch);
    } while (i < len);

    return sb.toString();
  }

  /**
   * Decodes the {@code %XX} escapes in {@code what}, working on the bytes
   * of the default charset.
   *
   * @param  what
   *         string with escapes
   *
   * @return the unescaped string
   */
  @Deprecated
  public static String gUnescapePartOfURI(String what) {

    if (what.indexOf('%') == -1) {
      return what;
    }

    // Decoding runs in place in the byte array, which works because the write index dst never
    // passes the read index i.
    byte[] buf = what.getBytes(Charset.defaultCharset());
    int dst = 0;

    for (int i = 0, len = buf.length; i < len; ++i) {

      byte b = buf[i];

      // A '%' too close to the end is copied as it is.
      if (b != '%' || i + 2 >= len) {
        buf[dst++] = b;
        continue;
      }

      // a '%' not followed by two hex digits is dropped
      if (!CType.isAsciiXDigit(b = buf[i + 1])) {
        continue;
      }

      if (!CType.isAsciiXDigit(buf[i + 2])) {
        continue;
      }

      // Each hex digit becomes its nibble, so "%4a" yields the byte 0x4A.
      byte nibble1 = CType.isAsciiDigit(b) ? (byte) (b - '0') : (byte) (CType.asciiToUpper(b) - 'A' + 10);
      byte nibble2 = CType.isAsciiDigit(b = buf[i + 2]) ? (byte) (b - '0') : (byte) (CType.asciiToUpper(b) - 'A' + 10);

      buf[dst++] = (byte) ((((nibble1 << 4) & 0x00F0) + nibble2));
      i += 2;
    }

    return new String(buf, 0, dst, Charset.defaultCharset());
  }

  // ---------------------------------------------------------------------------

  public static boolean gEqualCharSeq(CharSequence cs1, CharSequence cs2) {

    // Nulls equal only each other; otherwise the sequences are compared char by char, so a String
    // and a StringBuilder with the same content are equal.
    if (cs1 == null || cs2 == null) {
      return cs1 == cs2;
    }

    final int len = cs1.length();

    if (len != cs2.length()) {
      return false;
    }

    for (int i = 0; i < len; ++i) {
      if (cs1.charAt(i) != cs2.charAt(i)) {
        return false;
      }
    }

    return true;
  }

  public static int gCompareCharSeq(CharSequence cs1, CharSequence cs2) {

    // Lexicographic by UTF-16 unit like String.compareTo: returns the difference of the first
    // unequal chars, or else the difference of the lengths. Neither argument may be null.
    final int len1 = cs1.length();
    final int len2 = cs2.length();
    final int minlen = Math.min(len1, len2);

    for (int diff, i = 0; i < minlen; ++i) {
      if ((diff = cs1.charAt(i) - cs2.charAt(i)) != 0) {
        return diff;
      }
    }

    return len1 - len2;
  }

  // ---------------------------------------------------------------------------

  public static CharSequence gCharSeq(final char[] data) {

    // Wraps the array as a view without copying, so later writes to data show through; only
    // toString makes a copy.
    return new CharSequence() {

      @Override
      public int length() {
        return data.length;
      }

      @Override
      public char charAt(int index) {
        return data[index];
      }

      @Override
      public CharSequence subSequence(int start, int end) {

        final int len1 = data.length;
        final int len2;

        if (start < 0 || end < 0 || end > len1 || (len2 = end - start) < 0) {
          throw new IndexOutOfBoundsException();
        }

        // The full range returns this view; any other range becomes an offset view over the same
        // array.
        return len2 == len1 ? this : gCharSeqImpl(data, start, len2);
      } // subSequence

      @Override
      public String toString() {
        return new String(data);
      }
    };
  }

  public static CharSequence gCharSeq(final char[] data, final int offs, final int len) {

    // Bounds are checked once here; charAt then checks each index against len.
    if (offs < 0 || len < 0 || offs + len > data.length) {
      throw new IndexOutOfBoundsException();
    }

    return gCharSeqImpl(data, offs, len);
  }

  private static CharSequence gCharSeqImpl(final char[] data, final int offs, final int len) {

    return new CharSequence() {

      @Override
      public int length() {
        return len;
      }

      @Override
      public char charAt(int index) {
        if (index < 0 || index >= len) {
          throw new IndexOutOfBoundsException();
        }
        return data[offs + index];
      }

      @Override
      public CharSequence subSequence(int start, int end) {

        final int len2;

        if (start < 0 || end < 0 || end > len || (len2 = end - start) < 0) {
          throw new IndexOutOfBoundsException();
        }

        // A sub-range is a new view shifted by start inside the same array.
        return len2 == len ? this : gCharSeqImpl(data, offs + start, len2);
      } // subSequence

      @Override
      public String toString() {
        return new String(data, offs, len);
      }
    };
  }

  public static CharSequence gSingleCharSeq(final int len, final char ch) {

    // Represents len copies of ch without storing them; toString builds the actual chars.
    return new CharSequence() {

      @Override
      public int length() {
        return len;
      }

      @Override
      public char charAt(int index) {
        return ch;
      }

      @Override
      public CharSequence subSequence(int start, int end) {
        return gSingleCharSeq(end - start, ch);
      }

      @Override
      public String toString() {
        char[] buf = new char[len];
        Arrays.fill(buf, ch);
        return new String(buf);
      }
    };
  }

} // Strings
