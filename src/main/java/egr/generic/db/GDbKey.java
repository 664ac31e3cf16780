/*
 * Holds an immutable lookup key made of a field id and either a string or a 32-bit integer value,
 * its type fixed by the constructor used. Integer keys store the raw 32 bits once, and each getter
 * reads them its own way: getIntValue as signed, getUIntValue as unsigned, and getFloatValue and
 * getValue by the key's type.
 */
package egr.generic.db;

import egr.generic.NullArgumentException;

/**
 * A key for the lookup of records: the id of a field (its index in the table's structure) and the
 * value the field must hold.
 *
 * <p>Integer values are held as in {@link GDbRecord}: a 32-bit value that an {@code Int} key reads
 * as signed and a {@code UInt} key as unsigned.</p>
 *
 * <p>{@code GDbKey} objects are immutable.</p>
 *
 * @see GDbTable#lookupKeys(GDbKey[])
 */
public final class GDbKey
{
	private final int			m_fieldId;
	private final GDbFieldType	m_type;
	private final int			m_intValue;
	private final String		m_stringValue;

	/**
	 * A key of type {@link GDbFieldType#String}.
	 */
	public GDbKey(int fieldId, String value)
	{
		// Only string keys reject null; the field id is not checked against any table here.
		if(value == null)
			throw new NullArgumentException("value");
		m_fieldId = fieldId;
		m_type = GDbFieldType.String;
		m_intValue = 0;
		m_stringValue = value;
	} // GDbKey

	/**
	 * A key of type {@link GDbFieldType#Int} or {@link GDbFieldType#UInt}; for {@code UInt} the
	 * bits of {@code value} are read as unsigned.
	 *
	 * @throws IllegalArgumentException if the type is neither {@code Int} nor {@code UInt}
	 */
	public GDbKey(int fieldId, GDbFieldType type, int value)
	{
		// Accepts only Int and UInt, since this constructor sets no string value.
		if(type != GDbFieldType.Int && type != GDbFieldType.UInt)
			throw new IllegalArgumentException("integer key of type " + type);
		m_fieldId = fieldId;
		m_type = type;
		m_intValue = value;
		m_stringValue = null;
	} // GDbKey

	public int getFieldId()
	{
		return m_fieldId;
	} // getFieldId

	public GDbFieldType getFieldType()
	{
		return m_type;
	} // getFieldType

	/**
	 * @return the value of an {@code Int} key (or the bits of a {@code UInt} key)
	 */
	public int getIntValue()
	{
		return m_intValue;
	} // getIntValue

	/**
	 * @return the value of a {@code UInt} key, 0 to 4294967295
	 */
	public long getUIntValue()
	{
		// Masking into a long reads the bits as unsigned: -1 gives 4294967295.
		return m_intValue & 0xFFFFFFFFL;
	} // getUIntValue

	/**
	 * @return the value of an integer key as a floating point number
	 */
	public double getFloatValue()
	{
		// A String key holds 0 in m_intValue, so it gives 0.0 here.
		return m_type == GDbFieldType.UInt ? (double)getUIntValue() : (double)m_intValue;
	} // getFloatValue

	/**
	 * @return the value of a {@code String} key, else {@code null}
	 */
	public String getStringValue()
	{
		return m_stringValue;
	} // getStringValue

	/**
	 * @return the value: a {@code String}, an {@code Integer} ({@code Int}) or a {@code Long}
	 * ({@code UInt})
	 */
	public Object getValue()
	{
		// A UInt value is boxed as a Long because its range exceeds Integer's.
		return m_type == GDbFieldType.String ? m_stringValue
				: m_type == GDbFieldType.UInt ? (Object)getUIntValue() : (Object)m_intValue;
	} // getValue
} // GDbKey
