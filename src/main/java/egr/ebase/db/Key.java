/*
 * Describes one lookup condition for a table: a column index plus a typed value. The public
 * constructors decide the ValueType, and only the field for that type carries meaning. Int, UInt
 * and Date values share one int, which checkIntValue range-checks on the way in and which
 * getIntValue reads back signed and getUIntValue unsigned; getFloatValue widens any numeric kind
 * to a double.
 */
package egr.ebase.db;

/**
 * A key for {@link Table#lookupKeys}: the column to search and the value it must hold.
 *
 * <p>Integer values of type {@code UInt} and {@code Date} are held as 32 unsigned bits, as in
 * {@link Field}.</p>
 */
public final class Key {
    private final int m_column;
    private final ValueType m_type;
    /**
     * Holds Int values as they are and UInt and Date values as their low 32 bits; the other value
     * fields stay 0 or null unless the type uses them.
     */
    private final int m_intValue;
    private final double m_fltValue;
    private final String m_strValue;


    /**
     * Creates a key of type {@code Int}.
     */
    public Key(final int column, final int intValue) {
        this(column, ValueType.Int, intValue, 0, null);
    }


    /**
     * Creates a key of type {@code Int}, {@code UInt} or {@code Date}.
     *
     * @throws IllegalArgumentException if the type is another, or the value is out of its range
     */
    public Key(final int column, final ValueType type, final long value) {
        this(column, type, checkIntValue(type, value), 0, null);
    }


    /**
     * Creates a key of type {@code Float}.
     */
    public Key(final int column, final double fltValue) {
        this(column, ValueType.Float, 0, fltValue, null);
    }


    /**
     * Creates a key of type {@code String}.
     */
    public Key(final int column, final String strValue) {
        this(column, ValueType.String, 0, 0, strValue);
        // The check follows the this call because Java requires that call to come first; a null
        // string would otherwise make a String key that getStringValue cannot tell apart from a
        // non-string key.
        if (strValue == null)
            throw new IllegalArgumentException("strValue");
    }


    private Key(int column, ValueType type, int intValue, double fltValue, String strValue) {
        m_column = column;
        m_type = type;
        m_intValue = intValue;
        m_fltValue = fltValue;
        m_strValue = strValue;
    }


    private static int checkIntValue(ValueType type, long value) {
        // For example, UInt 4294967295 passes, is stored as the int -1 and comes back as
        // 4294967295 from getUIntValue, while 4294967296 or -1 throws; the types Float and String
        // throw because of the type itself.
        boolean inRange = switch (type) {
            case Int -> value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE;
            case UInt, Date -> value >= 0 && value <= 0xFFFFFFFFL;
            default -> throw new IllegalArgumentException("type");
        };
        if (!inRange)
            throw new IllegalArgumentException("value " + value + " out of range for " + type);
        return (int) value;
    }


    /**
     * Returns the index of the column.
     */
    public int getColumn() { return m_column; }


    /**
     * Returns the key's {@link ValueType}.
     */
    public ValueType getType() { return m_type; }


    /**
     * Returns the value of an integer key, signed.
     */
    public int getIntValue() {
        return m_intValue;
    }


    /**
     * Returns the value of an integer key, unsigned.
     */
    public long getUIntValue() {
        // Masking the sign-extended int recovers the unsigned value: an int of -1 gives
        // 4294967295.
        return m_intValue & 0x0ffffffffL;
    }


    /**
     * Returns the value of a floating-point key, or of an integer key as a floating-point number.
     */
    public double getFloatValue() {
        return switch (m_type) {
            case Float -> m_fltValue;
            case Int -> m_intValue;
            case UInt, Date -> getUIntValue();
            // A string key has no numeric value, so NaN is returned rather than an exception.
            case String -> Double.NaN;
        };
    }


    /**
     * Returns the value of a string key, else {@code null}.
     */
    public String getStringValue() {
        return m_strValue;
    }
}
