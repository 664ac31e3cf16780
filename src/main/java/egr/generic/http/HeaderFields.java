package egr.generic.http;

import egr.generic.CType;
import egr.generic.CharIterator;
import egr.generic.Immutable;
import egr.generic.Pair;
import egr.generic.StringCharIterator;
import egr.generic.Strings;
import egr.generic.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Utility methods for parsing HTTP header fields.
 **/
public final class HeaderFields
{
   private HeaderFields() // static class
   {
   }
   
   /** Parses a field-line. On return, <code>hit.current()</code> is invalid
    *    if, and only if, the end of the string has been reached. The returned
    *    field value will not return leading and trailing optional whitespace.
    *    Case-sensitivity of field name and value is left up to the caller to
    *    handle.</p>
    *
    * @param hit the iterator to parse
    * 
    * @return a Pair whose Key and Value members represent the parsed field-name
    *    and field-value, respectively.
    * @throws ParseException if an issue is encountered
    **/
   public static Pair<String, String> parseFieldLine(CharIterator hit)
      throws ParseException
   {
      // hit.current() becomes the first character that is not a tchar; a name that starts with a
      // non-tchar throws here.
      String name = parseFieldName(hit);
      if (hit.current() != ':') {
         throw newParseException(hit, "':' expected after field name");
      }
      // No whitespace is allowed between the field name and ':'. Whitespace after the colon is
      // skipped before the value.
      skipOptionalWhitespace(hit, hit.next());
      String value = parseFieldValue(hit);
      // parseFieldValue leaves trailing whitespace unconsumed, so it is skipped here and the line
      // must then end. For example, "a: b c \t" yields ("a", "b c").
      if (skipOptionalWhitespace(hit) != '\uffff') {
         throw newParseException(hit, "end-of-line expected after field value");
      }
      return new Pair<String, String>(name, value);
   }

   /** Parses field-name without regard to case. On return,
    *    <code>hit.current()</code> is guaranteed to be either invalid or the
    *    first character after the parsed field name.</p>
    *
    * @param hit the iterator to parse
    *
    * @return the parsed field name
    * @throws ParseException if the field name is not a valid token
    **/
   public static String parseFieldName(CharIterator hit)
      throws ParseException
   {
      return parseToken(hit, hit.current(), "field-name");
   }

   /** Tells whether the given field name is seen as interoperable, that is
    *    matching the pattern
    *    <code>[a-zA-Z][-.a-zA-Z0-9]*</code> on a case-insensitive basis.
    *
    * @param name the field name to check
    * @return <code>true</code> if the field name is interoperable;
    *         <code>false</code> otherwise.
    **/
   public static boolean isInteroperableFieldName(String name)
   {
      CharIterator i = new StringCharIterator(name);
      if (!CType.isAsciiAlpha(i.current())) return false;
      char c;
      // Stops at the first character outside [-.a-zA-Z0-9]. The name is interoperable only if that
      // stop is the end marker.
      while (CType.isAsciiAlNum(c = i.next())
             || c == '-'
             || c == '.') {
      }
      return (c == '\uffff');
   }

   /** Parse field value starting at the current position, and return it as
    *    a String without trailing optional whitespace. If the iterator is not
    *    at a field value character, an empty string is returned and the
    *    method has no effect.
    *
    * @param hit the iterator to parse
    * @return the parsed field value
    **/
   public static String parseFieldValue(CharIterator hit)
   {
      int b = hit.getIndex();
      skipFieldValue(hit);
      return hit.headString(b);
   }

   /** Skips field-value. If upon entry the iterator is not at a field value
    *    character, the method has no effect. Whitespace between value
    *    characters is part of the value; trailing optional whitespace is
    *    not skipped, and <code>hit.current()</code> is left at the first
    *    character after the value.</p>
    *
    * @param hit the iterator to parse
    **/
   public static void skipFieldValue(CharIterator hit)
   {
      if (!isFieldVChar(hit.current())) return;
      char c;
      // Each pass consumes a run of visible characters. On a whitespace run it records where the
      // run starts, so the run can be undone if nothing visible follows it.
      for(;;) {
         while (isFieldVChar(c = hit.next()));
         if (!isOptionalWhitespace(c)) break;
         int b = hit.getIndex();
         while (isOptionalWhitespace(c = hit.next()));
         // The whitespace was trailing, so step back to its first character. For "ab  c " the
         // value is "ab  c" and current() is the final space.
         if (!isFieldVChar(c)) {
            hit.setIndex(b);
            break;
         }
      }
   }

