package egr.eai.ofml;

import egr.generic.CType;

import java.io.Serializable;

/**
 * Identifies an OFML object by its path within an OFML context.
 */
public final class ObjectPath implements Comparable<ObjectPath>, Serializable
{
    private static final long serialVersionUID = 5205212943590523025L;

    // OFML names are made up of one or more (up to 32767) identifier-like names
    // concatenated by dots; for example: "MyObject", "My.Object", ".My.Obj.Ect", etc.
    //
    // OFML object paths are OFML names prefixed by an OFML context followed by a colon;
    // for example: "fsh@123:MyObject", "fapi:My.Object", etc. They can also be relative,
    // in which case they start with a dot; for example: ".My.Object".
    //
    // m_path is the object path in full and m_colon is the index of the colon within m_path
    // (or -1 if there is none). m_nameCount is the number of names in the OFML object name.
    //
    // NOTE: if m_colon is -1: if m_path starts with a dot, object is relative; otherwise, object path is local.

    private final String m_path;
    /**
     * Stored as shorts. The constructors cast the colon index, and checkName keeps the name count
     * within short range.
     */
    private final short m_colon;
    private final short m_nameCount;

    /**
     * Accepts an absolute path ("context:name"), a local name, or a relative name with one leading
     * dot. An empty string, a trailing dot, two adjacent dots or a name starting with a digit all
     * fail checkName.
     */
    public ObjectPath(String path) throws IllegalArgumentException
    {
        int colonIndex = path.indexOf(':');
        int start;

        if (colonIndex == -1)
        {
            // Local or relative object path.
            start = (path.isEmpty() || path.charAt(0) != '.') ? 0 : 1;
        }
        else
        {
            checkContext(path, colonIndex);
            start = colonIndex + 1;
        }

        short nameCount = checkName(path, start);
        m_path = path;
        m_colon = (short)colonIndex;
        m_nameCount = nameCount;
    }

    /**
     * localPath is checked from index 0, so a leading dot is rejected and the result is never
     * relative. An empty context yields a local path with no colon.
     */
    public ObjectPath(String context, String localPath) throws IllegalArgumentException
    {
        short nameCount = checkName(localPath, 0);
        int length = context.length();

        if (length == 0)
        {
            m_path = localPath;
            m_colon = -1;
            m_nameCount = nameCount;
        }
        else
        {
            checkContext(context, length);
            m_path = context + ':' + localPath;
            m_colon = (short)length;
            m_nameCount = nameCount;
        }
    }

    /**
     * Unlike the String overload, an empty context fails checkContext here.
     */
    public ObjectPath(String context, ObjectPath localPath)
    {
        int length = context.length();
        checkContext(context, length);

        if (!localPath.isLocal()) throw new IllegalArgumentException("'name' is not a local object name");

        m_path = context + ':' + localPath.m_path;
        m_colon = (short)length;
        m_nameCount = (short)localPath.getNameCount();
    }

    private ObjectPath(String path, short colon, short nameCount)
    {
        m_path = path;
        m_colon = colon;
        m_nameCount = nameCount;
    }

