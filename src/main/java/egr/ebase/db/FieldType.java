package egr.ebase.db;

/**
 * Field types used for the on-disk storage of data.
 */
public enum FieldType {

    /** A signed 8 bit integer. */
    Int8,

    /** An unsigned 8 bit integer. */
    UInt8,

    /** A signed 16 bit integer. */
    Int16,

    /** An unsigned 16 bit integer. */
    UInt16,

    /** A signed 32 bit integer. */
    Int32,

    /** An unsigned 32 bit integer. */
    UInt32,

    /** 32 bit floating-point. */
    Float32,

    /** 64 bit floating-point. */
    Float64,

    /** A fixed length string. */
    String,

    /** A variable length string. */
    VString,

    /** A date. */
    Date;


    /**
     * Returns the on-disk value for this object.
     */
    public int toOnDiskValue() { return ordinal() + 1; }


    /**
     * Returns the {@link FieldType} for the given on-disk value.
     */
    public static FieldType fromOnDiskValue(final int onDiskVal) {
        // These codes equal ordinal() + 1, matching toOnDiskValue. Reordering or inserting
        // constants changes the file encoding.
        switch (onDiskVal) {
            case  1: return Int8;
            case  2: return UInt8;
            case  3: return Int16;
            case  4: return UInt16;
            case  5: return Int32;
            case  6: return UInt32;
            case  7: return Float32;
            case  8: return Float64;
            case  9: return String;
            case 10: return VString;
            case 11: return Date;
        }

        // For 0 or unknown codes, DatabaseFile turns the null into an ErrInvDbFmt error.
        return null;
    }


    /**
     * Returns the {@link ValueType} for this object.
     */
    public ValueType getValueType() {
        switch (this) {
            case Int8:
            case Int16:
            case Int32:
                return ValueType.Int;

            case UInt8:
            case UInt16:
            case UInt32:
                return ValueType.UInt;

            case Float32:
            case Float64:
                return ValueType.Float;

            case String:
            case VString:
                return ValueType.String;

            case Date:
                return ValueType.Date;
        }

        // Reached only if a constant is added without a case above.
        throw new RuntimeException("unkown field type");
    }
}
