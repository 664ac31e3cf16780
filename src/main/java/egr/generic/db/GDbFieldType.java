package egr.generic.db;

/**
 * This enumeration defines all supported field types.
 * 
 * @see GDbField
 */
public enum GDbFieldType
{
	/**
	 * Not defined - uninitialized.
	 */
	Undef,

    /**
     * 32 bit integer.
     */
	Int,

    /**
     * 32 bit unsigned integer.
     */
	UInt,

    /**
     * Floating point number.
     */
	Float,

    /**
     * Variable length character string with an externally defined 
     * character set.
     */
	String,

    /**
     * BLOB (binary large object).
     */
	BLOB,

} // GDbFieldType