    @Override
    public String toString()
    {
        return m_path;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ObjectPath)) return false;

        ObjectPath ob = (ObjectPath)o;
        return m_path.equals(ob.m_path);
    }

    @Override
    public int hashCode()
    {
        return m_path.hashCode();
    }

    @Override
    public int compareTo(ObjectPath o)
    {
        // With the same colon position this is plain string order, consistent with equals. Two
        // absolute paths with different colon positions have different contexts, so only the
        // contexts are compared. Otherwise local and relative paths (colon -1) sort before
        // absolute ones.
        if (m_colon == o.m_colon) return m_path.compareTo(o.m_path);
        if (m_colon != -1 && o.m_colon != -1) return m_path.substring(0, m_colon).compareTo(o.m_path.substring(0, o.m_colon));
        return m_colon - o.m_colon;
    }

    public boolean isAbsolute()
    {
        return (m_colon != -1);
    }

    public boolean isLocal()
    {
        // m_path is never empty, because checkName rejects an empty name.
        return (m_colon == -1 && m_path.charAt(0) != '.');
    }

    public boolean isRelative()
    {
        return (m_colon == -1 && m_path.charAt(0) == '.');
    }

    public String getContext()
    {
        return (m_colon != -1) ? m_path.substring(0, m_colon) : "";
    }

    public OFMLRuntime getOFMLRuntime()
    {
        if (m_colon == -1)
            throw new IllegalStateException("can't determine OFML runtime from local or relative object path");

        OFMLRuntime rt = getOFMLRuntime(m_path, m_colon);
        if (rt == null) throw new AssertionError(); // Verified on construction.
        return rt;
    }

    public static OFMLRuntime getOFMLRuntime(String contextId)
    {
        OFMLRuntime rt = getOFMLRuntime(contextId, contextId.length());
        if (rt == null) throw new IllegalArgumentException("invalid context ID: " + contextId);
        return rt;
    }

    public ObjectPath toLocalPath()
    {
        // The name count carries over unchanged. A local path is returned as is.
        if (m_colon != -1)
            return new ObjectPath(m_path.substring(m_colon + 1), (short)-1, m_nameCount);
        else if (m_path.charAt(0) == '.')
            throw new UnsupportedOperationException("can't convert relative to local path");
        return this;
    }

    public String getLastName()
    {
        return m_path.substring(beginOfLastName());
    }

    public ObjectPath getRoot()
    {
        int i = m_colon + 1;

        // With no colon, i is 0, so a relative path shows up here as its leading dot.
        if (m_path.charAt(i) == '.')
            throw new UnsupportedOperationException("can't return root of relative path");

        // Scans the first name only. The result keeps the context, e.g. "fsh@1:a.b" gives
        // "fsh@1:a" with one name.
        for (int l = m_path.length(); ++i < l; )
        {
            char c = m_path.charAt(i);
            if (!CType.isAsciiAlNum(c) && c != '_') break;
        }

        return new ObjectPath(m_path.substring(0, i), m_colon, (short)1);
    }

    public ObjectPath getParent()
    {
        // i is the dot before the last name. If it is at or before the start of the first name,
        // the path has a single name and has no parent.
        int i = beginOfLastName() - 1;

        if (i <= m_colon + 1)
        {
            assert m_nameCount == 1;
            return null;
        }

        assert m_nameCount > 1;
        return new ObjectPath(m_path.substring(0, i), m_colon, (short)(m_nameCount - 1));
    }

    /**
     * Indices count names, and endIdx is exclusive. A begIdx of -1 on an absolute path keeps the
     * context. Otherwise the result has no colon and is relative if a dot precedes the first name
     * taken. For "fsh@1:a.b.c", (1, 3) gives ".b.c" with 2 names and (0, 1) gives local "a".
     */
    public ObjectPath subpath(int begIdx, int endIdx)
    {
        boolean absPath = (begIdx == -1 && isAbsolute());

        if (absPath) begIdx = 0;
        else if (begIdx < 0 || begIdx >= m_nameCount) throw new IllegalArgumentException("begIdx: out of range");

        if (endIdx <= begIdx || endIdx > m_nameCount)
            throw new IllegalArgumentException("endIdx: out of range");

        String path = m_path;
        int b = prefixLength(); // # chars before object name.
        int i = 0, j = path.indexOf('.', b);

        // Find beginning and end of subpath name.
        while (i++ != begIdx) j = path.indexOf('.', b = j + 1);
        while (i++ != endIdx) j = path.indexOf('.', j + 1);
        if (j == -1) j = path.length(); // Last subpath name case.

        short colon;

        if (absPath)
        {
            b = 0; // Include context and colon in result.
            colon = m_colon;
        }
        else
        {
            // Include a dot preceding the subpath name, if any, so the subpath is relative.
            if (b > 0 && path.charAt(b - 1) == '.') --b;
            colon = -1;
        }

        return new ObjectPath(path.substring(b, j), colon, (short)(endIdx - begIdx));
    }

    public int getNameCount()
    {
        return m_nameCount;
    }

    public String getName(int idx)
    {
        if (idx < 0 || idx >= m_nameCount) throw new IllegalArgumentException("idx: out of range");

        String path = m_path;
        int b, i = prefixLength() - 1; // Position just before the first name.

        do { b = i + 1; i = path.indexOf('.', b); } while (idx-- != 0);

        if (i == -1) i = path.length(); // Last name case.
        return path.substring(b, i);
    }

    /**
     * True only if the first name equals name exactly, so "ab.c" does not start with "a".
     */
    public boolean startsWith(String name)
    {
        int b = prefixLength();
        int n = name.length();
        int i = m_path.indexOf('.', b);
        if (i == -1) i = m_path.length(); // Last name case.
        return (b + n == i) && m_path.regionMatches(b, name, 0, n);
    }

    public boolean startsWith(ObjectPath path)
    {
        int n = path.m_path.length();
        int i;

        // An absolute argument must match this path including its context. Any other argument is
        // compared from just after this path's colon, so a relative argument's leading dot must
        // match literally.
        if (path.isAbsolute())
        {
            // Compare whole paths, including the context.
            if (!m_path.startsWith(path.m_path)) return false;
            i = n;
        }
        else
        {
            // Compare both local parts.
            if (!m_path.regionMatches(m_colon + 1, path.m_path, 0, n)) return false;
            i = (m_colon + 1) + n;
        }

        // Object path objects start-match only if, after the common prefix, there are no more
        // characters or the next character is a dot:
        //
        //  aaa.JSbc.ddd.eee matches aaa.JSbc
        //  aaa.JSbccccc does NOT match aaa.JSbc

        return (i == m_path.length() || m_path.charAt(i) == '.');
    }

    /**
     * True only if the last name equals name exactly.
     */
    public boolean endsWith(String name)
    {
        int b = beginOfLastName();
        int n = name.length();
        return (b + n == m_path.length()) && m_path.regionMatches(b, name, 0, n);
    }

    public static boolean isValidContext(String contextId)
    {
        return isValidContext(contextId, contextId.length());
    }

    private int prefixLength()
    {
        if (m_colon != -1)
            return m_colon + 1;
        return (m_path.charAt(0) != '.') ? 0 : 1;
    }

    private int beginOfLastName()
    {
        // With one name, an absolute path has no dot (contexts never contain one), so lastIndexOf
        // would give 0 instead of colon + 1.
        return (m_nameCount == 1) ? prefixLength() : (m_path.lastIndexOf('.') + 1);
    }

    private static void checkContext(String context, int length)
    {
        if (!isValidContext(context, length))
            throw new IllegalArgumentException("invalid OFML context");
    }

    private static boolean isValidContext(String context, int length)
    {
        return getOFMLRuntime(context, length) != null;
    }

    private static OFMLRuntime getOFMLRuntime(String context, int len)
    {
        OFMLRuntime rt;
        int c0;

        // Valid contexts are "fapi" exactly, or "fsh@"/"jrt@" followed by decimal digits without a
        // leading zero. "fsh@0" and "jrt@10" pass, but "fsh@", "fsh@01" do not. len lets a full
        // path be checked up to its colon.
        if (context.startsWith("fsh@"))
            rt = OFMLRuntime.GF;
        else if (context.startsWith("jrt@"))
            rt = OFMLRuntime.JRT;
        else
            return (len == 4 && context.startsWith("fapi")) ? OFMLRuntime.GF : null;

        if (len < 5) return null;
        // A single digit may be 0. In longer numbers only the first digit must be 1 to 9.
        c0 = (len == 5) ? '0' : '1';

        for (int i = 4; i < len; ++i)
        {
            char c = context.charAt(i);

            if (c < c0 || c > '9')
                return null;

            c0 = '0';
        }

        return rt;
    }

    private static short checkName(String path, int idx)
    {
        // Check if 'path' is made up of one or more OFML names separated by dots and
        // return the number of names found, if so. OFML names follow this grammar:
        //
        //  name: name_bit { '.' name_bit }*
        //  name_bit: { letter | '_' } { letter | digit | '_' }*
        //
        // letter and digit refer to ASCII letters and digits 0~9 only.

        int n = 0;
        int l = path.length();

lb1:    while (idx < l)
        {
            // --- Hereon, idx always points to the start of a name.

            if (!CType.isAsciiAlpha(path.charAt(idx++)))
            {
                if (path.charAt(idx - 1) != '_')
                    break lb1;
            }

            // --- Hereon, idx always points to the character after the latest character read.

            do
            {
                if (idx == l)
                    return (short)(n + 1); // n+1 to count the latest name.

                char c = path.charAt(idx++);

                // A dot ends the current name. For "a." the outer loop then reaches the end with
                // no new name started and throws.
                if (!CType.isAsciiAlNum(c))
                    if (!(c == '_' || c == '.'))
                        break lb1;
            }
            while (path.charAt(idx - 1) != '.');

            // Stops before n + 1 overflows a short. The final return adds one more name, so at
            // most 32767 names fit.
            if (n + 1 == Short.MAX_VALUE)
                break lb1;

            ++n;
        }

        throw new IllegalArgumentException("invalid OFML name");
    }
}
