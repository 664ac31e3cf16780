package egr.eai.impl.product.catalog.oas;

/**
 * Node kinds stored by ordinal; fromOrdinal maps a stored ordinal back to its constant.
 */
enum NodeType
{
    Folder,
    CatItemProxy;

    static NodeType fromOrdinal (int ordinal)
    {
        try {
            // Negative or too large ordinals end up in the catch and yield null.
            return m_values[ordinal];
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static final NodeType[] m_values = NodeType.values();
}