   /** Reaches the next element in a list. If upon entry, the iterator is
    *    not at a valid position, the method does nothing and returns
    *    <code>false</code>. Otherwise, the next element is looked for by
    *    ignoring optional whitespace and tab characters. The list separator
    *    is the comma character.</p>
    *
    * <p>If upon entry, the iterator is at a position after the start of the
    *    sequence, then at least one comma must be encountered. Otherwise,
    *    no comma is expected, and the first element is looked for after any
    *    whitespace.</p>
    *
    * @param hit the iterator to parse
    * 
    * @return <code>true</code> if an element is found; <code>false</code>
    *    if the end of sequence is reached, and the iterator is therefore
    *    set to an invalid position.
    * @throws ParseException if we are not at the start of the sequence and
    *    no separator is found.
    **/
   public static boolean skipToNextElement(CharIterator hit)
      throws ParseException
   {
      // A comma is required only when not at the start. A comma clears the requirement, so ",,a"
      // and "a, ,b" pass, while "a b" throws at 'b'.
      boolean listSeparatorExpected = (hit.getIndex() > hit.getBeginIndex());
      char c = hit.current();
      for(;;) {
         switch (c) {
         case ',':
            listSeparatorExpected = false; // so that empty elements are
                                           //    allowed in a list.
            // Fall through
         case ' ':
         case '\t':
            c = hit.next();
            continue;
         // Reaching the end is not an error even after a trailing comma.
         case '\uffff': return false;
         default: break;
         }
         break;
      }
      if (listSeparatorExpected) {
         throw Util.gNewParseException(hit, "',' expected");
      }
      return true;
   }

   /** Parse <code>media-type</code>.</p>
    *
    * @param hit the iterator to parse
    *
    * @return a Pair whose Key member is the lowercased type/subtype and
    *    whose Value member represents a map of key-value pairs of
    *    parameters. Parameter names are lowercased.
    * @throws ParseException if the entire string does not comply
    **/
   public static Pair<String, Map<String, String>> parseMediaType(
      CharIterator hit)
      throws ParseException
   {
      int b = hit.getIndex();
      if (skipToken(hit, hit.current(), "type") != '/') {
         throw Util.gNewParseException(hit, "'/' expected after type");
      }
      char c = skipToken(hit, hit.next(), "subtype");
      
      // headString(b) covers "type/subtype", so both parts are lowercased together. Parameter
      // values keep their case.
      String type = Strings.gToLower(hit.headString(b));
      Map<String, String> params = Immutable.emptyMap();
      int paramCount = 0;
      while (skipToStartOfParam(hit, c)) {
         String key = parseToken(hit, hit.current(), "parameter-name");
         if (hit.current() != '=') {
            throw Util.gNewParseException(hit, "'=' expected after parameter-name");
         }
         String value;
         if ((c = hit.next()) == '"') value = parseQuotedString(hit, c, false);
         else value = parseToken(hit, c, "parameter-value");
             
         // The first parameter uses a singleton map. The second switches to a LinkedHashMap so
         // that insertion order is kept. A repeated name keeps its last value in the position
         // where it first appeared.
         switch (paramCount++) {
         case 0: params = Immutable.singletonMap(Strings.gToLower(key), value);
            break;
         case 1: params = new LinkedHashMap<String, String>(params);
            // fall through
         default: params.put(Strings.gToLower(key), value);
         }
         c = hit.current();
      }
      // Anything after the parameters other than ';' and whitespace ends here.
      if (hit.current() != '\uffff') {
         throw Util.gNewParseException(hit, "end-of-string expected");
      }
      return new Pair<String, Map<String, String>>(type, params);
   }

