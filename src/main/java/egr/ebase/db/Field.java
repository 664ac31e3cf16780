package egr.ebase.db;

/**
 * The value of a column for a given row.
 *
 */
public final class Field {
    /**
     * m_type selects the meaningful slot; the unused slots stay 0 or null.
     */
    private final ValueType m_type;
    private final int m_intValue;
    private final double m_fltValue;
    private final String m_strValue;


    /**
     * Creates an "int" field.
     */
    public Field(final int intValue) {
        m_type = ValueType.Int;
        m_intValue = intValue;
        m_fltValue = 0;
        m_strValue = null;
    }


    /**
     * Creates an "int", "uint" or "date" field.
     */
    public Field(final ValueType type, final int intValue) {
        // Only int-backed types are allowed here; Float and String use their own constructors.
        if (type != ValueType.Int && type != ValueType.UInt && type != ValueType.Date)
            throw new IllegalArgumentException("type");

        m_type = type;
        m_intValue = intValue;
        m_fltValue = 0;
        m_strValue = null;
    }


    /**
     * Creates a binary float field.
     */
    public Field(final float fltValue) {
        m_type = ValueType.Float;
        // For floats, m_intValue holds the width, 32 or 64, which isBinary32 and isBinary64 read.
        m_intValue = 32;
        m_fltValue = fltValue;
        m_strValue = null;
    }


    /**
     * Creates a binary float field.
     */
    public Field(final double fltValue) {
        m_type = ValueType.Float;
        m_intValue = 64;
        m_fltValue = fltValue;
        m_strValue = null;
    }


    /**
     * Creates a string field.
     */
    public Field(final String strValue) {
        // Null is rejected only when assertions are enabled.
        assert strValue != null;
        m_type = ValueType.String;
        m_intValue = 0;
        m_fltValue = 0;
        m_strValue = strValue;
    }


    /**
     * Returns the field's {@link ValueType}.
     */
    public ValueType getType() { return m_type; }


    /**
     * Returns the integer value of a signed-integer field.
     */
    public int getIntValue() {
        // With assertions disabled, a getter for the wrong type returns the unused slot's default.
        assert m_type == ValueType.Int;
        return m_intValue;
    }


    /**
     * Returns the integer value of an unsigned-integer field.
     */
    public long getUIntValue() {
        assert m_type == ValueType.UInt;
        // The mask reinterprets the bits as unsigned. For example, -1 gives 4294967295.
        return m_intValue & 0x0ffffffffL;
    }


    /**
     * Returns the field value of a floating-point field.
     */
    public double getFloatValue() {
        assert m_type == ValueType.Float;
        return m_fltValue;
    }


    /**
     * Is this floating-point value a 32 bit float?
     */
    public boolean isBinary32() {
        assert m_type == ValueType.Float;
        return m_intValue == 32;
    }


    /**
     * Is this floating-point value a 64 bit float?
     */
    public boolean isBinary64() {
        assert m_type == ValueType.Float;
        return m_intValue == 64;
    }


    /**
     * Returns the field value of a string field.
     */
    public String getStringValue() {
        assert m_type == ValueType.String;
        return m_strValue;
    }
}
