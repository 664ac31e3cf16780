/*
 * Value object describing one module by path, internal name, base address and key/value
 * attributes. The constructor demands a non-null internal name and an attribute list without null
 * entries; the path may be null.
 */
package egr.eai.fw;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.nio.file.Path;
import java.util.List;

public final class SysInfoModule
{
    public SysInfoModule(
        Path pathName,
        String internalName,
        long baseAddr,
        List<SysInfoAttr> attrs)
    {
        if (internalName == null) {
            throw new NullArgumentException("internalName");
        }
        // A single null element rejects the whole list with the same error as a null list.
        if (attrs == null || attrs.stream().anyMatch(a -> a == null)) {
            throw new NullArgumentException("attrs");
        }
        m_pathName = pathName;
        m_internalName = internalName;
        m_baseAddr = baseAddr;
        m_attrs = Immutable.copy(attrs);
    }

    public Path getPathName() {
        return m_pathName;
    }

    public String getInternalName() {
        return m_internalName;
    }

    public long getBaseAddress() {
        return m_baseAddr;
    }

    public List<SysInfoAttr> getAttributes() {
        return m_attrs;
    }

    /**
     * Linear scan in list order: with duplicate keys the first match wins, and an absent key
     * yields null.
     */
    public String getAttributeValue(String key) {
        for (SysInfoAttr a: m_attrs) {
            if (a.getKey().equals(key)) {
                return a.getValue();
            }
        }
        return null;
    }

    private final Path m_pathName;
    private final String m_internalName;
    private final long m_baseAddr;
    private final ImmutableList<SysInfoAttr> m_attrs;
}

// end of file