   /** Parse an element of the <code>Accept-Encoding</code> field.</p>
    *
    * @param hit the iterator to parse
    * @return a Pair whose Key and Value members represent the parsed
    *    content-codings and rank weight, respectively. The weight is
    *    <code>null</code> if none is given.
    * @throws ParseException
    **/
   public static Pair<String, Short> parseAcceptEncoding(
      CharIterator hit)
      throws ParseException
   {
      char c = hit.current();
      int b = hit.getIndex();
      c = skipToken(hit, c, "codings");
      String codings = hit.headString(b);
      Short weight = null;
      // Only a ';' after optional whitespace starts a weight. Any other trailing character is left
      // for the caller.
      if (c != '\uffff'
          && skipOptionalWhitespace(hit, c) == ';') {
         c = skipOptionalWhitespace(hit, hit.next());
         // The 'q' is case-insensitive. No whitespace is allowed around '='.
         if ((c != 'q' && c != 'Q') || hit.next() != '=') {
            throw Util.gNewParseException(hit, "'q=' expected after ';' in codings weight");
         }
         if ((weight = parseQValue(hit, hit.next())) == null) {
            throw Util.gNewParseException(hit, "invalid qvalue");
         }
      }
      return new Pair<String, Short>(codings, weight);
   }

   /** Skip the 'Cache-Control' field in response messages. It is assumed
    *    that upon entry, the iterator is at the start of the field-value.</p>
    *
    * @param hit the iterator to parse
    *
    * @throws ParseException if the entire string does not comply
    **/
   public static void skipResponseCacheControl(CharIterator hit)
      throws ParseException
   {
      // At least one directive is required, so an empty value throws in parseToken.
      do {
         skipResponseCacheDirective(hit);
      }
      while (skipListDelimiter(hit));
   }

   public static String parseQuotedString(CharIterator hit)
      throws ParseException
   {
      return parseQuotedString(hit, false);
   }

   /** Parse a "quoted-string" element; if <code>strict</code> is set, only
    *    a quotation mark or a backslash may be escaped.
    **/
   public static String parseQuotedString(CharIterator hit, boolean strict)
      throws ParseException
   {
      char c = hit.current();
      if (c != '"') {
         throw newParseException(hit, "'\"' expected");
      }
      return parseQuotedString(hit, c, strict);
   }

   /** Skip a "quoted-string" element. On entry, <code>hit.current()</code>
    *    shall be a quotation mark character. On return,
    *    <code>hit.current()</code> is the character following the closing
    *    quotation mark.</p>
    *
    * @param hit
    * 
    * @throws ParseException
    **/
   public static void skipQuotedString(CharIterator hit)
      throws ParseException
   {
      if (hit.current() != '"') {
         throw newParseException(hit, "'\"' expected");
      }
      char c;
      // Unlike parseQuotedString, this method always applies the strict rule: only '"' and '\\'
      // may be escaped.
      while ((c = hit.next()) != '"') {
         if (!isQuotedText(c)) {
            if (c == '\uffff') {
               throw newParseException(hit, "unexpected end of quoted string");
            }
            if (c != '\\' || !isQuotedPairChar2(c = hit.next())) {
               throw newParseException(hit, "invalid quoted string");
            }
            if (c != '"' && c != '\\') {
               throw newParseException(hit, "invalid use of quoted pair");
            }
         }
      }
      // Moves past the closing quote.
      hit.next();
   }

   public static String parseToken(CharIterator hit)
      throws ParseException
   {
      return parseToken(hit, hit.current(), "tchar");
   }

   /** Parse comma-separated list of tokens into a list.</p>
    *
    * @param hit the iterator to parse
    * @return a collection of tokens parsed thereof
    *
    * @throws ParseException
    **/
   public static List<String> parseTokenList(CharIterator hit)
      throws ParseException
   {
      List<String> tokens = Immutable.emptyList();
      
      int tcount = 0;
      char c = hit.current();
      // Leading commas and whitespace are skipped, and the same happens between tokens, so empty
      // elements are dropped. Empty input returns the immutable empty list.
      while (isOptionalWhitespace(c) || c == ',') {
         c = hit.next();
      }
      while (c != '\uffff') {
         String token = parseToken(hit, c, "token");
         switch (tcount++) {
         case 0:
            tokens = Immutable.singletonList(token);
            break;
         case 1:
            tokens = new ArrayList<String>(tokens);
         default: tokens.add(token);
         }
         while (isOptionalWhitespace(c = hit.current())
                || c == ',') {
            c = hit.next();
         }
      }

      return tokens;
   }

