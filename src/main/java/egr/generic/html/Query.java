package egr.generic.html;

import egr.generic.CodePointIterator;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.net.URI;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents a query as a collection of name/value pairs (tuples).
 */
public final class Query implements Map<String,String> {

    /**
     * Constructs an empty query.
     */
    public Query() {
    }

    /**
     * Initializes the query with the parsed URI query component as a list of name/value pairs (tuples).
     *
     * @param   uri     the URI
     */
    public Query(URI uri) {
        // getRawQuery keeps the escapes, so an encoded '&' or '=' (%26, %3D) is not taken as a
        // delimiter.
        this(Strings.gEnsureNonNull(uri.getRawQuery()));
    }

    /**
     * Initializes the query with the parsed query component as a list of name/value pairs (tuples).
     * Both name and value strings are percent-decoded. The '+' character is replaced by space.
     *
     * @param   queryString     the query string
     * @see     #percentDecode(String)              Converts a percent-encoded string to its decoded version
     */
    public Query(String queryString) {
        final CharacterIterator it = new StringCharacterIterator(queryString);

        for (char c = it.current();  c != CharacterIterator.DONE;  c = it.next()) {
            final int i0 = it.getIndex();
            String key, value;

            // advance to the next '&' or the end of the string
            while (c != '&' && (c = it.next()) != CharacterIterator.DONE) ;

            String tpl = queryString.substring(i0, it.getIndex());
            // Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c".
            int delim = tpl.indexOf('=');

            if (delim == -1) {
                // '+' becomes a space before percent-decoding, so "%2B" still yields a literal
                // '+'.
                key = percentDecode(tpl.replace('+', ' '));
                value = null;
            }
            else {
                key = percentDecode(tpl.substring(0, delim).replace('+', ' '));
                value = percentDecode(tpl.substring(delim + 1).replace('+', ' '));
            }

            // For a repeated name the first value wins.
            m_tuples.putIfAbsent(key, value);
        }
    }

    /**
     * Returns a string representation of the query.
     *
     * @return  the string representation of the query
     */
    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * Returns a string representation of the query in which non-ASCII characters are
     * percent-encoded as well.
     *
     * @return  the ASCII string representation of the query
     */
    public String toASCIIString() {
        return toString(true);
    }

    /**
     * Indicates whether to objects are equal.
     *
     * @param   obj     an object
     * @return          <code>true</code> if the objects are equal; <code>false</code> otherwise
     * @see     #hashCode                           Returns the hash code of the query
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Map)) return false;

        // Equal to any Map with the same entries, as the Map contract requires. hashCode uses the
        // same map, so the two stay consistent.
        return m_tuples == obj || m_tuples.equals(obj);
    }

    /**
     * Gets the hash code of the query.
     *
     * @return  the hash code of the query
     * @see     #equals(Object)                     Indicates whether two objects are equal
     */
    @Override
    public int hashCode() {
        return m_tuples.hashCode();
    }

    /**
     * Gets the size of the query; i.e., the number of tuples.
     *
     * @return  the number of tuples
     * @see     #isEmpty                            Whether the size is 0
     */
    @Override
    public int size() {
        return m_tuples.size();
    }

    /**
     * Indicates whether the query contains no tuples.
     *
     * @return  <code>true</code> if the query contains no tuples; <code>false</code> otherwise
     * @see     #size                               Gets the size of the query
     */
    @Override
    public boolean isEmpty() {
        return m_tuples.isEmpty();
    }

    /**
     * Indicates whether any tuple has the specified name.
     *
     * @param   name    the name
     * @return          <code>true</code> if a tuple with the specified name exists; <code>false</code> otherwise
     */
    @Override
    public boolean containsKey(Object name) {
        return m_tuples.containsKey(name);
    }

    /**
     * Indicates whether any tuple has the specified value.
     *
     * @param   value   the value
     * @return          <code>true</code> if the value is associated with any tuple; <code>false</code> otherwise
     */
    @Override
    public boolean containsValue(Object value) {
        return m_tuples.containsValue(value);
    }

    /**
     * Gets the value for a given tuple name.
     *
     * @param   name    the name
     * @return          the value of the tuple with the specified name or <code>null</code> if
     *                  no such tuple exists
     */
    @Override
    public String get(Object name) {
        return m_tuples.get(name);
    }

