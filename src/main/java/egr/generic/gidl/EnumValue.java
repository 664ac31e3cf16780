/*
 * Holds one enum constant whose name must pass the identifier check and whose id must be
 * non-negative; both are validated on construction and never change afterwards.
 */
package egr.generic.gidl;

public final class EnumValue {
    public EnumValue(String name, int id)
    {
        if (!Util.isIdentifier(name))
        {
            throw new IllegalArgumentException("name: invalid identifier");
        }
        if (id < 0)
        {
            throw new IllegalArgumentException("id: must not be negative");
        }
        m_name = name;
        m_id = id;
    }

    public String getName()
    {
        return m_name;
    }

    public int getId()
    {
        return m_id;
    }

    // For internal use only.
    private final String m_name;
    private final int m_id;
}