   /* ***  ***  ***  ***  ***  ***  ***  ***  ***  ***  ***  ***  ***  *** */

   private static boolean skipToStartOfParam(CharIterator hit, char c)
      throws ParseException
   {
      // Repeated ';' collapse, so "text/plain;;a=b" parses. A trailing ';' with nothing after it
      // returns false.
      if ((c = skipOptionalWhitespace(hit, c)) != ';') {
         return false;
      }
      while ((c = skipOptionalWhitespace(hit, hit.next())) == ';');
      return (c != '\uffff');
   }

   private static void skipResponseCacheDirective(CharIterator hit)
      throws ParseException
   {
      String directive = parseToken(hit);
      // Directive names match case-insensitively. Any directive not listed is skipped with its value.
      switch (CType.asciiToLower(directive)) {
      case "public":
      case "no-store":
      case "no-transform":
      case "must-revalidate":
      case "proxy-revalidate":
      case "must-understand":
         break;
      case "no-cache":
      case "private":
         skipOptFieldNameListValue(hit);
         break;
      case "max-age":
      case "s-maxage":
         skipDeltaSecondsValue(hit);
         break;
      default:
         skipUnknownDirectiveValue(hit);
         break;
      }
   }

   private static void skipDeltaSecondsValue(CharIterator hit)
      throws ParseException
   {
      if (hit.current() != '=') {
         throw newParseException(hit, "'=' expected");
      }
      // One or more digits are required. The value is not range-checked.
      if (!CType.isAsciiDigit(hit.next())) {
         throw newParseException(hit, "digit expected");
      }
      while (CType.isAsciiDigit(hit.next()));
   }

   private static void skipOptFieldNameListValue(CharIterator hit)
      throws ParseException
   {
      // The value must be a strict quoted-string of comma-separated tokens. A bare token after '='
      // and an empty "" both throw.
      if (hit.current() != '=') return; // nothing to do if no value
      hit.next(); // skip '='

      String quotedFieldNameList = parseQuotedString(hit, true);
      CharIterator fieldNames = new StringCharIterator(quotedFieldNameList);
      do {
         skipToken(fieldNames);
      }
      while (skipListDelimiter(fieldNames));
   }

   private static void skipUnknownDirectiveValue(CharIterator hit)
      throws ParseException
   {
      if (hit.current() != '=') return; // nothing to do if no value

      if (hit.next() == '"') {
         skipQuotedString(hit);
      }
      else {
         skipToken(hit);
      }
   }

   private static boolean skipListDelimiter(CharIterator hit)
      throws ParseException
   {
      char c;
      // Returns false only at the end. Any character other than ',' after the whitespace throws.
      if ((c = skipOptionalWhitespace(hit)) == '\uffff') return false;
      if (c != ',') throw newParseException(hit, "',' expected");
      skipOptionalWhitespace(hit, hit.next());
      return true;
   }

   private static String parseQuotedString(CharIterator hit, char c, boolean strict)
      throws ParseException
   {
      assert c == '"';
      c = hit.next(); // skip start delimiter
      int b = hit.getIndex();
      int qPairCount = 0;
      while (c != '"') {
         // qdtext excludes '"' and '\\'. A backslash must start a quoted-pair, and each pair is
         // counted so the unescaped length is known.
         if (!isQuotedText(c)) {
            if (c == '\uffff') {
               throw Util.gNewParseException(hit, "unexpected end of quoted string");
            }
            if (c != '\\' || (!isQuotedPairChar2(c = hit.next()))) {
               throw Util.gNewParseException(hit, "invalid quoted string");
            }
            if (strict
                && (c != '"' && c != '\\')) {
               throw newParseException(hit, "invalid use of quoted pair");
            }
            ++qPairCount;
         }
         c = hit.next();
      }

      String v;
      if (qPairCount == 0) {
         v = hit.headString(b);
      }
      else {
         // copy the content again, dropping the backslash of each quoted-pair
         int len = hit.getIndex() - b - qPairCount;
         char[] u = new char[len];
         c = hit.setIndex(b);
         for (int i = 0; i < len; ++i) {
            // The backslash is skipped and the escaped character is stored, including a second
            // backslash.
            if (c == '\\') {
               c = hit.next();
            }
            u[i] = c;
            c = hit.next();
         }
         assert c == '"';
         v = new String(u);
      }

      // Leaves current() after the closing quote.
      hit.next(); // skip double quote
      return v;
   }

