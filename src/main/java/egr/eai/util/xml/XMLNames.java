package egr.eai.util.xml;

import java.text.CharacterIterator;
import java.text.ParseException;

/**
 * Parses and validates XML names.
 *
 * The utility implements standard symbol parsing and validation methods
 * for XML 1.0 names.
 */
public class XMLNames {

    /**
     * Tests whether a string is a valid NCName.
     * <p>
     * NCName ::= NCnameStartChar {NCnameChar}!
     *
     * @return True if the string is valid!
     */
    public static boolean isNCName(String str) {
        // A null string throws NullPointerException. An empty string is not an NCName.
        int cp = 0;
        int e  = str.length();

        if (cp == e || !isNCNameStartChar(str.charAt(cp++))) {
            return false;
        }
        while (cp < e) {
            if (!isNCNameChar(str.charAt(cp++))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses an NCName.
     * <p>
     * NCName ::= NCnameStartChar {NCnameChar}!
     *
     * @param   it  Character iterator
     *
     * @throws ParseException if the name cannot be parsed. The parsing is
     *  correct if the iterator's index points to the beginning of the name.
     *
     * @return              The NCName
     */
    public static String parseNCName(CharacterIterator it)
        throws ParseException
    {
        StringBuilder name = new StringBuilder();
        // Leading spaces, tabs and line breaks are skipped. Characters after the name are left
        // unread.
        char   ch = skipSpace(it, it.current());

        if (!isNCNameStartChar(ch)) {
            throw new ParseException(
                "NCNameStartChar expected", it.getIndex());
        }
        do {
            name.append(ch);
            // At the end the iterator returns DONE (0xFFFF), which lies outside every name range,
            // so the loop stops. The iterator is left on the first character after the name.
            ch = it.next();

        } while (isNCNameChar(ch));
        return name.toString();
    }

    /**
     * Tests whether a string is a valid QName.
     * <p>
     * QName     ::=   PrefixedName | UnprefixedName
     * PrefixedName  ::=   Prefix ':' LocalPart
     * UnprefixedName    ::=   LocalPart
     * Prefix    ::=   NCName
     * LocalPart ::=   NCName
     *
     * @return True if the string is valid!
     */
    public static boolean isQName(String str) {
        int cp = 0;
        int e  = str.length();

        // Each pass reads one colon-separated part. The result is true only when the string ends
        // inside a part, so "a:b" is true while "a:" and ":a" are false.
        while (cp != e) {
            if (!isNCNameStartChar(str.charAt(cp++))) {
                return false;
            }
            char ch;
            do {
                if (cp == e) {
                    return true;
                }
                ch = str.charAt(cp++);

            } while (isNCNameChar(ch));

            if (ch != ':' || str.indexOf(':') != cp - 1) {
                break;
            }
        }
        return false;
    }

    /**
     * Parses a QName.
     * <p>
     * QName     ::=   PrefixedName | UnprefixedName
     * PrefixedName  ::=   Prefix ':' LocalPart
     * UnprefixedName    ::=   LocalPart
     * Prefix    ::=   NCName
     * LocalPart ::=   NCName
     *
     * @param   it  Character iterator
     *
     * @throws ParseException if the name cannot be parsed. The parsing is
     *  correct if the iterator's index points to the beginning of the name.
     *
     * @return              The QName
     */
    public static String parseQName(CharacterIterator it)
        throws ParseException
    {
        StringBuilder name = new StringBuilder();
        char ch = skipSpace(it, it.current());
        boolean prefixed = false;

        for (;;) {
            if (!isNCNameStartChar(ch)) {
                throw new ParseException(
                    "NCNameStartChar expected", it.getIndex());
            }
            do {
                name.append(ch);
                ch = it.next();

            } while (isNCNameChar(ch));

            // The name must run to the end of the text. For example, "a:b" returns "a:b", "a b"
            // fails with "':' expected" at index 1, and "a:" fails at index 2.
            if (ch == CharacterIterator.DONE) break;
            if (ch != ':') {
                throw new ParseException("':' expected", it.getIndex());
            }
            if (prefixed) throw new ParseException("Only one ':' allowed", it.getIndex());
            prefixed = true;
            ch = it.next();
        }
        return name.toString();
    }

    /**
     * Only static helpers, so no instances are made.
     */
    private XMLNames() { }

    /*-------------------------------------------------------------------------
     * Helpers
     *-------------------------------------------------------------------------
     */

    /**
     * Skips spaces from this character.
     *
     * @param ch    a character to start skipping from
     *
     * @returns ch  the first non-white space character
     */
    private static char skipSpace(CharacterIterator it, char ch) {
        while (isWhiteSpace(ch)) {
            ch = it.next();
        }
        return ch;
    }

    private static boolean isWhiteSpace(char ch) {
        // These are the four XML whitespace characters.
        return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
    }

    private static boolean isNCNameStartChar(char ch) {
        // ASCII is tested first. Other characters fall through to the range table.
        return (ch >= 'a' && ch <= 'z') ||
               (ch >= 'A' && ch <= 'Z') || ch == '_' ||
               _isNCNameStartChar(ch);
    }

    /**
     * [4a] NCNameChar ::= NCNameStartChar | "." | "-" | "_" | [0-9] | #xB7
     *      | [#x0300-#x036F] | [#x203F-#x2040]
     */
    private static boolean isNCNameChar(char ch) {
        return (ch >= 'a' && ch <= 'z') ||
               (ch >= 'A' && ch <= 'Z') ||
               (ch >= '0' && ch <= '9') ||
               ch == '_' || ch == '-' || ch == '.' ||
               _isNCNameChar(ch);
    }

    /**
     * [4] NCNameStartChar ::= [A-Z] | "_" | [a-z] | [#xC0-#xD6] |
     * [#xD8-#xF6] | [#xF8-#x2FF] | [#x370-#x37D] | [#x37F-#x1FFF] |
     * [#x200C-#x200D] | [#x2070-#x218F] | [#x2C00-#x2FEF] |
     * [#x3001-#xD7FF] | [#xF900-#xFDCF] | [#xFDF0-#xFFFD]
     */
    private static boolean _isNCNameStartChar(char ch) {
        // The test is per UTF-16 char, so surrogate halves (0xD800 to 0xDFFF) never match and only
        // characters up to 0xFFFD can appear in a name.
        return (ch >= 0xC0   && ch <= 0xD6)   ||
               (ch >= 0xD8   && ch <= 0xF6)   ||
               (ch >= 0xF8   && ch <= 0x2FF)  ||
               (ch >= 0x370  && ch <= 0x37D)  ||
               (ch >= 0x37F  && ch <= 0x1FFF) ||
               (ch >= 0x200C && ch <= 0x200D) ||
               (ch >= 0x2070 && ch <= 0x218F) ||
               (ch >= 0x2C00 && ch <= 0x2FEF) ||
               (ch >= 0x3001 && ch <= 0xD7FF) ||
               (ch >= 0xF900 && ch <= 0xFDCF) ||
               (ch >= 0xFDF0 && ch <= 0xFFFD);
    }

    /**
     * [4a] NCNameChar ::= NCNameStartChar | "." | "-" | "_" | [0-9] | #xB7
     *      | [#x0300-#x036F] | [#x203F-#x2040]
     */
    private static boolean _isNCNameChar(char ch) {
        return _isNCNameStartChar(ch) || ch == 0xB7 ||
               (ch >= 0x0300 && ch <= 0x036F) ||
               (ch >= 0x203F && ch <= 0x2040);
    }
}
