/*
 * Interned log facilities: each distinct name maps to one shared instance in a concurrent map, so
 * equal names give the same object. A name is either validated directly or derived from a class's
 * package, with a leading egr. removed and dots turned into colons. Facilities are ordered by
 * name.
 */
package egr.eai.fw;

import egr.generic.CType;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LogFacility implements Comparable<LogFacility>
{
    private final String m_name;
    private static final Map<String, LogFacility> s_instances;

    static
    {
        s_instances = new ConcurrentHashMap<>();
    }

    private LogFacility(final String name)
    {
        m_name = name;
    }

    public String toString()
    {
        return m_name;
    }

    public int compareTo(final LogFacility other)
    {
        return m_name.compareTo(other.m_name);
    }

    public static LogFacility get(final String name)
    {
        if (!isValidName(name))
            throw new IllegalArgumentException("name: invalid log facilty");

        return _get(name);
    }

    public static LogFacility get(final Class<?> cls)
    {
        // Example: package egr.eai.fw becomes eai.fw and then eai:fw, which then passes
        // validation.
        String name = cls.getPackage().getName();
        if (name.startsWith("egr."))
            name = name.substring(4);
        return get(name.replace('.', ':'));
    }

    private static LogFacility _get(final String name)
    {
        // computeIfAbsent gives concurrent first requests for a name the same instance.
        return s_instances.computeIfAbsent(name, LogFacility::new);
    }

    // Segments separated by ':' or '::'; each segment starts with a letter or '_'
    // and may contain dots, but neither two dots in a row nor a trailing dot.
    private static boolean isValidName(final String name)
    {
        final CharacterIterator it = new StringCharacterIterator(name);
        char ch = it.current();
        
        while (CType.isAsciiAlpha(ch) || ch == '_')
        {
            char ch0, ch1;

            ch0 = ch;

            while (   CType.isAsciiAlNum((ch1 = it.next()))
                    || ch1 == '_'
                    || (ch1 == '.' && ch0 != '.'))
            {
                ch0 = ch1;
            }

            // ch0 is the last accepted character, so a dot here means either a trailing dot or
            // that a second dot stopped the scan, as in a..b.
            if (ch0 == '.')     // final dot
                return false;
            else if (ch1 != ':')
                return ch1 == '\uFFFF';

            ch = it.next();

            // Skips one extra colon so that :: also separates segments; a third colon is not a
            // segment start, so the loop exits.
            if (ch == ':')
                ch = it.next();
        }

        // Reached when the name, or a segment after a separator, starts with neither a letter nor
        // '_'. Examples are an empty name and a trailing colon.
        return false;
    }

    public static final LogFacility OFML;
    public static final LogFacility OBX;

    /**
     * These bypass validation through _get; both names pass it anyway.
     */
    static
    {
        OFML = _get("OFML");
        OBX = _get("OBX");
    }
}
