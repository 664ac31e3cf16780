/*
 * Holds an immutable pair of a required key and a value, rejecting a null key at construction
 * while allowing a null value.
 */
package egr.eai.fw;

import egr.generic.NullArgumentException;

/**
 * One named item of system or module information, such as a module's file version.
 */
public final class SysInfoAttr
{
    public SysInfoAttr(String key, String value)
    {
        if (key == null) {
            throw new NullArgumentException("key");
        }
        m_key = key;
        m_value = value;
    }

    public String getKey() {
        return m_key;
    }

    public String getValue() {
        return m_value;
    }

    private final String m_key;
    private final String m_value;
}
