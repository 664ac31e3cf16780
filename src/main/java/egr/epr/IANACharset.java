/*
 * Holds one character-set entry (name, MIBenum, preferred MIME name and aliases) and answers
 * lookups by name, MIME name or alias (ignoring case), or by MIBenum. main reads an XML file of
 * record elements through the first constructor and prints one semicolon-separated line per entry,
 * sorted by MIBenum. At run time loadCharacterSets reads lines in that same format from the
 * class-path resource iana/character-sets.csv, using the parsing constructor. The two static
 * lookup maps are built on the first forName or forMIBenum call and are not changed after that.
 * getJavaCharset maps an entry to a JDK Charset.
 */
package egr.epr;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class IANACharset
{
    private final String m_name;
    private final int m_mibEnum;
    /**
     * m_mimeNameIdx points into this array and CaseInsensitiveSet.contains binary-searches it, so
     * the order is fixed at construction. The first constructor sorts it case-insensitively. The
     * parsing constructor keeps the order of the line, which dump writes already sorted.
     */
    private final String[] m_aliases;
    private final int m_mimeNameIdx;        // -1 означает, что mime name совпадает с name
    private volatile Charset m_javaCharset; // кэш результата getJavaCharset()

    /**
     * Builds an entry from fields read out of the XML. It rejects an empty name or MIME name, a
     * MIBenum of 2 or less, and any empty alias. The MIME name must equal the name or one of the
     * aliases, ignoring case.
     */
    private IANACharset(String name, int mibEnum, String mimeName, Collection<String> aliases)
    {
        if (name.isEmpty()) {
            throw new IllegalArgumentException("no charset name");
        }

        if (mibEnum <= 2) {
            throw new IllegalArgumentException("MIBenum out of range");
        }

        if (mimeName.isEmpty()) {
            throw new IllegalArgumentException("no MIME name");
        }

        // пустые алиасы запрещены, "дубли" и "name" допустимы
        for (String alias : aliases) {
            if (alias.isEmpty()) {
                throw new IllegalArgumentException("empty alias");
            }
        }

        m_name = name;
        m_mibEnum = mibEnum;
        m_aliases = aliases.toArray(new String[aliases.size()]);
        // Sorting has to come before the binary search below. Example: aliases "b" and "A" become
        // ["A", "b"], so a MIME name "B" gets index 1.
        Arrays.sort(m_aliases, String.CASE_INSENSITIVE_ORDER);

        // A MIME name equal to the name is stored as -1, not as an alias index, and getMimeName
        // then falls back to m_name.
        if (mimeName.equalsIgnoreCase(name)) {
            m_mimeNameIdx = -1;
        }
        else {
            m_mimeNameIdx = Arrays.binarySearch(m_aliases, mimeName, String.CASE_INSENSITIVE_ORDER);
            // binarySearch returns a negative value when the MIME name is not among the aliases.
            if (m_mimeNameIdx < 0) {
                throw new IllegalArgumentException("MIME name doesn't match name or alias");
            }
        }
    }

    // экземпляр класса строится из строки
    // <charset-name> ';' <MIBenum> ';' [<MIME-name-idx>] ';' <number-of-aliases> { ';' <alias> }
    // <charset-name> ::= NAME
    // <MIBenum> ::= U_NUMBER
    // <MIME-name-idx> ::= U_NUMBER
    // <number-of-aliases> ::= U_NUMBER
    // <alias> ::= STRING
    // NAME и STRING не могут содержать ';'
    private IANACharset(String s) throws ParseException
    {
        // <name>
        int p = 0;
        final int end = s.length();
        // Scans the name up to the first ';' or the end of the line. Worked example: "X;5;1;2;a;b"
        // gives name X, MIBenum 5, MIME index 1 and aliases a and b, so getMimeName returns "b".
        // "X;5;;0" gives no aliases and MIME name X. Each ParseException offset is a position in
        // the line.
        while (p < end && s.charAt(p) != ';') {
            ++p;
        }
        m_name = s.substring(0, p);
        if (m_name.isEmpty()) {
            throw new ParseException("empty charset name", p);
        }

        // ';'
        if (p == end || s.charAt(p) != ';') {
            throw new ParseException("';' expected", p);
        }

        // <MIBenum>
        final int p2 = skipNumber(s, ++p);
        // skipNumber has already stepped past the ';' and checked that at least one digit follows,
        // so parseNumber sees only digits in [p, p2).
        m_mibEnum = parseNumber(s, p, p2);
        if (m_mibEnum <= 2) {
            throw new ParseException("MIBenum out of range", p);
        }
        p = p2;

        // ';'
        if (p == end || s.charAt(p) != ';') {
            throw new ParseException("';' expected", p);
        }

        // [<mime-name-idx>]
        ++p;
        // An empty field (next char is ';' or the line ends) means the MIME name is the charset
        // name, which is how dump writes index -1.
        if (p == end || s.charAt(p) == ';') {
            m_mimeNameIdx = -1;
        }
        else {
            final int p3 = skipNumber(s, p);
            m_mimeNameIdx = parseNumber(s, p, p3);
            p = p3;
        }

        // ';'
        if (p == end || s.charAt(p) != ';') {
            throw new ParseException("';' expected", p);
        }

        // <number-of-aliases>
        ++p;
        final int p4 = skipNumber(s, p);
        final int nAliases = parseNumber(s, p, p4);
        p = p4;
        // -1 always passes, because parseNumber never returns a negative count.
        if (m_mimeNameIdx >= nAliases) {
            throw new ParseException("mime name index out of range", p);
        }

        // { ';' <alias> }
        m_aliases = new String[nAliases];
        // Exactly nAliases fields must follow, each after a ';'. Fewer fails with "';' expected".
        // More leaves p at a ';' and fails with "end of line expected".
        for (int i = 0; i < nAliases; ++i) {
            // ';'
            if (p == end || s.charAt(p) != ';') {
                throw new ParseException("';' expected", p);
            }

            // <alias>
            final int first = ++p;
            while (p != end && s.charAt(p) != ';') {
                ++p;
            }
            m_aliases[i] = s.substring(first, p);

            if (m_aliases[i].isEmpty()) {
                throw new ParseException("empty charset alias", p);
            }
        }

        if (p != end) {
            throw new ParseException("end of line expected", p);
        }
    }

    public String getName()
    {
        return m_name;
    }

    public int getMIBenum()
    {
        return m_mibEnum;
    }

    public String getMimeName()
    {
        return m_mimeNameIdx < 0 ? m_name : m_aliases[m_mimeNameIdx];
    }

    public Set<String> getAliases()
    {
        // A new view on each call, not a copy of the array. Iteration follows the stored order.
        // add and iterator removal throw UnsupportedOperationException.
        return new CaseInsensitiveSet();
    }

    public Charset getJavaCharset()
    {
        // Tries the name first, then the MIME name when it differs, and caches the first hit. When
        // the JDK knows neither name, null is stored, so the lookup is repeated on every later
        // call. Concurrent first calls may both look up before either stores.
        var charset = m_javaCharset;
        if (charset == null) {
            // 1-я попытка - имя
            charset = getJavaCharsetForName(m_name);
            if (charset == null) {
                if (m_mimeNameIdx >= 0) {
                    // 2-я попытка - mime-name
                    charset = getJavaCharsetForName(m_aliases[m_mimeNameIdx]);
                }
            }

            m_javaCharset = charset;
        }

        return charset;
    }

    /**
     * Both are null until loadCharacterSets publishes them. s_byName ignores case and holds names,
     * MIME names and aliases. s_byMIBenum holds one entry per MIBenum.
     */
    private static volatile TreeMap<String, IANACharset> s_byName;
    private static volatile HashMap<Integer, IANACharset> s_byMIBenum;

    public static IANACharset forName(String name)
    {
        // Double-checked lazy loading: the volatile read skips locking once the maps exist, and
        // loadCharacterSets locks and checks again. An unknown name yields null.
        var byName = s_byName;
        if (byName == null) {
            loadCharacterSets();
            byName = s_byName;
        }

        return byName.get(name);
    }

    public static IANACharset forMIBenum(int mibEnum)
    {
        // Values of 2 or less are rejected before any loading, since neither constructor admits
        // them.
        if (mibEnum <= 2) {
            throw new IllegalArgumentException("MIBenum out of range");
        }

        // s_byMIBenum is published after s_byName. A caller that still sees null enters the
        // synchronized loader and waits until both maps are set.
        var byMIBenum = s_byMIBenum;
        if (byMIBenum == null) {
            loadCharacterSets();
            byMIBenum = s_byMIBenum;
        }

        return byMIBenum.get(mibEnum);
    }

    private static synchronized void loadCharacterSets()
    {
        // Checked again under the lock, because another thread may have finished loading while
        // this one waited.
        if (s_byName != null) {
            return;
        }

        try {
            // The maps are filled as locals and published only at the end, so readers never see a
            // half-filled map.
            var byName = new TreeMap<String, IANACharset>(String.CASE_INSENSITIVE_ORDER);
            var byMIBenum = new HashMap<Integer, IANACharset>();

            try (InputStream ins = IANACharset.class.getResourceAsStream("iana/character-sets.csv")) {
                // Every line must parse, a blank one included, since an empty name throws
                // ParseException.
                var reader = new BufferedReader(new InputStreamReader(ins, "US-ASCII"));

                IANACharset charset;
                String s;
                while ((s = reader.readLine()) != null) {
                    charset = new IANACharset(s);
                    // MIBenum is the primary key, so a second line with the same number aborts
                    // loading.
                    if (byMIBenum.put(charset.getMIBenum(), charset) != null) {
                        throw new Exception("duplicate MIBenum: " + charset.getMIBenum());
                    }
                }
            }

            String name, mimeName;

            // Names and MIME names of all entries go in first, in their own pass, so the alias
            // pass can tell an alias that matches another entry's name from a real clash. Both
            // must be unique across all entries, ignoring case.
            for (var charset : byMIBenum.values()) {
                name = charset.getName();
                mimeName = charset.getMimeName();
                if (byName.put(name, charset) != null) {
                    throw new Exception("duplicate charset name: " + name);
                }
                // Without this check the second put would report the entry as a duplicate of
                // itself.
                if (!name.equalsIgnoreCase(mimeName)) {
                    if (byName.put(mimeName, charset) != null) {
                        throw new Exception("duplicate charset name: " + mimeName);
                    }
                }
            }

            String alias;

            for (var charset : byMIBenum.values()) {
                for (var it = charset.getAliases().iterator(); it.hasNext(); ) {
                    alias = it.next();

                    // A new alias maps to its charset. A key that is already known keeps its
                    // mapping: it is allowed when it is the mapped entry's name or MIME name, and
                    // otherwise loading fails. Example: entry A with alias "x" and entry B named
                    // "x" leaves "x" mapped to B.
                    if (!byName.containsKey(alias)) {
                        byName.put(alias, charset);
                    }
                    else {
                        // алиас, совпадающий с именем или mime-name другого набора, допустим
                        var withSameName = byName.get(alias);
                        if (withSameName != null &&
                            !withSameName.getName().equalsIgnoreCase(alias) &&
                            !withSameName.getMimeName().equalsIgnoreCase(alias))
                        {
                            throw new Exception("duplicate charset alias: " + alias);
                        }
                    }
                }
            }

            s_byName = byName;
            s_byMIBenum = byMIBenum;
        }
        catch (Exception e) {
            // Any failure, from a malformed line to a duplicate, prints the stack trace and ends
            // the JVM with status 1, so the lookups never return with the maps unset.
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }

    /**
     * Writes the line format the parsing constructor reads, with index -1 as an empty field.
     * Example: name X, MIBenum 5, index -1 and no aliases prints "X;5;;0".
     */
    private void dump(PrintStream out) throws IOException
    {
        // <charset-name> ';' <MIBenum> ';' [<MIME-name-idx>] ';' <number-of-aliases> { ';' <alias> }

        out.append(m_name);
        out.append(';').append(Integer.toString(m_mibEnum)).append(';');
        if (m_mimeNameIdx >= 0) { out.append(Integer.toString(m_mimeNameIdx)); }
        out.append(';').append(Integer.toString(m_aliases.length));
        for (var alias : m_aliases) {
            out.append(';').append(alias);
        }
        out.println();
    }

    private static Charset getJavaCharsetForName(String name)
    {
        // Returns null instead of throwing when the name is illegal or unsupported, so
        // getJavaCharset can try its next name.
        try {
            return Charset.forName(name);
        }
        catch (IllegalCharsetNameException | UnsupportedCharsetException ignore) {
            return null;
        }
    }

    public static void main(String[] args)
    {
        // Converts the XML file named by args[0]. Each record element supplies name, value (the
        // MIBenum), preferred_alias and alias. The entries are sorted by MIBenum and printed to
        // standard output. A failure while reading prints a stack trace and writes no lines.
        try {
            var list = new ArrayList<IANACharset>();

            try (var ins = new FileInputStream(args[0])) {
                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setCoalescing(true);
                factory.setIgnoringComments(true);
                // внешние сущности и DTD не загружаются
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setXIncludeAware(false);
                final DocumentBuilder builder = factory.newDocumentBuilder();
                final Document document = builder.parse(ins);

                NodeList records = document.getElementsByTagName("record");
                list.ensureCapacity(records.getLength());

                // One list is reused for every record; clearing it per record is enough because
                // the constructor copies it into its own array.
                ArrayList<String> aliases = new ArrayList<>();

                for (int nRec = 0, end_nRec = records.getLength(); nRec < end_nRec; ++nRec) {
                    final var rec = (Element) records.item(nRec);
                    final String name = getTextContent(rec, "name");
                    // A missing value yields "" and Integer.parseInt throws, which ends the whole
                    // run.
                    final int mibEnum = Integer.parseInt(getTextContent(rec, "value"));
                    String mimeName = getTextContent(rec, "preferred_alias");
                    aliases.clear();
                    // getDescendants finds alias elements at any depth below the record, not only
                    // direct children.
                    for (var alias_it = getDescendants(rec, "alias"); alias_it.hasNext(); ) {
                        aliases.add(alias_it.next().getTextContent());
                    }

                    // A record with no preferred_alias uses its name, which the constructor then
                    // stores as index -1.
                    if (mimeName.isEmpty()) { // нет preferred_alias
                        mimeName = name;
                    }

                    list.add(new IANACharset(name, mibEnum, mimeName, aliases));
                }
            }

            var mibEnumOrder = (Comparator<IANACharset>) (c1, c2) -> {
                return Integer.compare(c1.getMIBenum(), c2.getMIBenum());
            };

            list.sort(mibEnumOrder);

            for (var charset : list) {
                charset.dump(System.out);
            }
        }
        catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Searches all descendants of rec. It returns "" when the tag is absent and the text when
     * there is exactly one. Two or more throw AssertionError, which main's catch of Exception does
     * not handle.
     */
    private static String getTextContent(Element rec, String name)
    {
        var l = rec.getElementsByTagName(name);
        int len = l.getLength();

        if (len == 0) {
            return "";
        }

        if (len != 1) {
            throw new AssertionError();
        }

        return l.item(0).getTextContent();
    }

    private static Iterator<Element> getDescendants(Element rec, String name)
    {
        // The length is read once when the iterator is made. next() throws NoSuchElementException
        // past the end. remove uses Iterator's default, which throws
        // UnsupportedOperationException.
        NodeList children = rec.getElementsByTagName(name);

        return new Iterator<Element>() {
            private final int m_length = children.getLength();
            private int m_next = 0;

            @Override
            public boolean hasNext() {
                return m_next < m_length;
            }

            @Override
            public Element next() {
                Node e = children.item(m_next);

                if (e == null) {
                    throw new NoSuchElementException();
                }

                ++m_next;
                return (Element) e;
            }
        };
    }

    /**
     * Returns the index just past a run of ASCII digits starting at p, and needs at least one
     * digit. Example: "12;x" from 0 returns 2. Signs and spaces are not accepted.
     */
    private static int skipNumber(String s, int p) throws ParseException
    {
        final int end = s.length();
        char c;
        if (p == end || (c = s.charAt(p)) < '0' || c > '9') {
            throw new ParseException("decimal digit expected", p);
        }
        while (++p < end && (c = s.charAt(p)) >= '0' && c <= '9') {
        }
        return p;
    }

    private static int parseNumber(String s, int first, int afterLast) throws ParseException
    {
        // Accumulates digits already checked by skipNumber. A wrap past Integer.MAX_VALUE that
        // turns the value negative raises ParseException. Example: "2147483648" fails at its last
        // digit.
        int n = 0;
        for (int p = first; p < afterLast; ++p) {
            n = n * 10 + (s.charAt(p) - '0');
            if (n < 0) {
                throw new ParseException("number out of range", p);
            }
        }
        return n;
    }

    /**
     * Walks m_aliases in stored order and refuses removal.
     */
    private final class AliasIterator implements Iterator<String>
    {
        private int m_index;

        @Override
        public boolean hasNext()
        {
            return m_index != m_aliases.length;
        }

        @Override
        public String next()
        {
            if (m_index == m_aliases.length) {
                throw new NoSuchElementException();
            }
            return m_aliases[m_index++];
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * contains is a case-insensitive binary search, so it needs m_aliases sorted with
     * String.CASE_INSENSITIVE_ORDER. The other Set methods come from AbstractSet and go through
     * the iterator.
     */
    private final class CaseInsensitiveSet extends AbstractSet<String>
    {
        @Override
        public Iterator<String> iterator()
        {
            return new AliasIterator();
        }

        @Override
        public int size()
        {
            return m_aliases.length;
        }

        @Override
        public boolean contains(Object o)
        {
            return o instanceof String && Arrays.binarySearch(m_aliases, (String) o, String.CASE_INSENSITIVE_ORDER) >= 0;
        }
    }

}