    /**
     * Sets the value for a tuple name.
     *
     * @param   name    the tuple name
     * @param   value   the tuple value
     * @return          the previous value associated with the tuple
     */
    @Override
    public String put(String name, String value) {
        // Null names are rejected. A null value is allowed and means a tuple written without '='.
        if (name == null) throw new NullArgumentException("key");

        return m_tuples.put(name, value);
    }

    /**
     * Removes the tuple with the specified name.
     *
     * @param   name    the name
     * @return          the value of the tuple with the specified name or <code>null</code> if
     *                  no such tuple exists
     */
    @Override
    public String remove(Object name) {
        return m_tuples.remove(name);
    }

    /**
     * Copies all tuples from the specified map to this map.
     *
     * @param   m           the map
     * @throws  NullArgumentException   if any key in <code>m</code> is <code>null</code>
     */
    @Override
    public void putAll(Map<? extends String,? extends String> m) {
        // All keys are checked before copying, so a rejected map leaves the query unchanged.
        for (Entry<? extends String,? extends String> kvp : m.entrySet()) {
            if (kvp.getKey() == null) throw new NullArgumentException("m");
        }

        m_tuples.putAll(m);
    }

    /**
     * Removes all tuples from the query.
     */
    @Override
    public void clear() {
        m_tuples.clear();
    }

    /**
     * Gets a set view of the keys contained in this map. The set's iterator returns the keys in
     * the order in which they appear in the query.
     *
     * @return  list of names of all tuples
     */
    @Override
    public Set<String> keySet() {
        return m_tuples.keySet();
    }

    /**
     * Gets a collection view of the tuple values contained in this map. The collection's iterator
     * returns the values in the order in which the tuples appear in the query.
     *
     * @return  list of values of all tuples
     */
    @Override
    public Collection<String> values() {
        return m_tuples.values();
    }

    /**
     * Gets a set view of the mappings contained in this map. A map entry with a
     * value <code>null</code> represents a tuple without assignment operator.
     *
     * @return                  the set view of all tuples
     */
    @Override
    public Set<Entry<String,String>> entrySet() {
        return m_tuples.entrySet();
    }

    /**
     * Replaces the query component of a URI with this query.
     *
     * @param   uri     the URI to modify
     * @return          a new URI whose query component matches this query
     * @throws  NullPointerException    <code>uri</code> is <code>null</code>
     */
    public URI replaceQuery(URI uri) {
        String u = uri.toString();
        int qm = u.indexOf('?');
        int fragStart = u.indexOf('#');
        // A '?' after the first '#' belongs to the fragment, not the query.
        if (fragStart != -1 && qm > fragStart) qm = -1;
        String newQry = toString();

        // With no query to write and none present, the same URI is returned.
        if (newQry.isEmpty() && qm == -1) return uri;

        String base, newFrag;
        // '#' is searched after the '?', or from 0 when there is no '?'.
        int hash = u.indexOf('#', qm + 1);

        if (hash == -1) {
            base = qm == -1 ? u : u.substring(0, qm);
            newFrag = "";
        }
        else {
            base = qm == -1 ? u.substring(0, hash) : u.substring(0, qm);
            newFrag = u.substring(hash);
        }

        if (newQry.isEmpty()) newQry = newFrag.isEmpty() ? base : base + newFrag;
        else newQry = base + '?' + newQry + newFrag;

        // URI.create throws IllegalArgumentException if the result is not a valid URI.
        return URI.create(newQry);
    }

    /**
     * Percent-decodes a string.
     *
     * @param   s       the string
     * @return          the decoded string. If no percent decoding is required, the original string
     *                  is returned, the decoded string otherwise.
     * @throws  NullPointerException    if <code>s</code> is <code>null</code>
     */
    public static String percentDecode(String s) {
        // Returns the argument itself when no '%' is followed by two hex digits.
        if (!containsPercentEncoding(s)) return s;

        StringBuilder buf = new StringBuilder(s.length());

        percentDecode(buf, s);

        return buf.toString();
    }

    /**
     * Percent-decodes a string by appending the result to the passed string buffer.
     *
     * @param   buf     the character buffer (will not be reset)
     * @param   s       the string
     * @throws  NullPointerException    <code>s</code> is <code>null</code>
     */
    public static void percentDecode(StringBuilder buf, String s) {
        CharacterIterator it = new StringCharacterIterator(s);

        for (char c = it.current();  c != CharacterIterator.DONE;  c = it.next()) {
            // A '%' not followed by two hex digits is copied as is. One decoded code point may
            // consume several %XX groups. The iterator is left on the last character consumed, so
            // the loop's next() moves past it.
            if (c != '%' || !isPercentEncoding(s, it.getIndex())) buf.append(c);
            else buf.appendCodePoint(percentDecodeCodePoint(it));
        }
    }