   /* Parses a qvalue into thousandths; returns null if it exceeds 1. */
   private static Short parseQValue(CharIterator hit, char c)
   {
      if (!CType.isAsciiDigit(c)) return null;
      int q = c - '0';
      // Up to three fraction digits are read. Missing digits are padded with zeros by treating c
      // as the end marker. For example, "0.5" gives 500, "1" gives 1000 and "1.5" gives 1500,
      // which is rejected.
      if (hit.next() == '.' && CType.isAsciiDigit(c = hit.next())) {
         for (int i = 0; i < 3; ++i) {
            q *= 10;
            if (c != '\uffff') {
               q += c - '0';
               if (!CType.isAsciiDigit(c = hit.next())) c = '\uffff';
            }
         }
      }
      else {
         // Reached for "1" and for "1." with no digit after the dot, in which case current() is
         // the character after '.'.
         q *= 1000;
      }
      // Only the range 0..1000 is valid, so returning a Short cannot overflow.
      return (q <= 1000 ? (short)q : null);
   }

   private static String parseToken(CharIterator hit, char c, String what) throws ParseException
   {
      int b = hit.getIndex();
      c = skipToken(hit, c, what);
      return hit.headString(b);
   }

   private static void skipToken(CharIterator hit) throws ParseException
   {
      skipToken(hit, hit.current(), "tchar");
   }

   private static char skipToken(CharIterator hit, char c, String what)
      throws ParseException
   {
      // At least one tchar is required. The returned character is the first one after the token.
      if (!isTChar(c)) {
         throw Util.gNewParseException(hit, "%s expected", what);
      }
      while (isTChar(c = hit.next()));
      return c;
   }

   private static char skipOptionalWhitespace(CharIterator hit)
   {
      return skipOptionalWhitespace(hit, hit.current());
   }

   private static char skipOptionalWhitespace(CharIterator hit, char c)
   {
      while (isOptionalWhitespace(c)) {
         c = hit.next();
      }
      return c;
   }

   private static boolean isOptionalWhitespace(char c)
   {
      return (c == ' ' || c == '\t');
   }

   /* field-vchar: visible character or obs-text */
   private static boolean isFieldVChar(char c)
   {
      return (isVChar(c) || isObsText(c));
   }
   
   /* qdtext: any text character except '"' and '\' */
   private static boolean isQuotedText(char c)
   {
      // Covers tab, space, '!', 0x23-0x5B and 0x5D-0x7E, skipping '"' (0x22) and '\\' (0x5C), plus
      // obs-text.
      return (c >= 0x5d && c <= 0x7e || c >= 0x23 && c <= 0x5b
              || c == 0x20 || c == 0x21 || c == 0x09
              || isObsText(c));
   }

   private static boolean isQuotedPairChar2(char c)
   {
      return (isVChar(c) || c == ' ' || c == '\t' || isObsText(c));
   }

   private static boolean isVChar(char c)
   {
      return (c >= '!' && c <= '~');
   }

   private static boolean isObsText(char c)
   {
      return (c >= 0x80 && c <= 0xFF);
   }

   /* tchar: alphanumeric or one of the listed symbols */
   private static boolean isTChar(char c)
   {
      if (CType.isAsciiAlNum(c)) return true;
      switch (c) {
      case '!':
      case '#':
      case '$':
      case '%':
      case '&':
      case '\'':
      case '*':
      case '+':
      case '-':
      case '.':
      case '^':
      case '_':
      case '`':
      case '|':
      case '~': return true;
      default: return false;
      }
   }

   private static ParseException newParseException(CharIterator hit, String reason)
   {
      // The error offset is the iterator's current index, where the offending character is.
      return new ParseException(reason, hit.getIndex());
   }
}
