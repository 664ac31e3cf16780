package egr.ebase.db;

/**
 * Description of a table column.
 */
public final class FieldDescription {
    private final String m_name;
    private final FieldType m_ftype;
    private final ValueType m_vtype;
    private final int m_size;
    private final int m_offs;
    private final boolean m_hasLink;
    private final IndexType m_idxType;
    private final int m_htabLen;
    private final long m_htabOffs;
    private final long m_idxOffs;


    FieldDescription(
        final String name,
        final FieldType ftype,
        final int size,
        final int offs,
        final boolean hasLink,
        final IndexType idxType,
        final int htabLen,
        final long htabOffs,
        final long idxOffs)
    {
        assert name != null;
        assert ftype != null;
        assert idxType != null;

        m_name = name;
        m_ftype = ftype;
        // The value type is derived once from ftype and never stored separately by callers.
        m_vtype = ftype.getValueType();
        m_size = size;
        m_offs = offs;
        m_hasLink = hasLink;
        m_idxType = idxType;

        // htabLen and htabOffs apply to Hashed columns and idxOffs to Sorted ones; DatabaseFile
        // passes 0 for the rest.
        m_htabLen = htabLen;
        m_htabOffs = htabOffs;
        m_idxOffs = idxOffs;
    }


    /**
     * Returns the name of the column.
     */
    public String getName() {
        return m_name;
    }


    /**
     * Returns this column's {@link FieldType}.
     */
    public FieldType getFieldType() { return m_ftype; }


    /**
     * Returns this column's {@link ValueType}.
     */
    public ValueType getValueType() { return m_vtype; }


    /**
     * Returns the size of the field.
     */
    public int getSize() { return m_size; }


    /**
     * Returns the offset of the field.
     */
    public int getOffset() { return m_offs; }


    /**
     * Does this column have a link/foreign key?
     */
    public boolean hasLink() { return m_hasLink; }


    /**
     * Returns the column index's {@link IndexType}.
     */
    public IndexType getIndexType() { return m_idxType; }


    /**
     * Returns the hashtable length for hashed columns.
     */
    int getHashTableLength() { return m_htabLen; }


    /**
     * Returns the hashtable offset for hashed columns.
     */
    long getHashTableOffset() { return m_htabOffs; }


    /**
     * Returns the column-index offset (for sorted columns).
     */
    long getIndexOffset() { return m_idxOffs; }
}