    /**
     * Percent-encodes a string by appending the result to the passed string buffer.
     *
     * @param   buf     the string buffer
     * @param   s       the string
     * @param   asciiOnly   whether non-ASCII characters are percent-encoded as UTF-8 bytes
     * @throws  NullPointerException    <code>buf</code> or <code>s</code> is <code>null</code>
     */
    public static void percentEncode(StringBuilder buf, String s, boolean asciiOnly) {
        // Appends s unchanged when no character needs encoding.
        if (!needsPercentEncoding(s, asciiOnly)) {
            buf.append(s);
            return;
        }

        CodePointIterator it = new CodePointIterator(new StringCharacterIterator(s));

        for (int c = it.current();  c != CharacterIterator.DONE;  c = it.next()) {
            if (!needsPercentEncoding(c, asciiOnly)) buf.appendCodePoint(c);
            else if (c == ' ') buf.append('+');
            else percentEncode(buf, c, asciiOnly);
        }
    }

    /**
     * Returns a string representation of the name/value pairs where the string is always one of
     * these forms: <ul>
     *     <li>the empty string (no name/value pairs)</li>
     *     <li>name=value</li>
     *     <li>name1=value1&name2=value2&name3=value3</li>
     * </ul>
     *
     * @param   asciiOnly   Whether the returned string is an ASCII string
     * @return  the string representation of the name/value pairs
     */
    private String toString(boolean asciiOnly) {
        // Tuples are written in insertion order.
        if (m_tuples.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        String name;
        String value;

        for (Entry<String,String> kvp : m_tuples.entrySet()) {
            name = kvp.getKey();
            value = kvp.getValue();

            if (sb.length() != 0) sb.append('&');
            percentEncode(sb, name, asciiOnly);
            // A null value is written without '=' and an empty value as "name=", so both parse
            // back the same.
            if (value != null) {
                sb.append('=');
                percentEncode(sb, value, asciiOnly);
            }
        }

        return sb.toString();
    }

    // --------------------------------------------------------------------------------------------
    // Private Methods
    // --------------------------------------------------------------------------------------------

    private static int percentDecodeCodePoint(CharacterIterator it) {
        int c;

        c = percentDecodeByte(it);
        // The caller has already checked isPercentEncoding, so the first byte decodes.
        assert c >= 0;

        // The lead byte sets how many continuation bytes follow and the smallest code point
        // allowed for that length. Example: for "%C3%A9", 0xC3 & 0x1F = 3, 0xA9 & 0x3F = 0x29, and
        // (3 << 6) | 0x29 = 0xE9.
        if (c <= 127) return c;

        int count, min;

        if ((c & 0xE0) == 0xC0) {
            count = 1;
            c &= 0x1F;
            min = 0x0080;
        }
        else if ((c & 0xF0) == 0xE0) {
            count = 2;
            c &= 0x0F;
            min = 0x0800;
        }
        else if ((c & 0xF8) == 0xF0) {
            count = 3;
            c &= 0x07;
            min = 0x10000;
        }
        else return 0xFFFD;

        int mark, b;

        for (int i = 0;  i < count;  ++i) {
            it.next();
            mark = it.getIndex();
            if ((b = percentDecodeByte(it)) < 0 || (b & 0xC0) != 0x80) {
                it.setIndex(mark - 1);
                return 0xFFFD;
            }
            c = (c << 6) | (b & 0x3F);
        }

        // Overlong forms, such as "%C0%80" decoding to 0, surrogate code points and values above
        // U+10FFFF become U+FFFD.
        if (c < min || isSurrogate(c) || c > Character.MAX_CODE_POINT) c = 0xFFFD;

        return c;
    }

    private static int percentDecodeByte(CharacterIterator it) {
        if (it.current() != '%') return -1;

        int mark;
        int x, y;

        mark = it.getIndex();
        x = hexDigit(it.next());
        y = hexDigit(it.next());
        // hexDigit returns -1 for a non-digit or DONE, and either -1 makes the OR negative.
        if ((x | y) < 0) {
            it.setIndex(mark);
            return -1;
        }

        // The result is 0 to 255. The iterator is left on the second hex digit.
        return (x << 4) | y;
    }

    private static boolean containsPercentEncoding(String s) {
        int i = s.indexOf('%');
        if (i == -1) return false;

        do {
            if (isPercentEncoding(s, i)) return true;
            i = s.indexOf('%', i + 1);
        } while (i != -1);

        return false;
    }

    private static boolean isPercentEncoding(String s, int i) {
        assert s.charAt(i) == '%';
        // Checking i + 2 < length keeps charAt in range for a '%' near the end.
        return i + 2 < s.length() && isHexDigit(s.charAt(i + 1)) && isHexDigit(s.charAt(i + 2));
    }

    private static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
    }

    private static int hexDigit(char ch) {
        if (ch >= '0' && ch <= '9') return ch - '0';
        if (ch >= 'A' && ch <= 'F') return ch - 'A' + 10;
        if (ch >= 'a' && ch <= 'f') return ch - 'a' + 10;
        return -1;
    }

    private static boolean needsPercentEncoding(String s, boolean asciiOnly) {
        for (int i = 0, n = s.length();  i < n;  ++i) {
            char ch = s.charAt(i);
            if (ch < ' ' || (ch < 127 && FORM_PCT_ENC_SET.indexOf(ch) != -1)) return true;
            // Any surrogate, paired or not, sends the string to the per-code-point pass, which
            // decides per code point.
            if (ch >= 127 && (ch == 127 || asciiOnly || isSurrogate(ch))) return true;
        }

        return false;
    }

    private static boolean needsPercentEncoding(int cp, boolean asciiOnly) {
        if (cp < 127) return cp < ' ' || FORM_PCT_ENC_SET.indexOf(cp) != -1;
        return cp == 127 || asciiOnly || isSurrogate(cp);
    }

    private static void percentEncode(StringBuilder buf, int cp, boolean asciiOnly) {
        // ASCII needs one escape, for example '&' becomes "%26".
        if (cp < 128) {
            percentEncodeByte(buf, cp);
            return;
        }

        // A lone surrogate becomes U+FFFD, written raw or as UTF-8 escapes.
        if (isSurrogate(cp)) cp = 0xFFFD;

        if (!asciiOnly) {
            buf.appendCodePoint(cp);
            return;
        }

        // Writes the UTF-8 bytes. Example: U+20AC gives %E2%82%AC.
        if (cp < 2048) percentEncodeByte(buf, 0xC0 | (cp >> 6));
        else {
            if (cp < 65536) percentEncodeByte(buf, 0xE0 | (cp >> 12));
            else {
                percentEncodeByte(buf, 0xF0 | (cp >> 18));
                percentEncodeByte(buf, 0x80 | ((cp >> 12) & 63));
            }
            percentEncodeByte(buf, 0x80 | ((cp >> 6) & 63));
        }
        percentEncodeByte(buf, 0x80 | (cp & 63));
    }

    private static void percentEncodeByte(StringBuilder buf, int b) {
        buf.append('%');
        buf.append(forHexDigit(b >> 4));
        buf.append(forHexDigit(b & 15));
    }

    private static char forHexDigit(int d) {
        assert d >= 0 && d < 16;
        return (char) (d < 10 ? '0' + d : 'A' + (d - 10));
    }

    private static boolean isSurrogate(int cp) {
        return cp >= Character.MIN_SURROGATE && cp <= Character.MAX_SURROGATE;
    }

    // --------------------------------------------------------------------------------------------
    // Member Variables
    // --------------------------------------------------------------------------------------------

    private final LinkedHashMap<String,String> m_tuples = new LinkedHashMap<>();

    // --------------------------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------------------------

    private static final String QUERY_PCT_ENC_SET = " \"#<>";
    private static final String PATH_PCT_ENC_SET = " \"#<>?`{}";
    private static final String USERINFO_PCT_ENC_SET = " \"#<>?`{}/:;=@[\\]^|";
    private static final String COMPONENT_PCT_ENC_SET = " \"#<>?`{}/:;=@[\\]^|$%&+,";
    /**
     * Contains '%', '&', '=' and '+', so encoded names and values parse back through the
     * constructor unchanged.
     */
    private static final String FORM_PCT_ENC_SET = " \"#<>?`{}/:;=@[\\]^|$%&+,!'()~";
}
