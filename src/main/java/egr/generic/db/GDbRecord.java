package egr.generic.db;

import egr.epr.ieee754.Decimal64;
import egr.generic.Algorithm;

import java.util.Arrays;

/**
 * Represents a record of a table. A record is an ordered list of fields.
 * It may have any number of fields up to the number of the table fields.
 * The fields need not be of the type of the table fields.
 * 
 * <p>Each record has a capacity (number of allocatable fields) and a number
 * of used fields (number of actually used fields). All fields from zero up
 * to the number of used fields -1 have a value.</p>
 * 
 * <p>The number of fields, that is, the capacity of the record can increase
 * at any time.
 * When a value is added while the capacity has been exhausted the capacity is
 * automatically increased.</p>
 * 
 * <p>Only the number of used fields (which is initially 0) can be
 * obtained.</p>
 * 
 * <p><b>Performance:</b> This class is tuned for excessive use in a high
 * performance environment. To this end it is not checked whether the
 * get methods are called with the correct type of fields.</p>
 * 
 * <p><b>Thread Safety:</b> This class is not thread safe. If multiple threads
 * access a {@code Record} concurrently, it must be synchronized externally.
 * </p>
 * 
 * @see GDbTable#readNextRecord(GDbCursor)
 * @see GDbTable#lookupKeys(GDbKey[])
 * @see GDbTable#insertRecords(List)
 */
public final class GDbRecord
{
	// ==================== Member Data ====================

	private int				m_numFields;
	/**
	 * Parallel arrays that always share one length. Slots at m_numFields and above hold no field.
	 */
	private GDbFieldType[]	m_types;
	private Object[]		m_values;
	
	// ==================== Construction ====================
	
	/**
	 * Creates a new record with capacity 4.
	 * 
	 * @see #GDbRecord(int)
	 */
	public GDbRecord()
	{
		this(4);
	} // GDbRecord


	/**
	 * Creates a new record with at least the specified capacity.
	 * 
	 * @param capacity the initial capacity of the record.
	 * 
	 * @see #GDbRecord()
	 */
	public GDbRecord(int capacity)
	{
		// Requests below 4 are raised to 4 before rounding. This keeps the capacity non-zero, so
		// doubling in prepareAppend always grows it.
		capacity = Algorithm.gRoundUpToPowerOf2(Math.max(capacity, 4));
		
		m_types  = new GDbFieldType[capacity];
		m_values = new Object[capacity];
	} // GDbRecord
	
	// ==================== Public Methods ====================
	
	/**
	 * Returns the number of used fields of this record object.
	 * All indices from zero up to the number of used fields - 1
	 * may be used for value access.
	 * 
	 * @return the number of fields of this record object
	 */
	public int getNumberOfFields()
	{
		return m_numFields;
	} // getNumberOfFields
	
	
	/**
	 * Returns the type of the specified field. Calling this method with
	 * an invalid index results in undefined behavior.
	 * 
	 * @param index index of the field to query
	 * 
	 * @return the type of the specified field
	 */
	public GDbFieldType getFieldType(int index)
	{
		// An index between the field count and the capacity returns null.
		return m_types[index];
	} // getFieldType
	
	
	/**
	 * Returns the specified field as an integer, if it is of type
	 * {@link GDbFieldType#Int}.
	 * Calling this method with an invalid index or with a field of
	 * an unexpected type results in undefined behavior.
	 * 
	 * @param index index of the field to query
	 * 
	 * @return the specified field as an integer, if it is of type 
	 * 		{@code Int}.
	 */
	public int getIntField(int index)
	{
		// Int and UInt share Integer storage. Reading a UInt field here yields its signed bit
		// pattern.
		return (Integer)m_values[index];
	} // getIntField
	
	
	/**
	 * Returns the specified field as an unsigned integer, if it is of type
	 * {@link GDbFieldType#UInt}.
	 * Calling this method with an invalid index or with a field of
	 * an unexpected type results in undefined behavior.
	 * 
	 * @param index index of the field to query
	 * 
	 * @return the specified field as an unsigned interger, if it is of 
	 * 		type {@code UInt}.
	 */
	public long getUIntField(int index)
	{
		// The mask restores the unsigned value, so a stored -1 reads as 4294967295.
		return ((Integer)m_values[index]) & 0xFFFFFFFFL;
	} // getUIntField
	
	
	/**
	 * Returns the specified field as a floating point number, if it is of type
	 * {@link GDbFieldType#Float}. Single precision values are converted to
	 * double precision.
	 * 
	 * <p>Calling this method with an invalid index or with a field of
	 * an unexpected type results in undefined behavior.</p>
	 * 
	 * @param index index of the field to query
	 * 
	 * @return the specified field as a floating point number, if it is of type 
	 * 		{@code Float}.
	 * 
	 * @see #getDecimal64Field(int)
	 */
	public double getFloatField(int index)
	{
		// Works for both Float and Double boxes, since float fields may hold either.
		return ((Number)m_values[index]).doubleValue();
	} // getFloatField
	
	
	/**
	 * Returns the specified field as a {@code Decimal64}, if it is of type
	 * {@link GDbFieldType#Float}.
	 * 
	 * <p>Calling this method with an invalid index or with a field of
	 * an unexpected type results in undefined behavior.</p>
	 * 
	 * @param index index of the field to query
	 * 
	 * @return the specified field as a decimal floating point number, if it
	 * 		is of type {@code Float}.
	 * 
	 * @see #getFloatField(int)
	 */
	public Decimal64 getDecimal64Field(int index)
	{
		Object value = m_values[index];
		
		// The box type decides the conversion, so single-precision values are converted from
		// float, not from a widened double.
		if(value instanceof Double)
			return Decimal64.valueOf((Double)value);
		else
			return Decimal64.valueOf((Float)value);
	} // getDecimal64Field
	
	
	/**
	 * Returns the specified field as a character string, if it is of type
	 * {@link GDbFieldType#String}.
	 * 
	 * <p>Calling this method with an invalid index or with a field of
	 * an unexpected type results in undefined behavior.</p>
	 * 
	 * @param index index of the field to query
	 * 
	 * @return the specified field as a character string, if it is of type 
	 * 		{@code String}.
	 */
	public String getStringField(int index)
	{
		return (String)m_values[index];
	} // getStringField


	/**
	 * Returns the specified field as an array of bytes, if it is of type
	 * {@link GDbFieldType#BLOB}. The stored array itself is returned, not
	 * a copy.
	 * 
	 * <p>Calling this method with an invalid index or with a field of
	 * an unexpected type results in undefined behavior.</p>
	 * 
	 * @param index index of the field to query
	 * 
	 * @return the specified field as an array of bytes, if it is of type 
	 * 		{@code BLOB}.
	 */
	public byte[] getBlobField(int index)
	{
		return (byte[])m_values[index];
	} // getBlobField


	/**
	 * Adds an integer field to this record. The counter of the fields of this
	 * record is incremented by one. If the capacity of this record is reached
	 * at the time of call, the capacity is automatically increased.
	 * 
	 * @param field integer field to add
	 */
	public void addIntField(int field)
	{
		int index = prepareAppend();

		m_types[index]  = GDbFieldType.Int;
		m_values[index] = field;
	} // addIntField


	/**
	 * Adds an unsigned integer field to this record. The counter of the
	 * fields of this
	 * record is incremented by one. If the capacity of this record is reached
	 * at the time of call, the capacity is automatically increased.
	 * 
	 * @param field unsigned integer field to add
	 */
	public void addUIntField(long field)
	{
		int index = prepareAppend();

		m_types[index]  = GDbFieldType.UInt;
		// Only the low 32 bits are kept. For example, 4294967296 is stored as 0, and values
		// outside 0..4294967295 wrap without error.
		m_values[index] = (int)field;
	} // addUIntField


	/**
	 * Adds a {@code Float} field to this record. The counter of the
	 * fields of this record is incremented by one. If the capacity of this
	 * record is reached
	 * at the time of call, the capacity is automatically increased.
	 * 
	 * @param field floating point field to add
	 */
	public void addFloatField(float field)
	{
		int index = prepareAppend();

		m_types[index]  = GDbFieldType.Float;
		// Boxed as Float so single precision stays visible to getDecimal64Field.
		m_values[index] = field;
	} // addFloatField


	/**
	 * Adds a {@code Float} field to this record. The counter of the
	 * fields of this record is incremented by one. If the capacity of this
	 * record is reached
	 * at the time of call, the capacity is automatically increased.
	 * 
	 * @param field floating point field to add
	 */
	public void addFloatField(double field)
	{
		int index = prepareAppend();

		m_types[index]  = GDbFieldType.Float;
		m_values[index] = field;
	} // addFloatField


	/**
	 * Adds a string field to this record. The counter of the
	 * fields of this record is incremented by one. If the capacity of this
	 * record is reached
	 * at the time of call, the capacity is automatically increased.
	 * 
	 * @param field string field to add (must be a non-{@code null} value)
	 */
	public void addStringField(String field)
	{
	    // Null is rejected only when assertions are enabled.
	    assert field != null;
	    
		int index = prepareAppend();

		m_types[index]  = GDbFieldType.String;
		m_values[index] = field;
	} // addStringField


	/**
	 * Adds a BLOB field to this record. The counter of the
	 * fields of this record is incremented by one. If the capacity of this
	 * record is reached
	 * at the time of call, the capacity is automatically increased.
	 * 
	 * @param field array of bytes of the BLOB field to add
	 * 		(must be a non-{@code null} value)
	 */
	public void addBlobField(byte[] field)
	{
	    assert field != null;
	    
		int index = prepareAppend();

		m_types[index]  = GDbFieldType.BLOB;
		m_values[index] = field;
	} // addBlobField
	
	// ==================== Internal Methods ====================

	/**
	 * Prepares to append an additional field. Increases the capacity
	 * of the record, if necessary.
	 * 
	 * @return the index of the field to add (which is
	 * 		{@code m_numFields++})
	 */
	private int prepareAppend()
	{
		final int numFields = m_numFields;

		// Capacity doubles when full, for example from 4 to 8 to 16. Both arrays grow together.
		if(numFields == m_types.length)
		{
			// capacity must be enlargened
			final int newLength = numFields * 2;
		
			m_types  = Arrays.copyOf(m_types, newLength); 
			m_values = Arrays.copyOf(m_values, newLength); 
		} // if

		// The count is raised before the caller writes. The returned slot is the first free one,
		// which after growth is the first new slot.
		m_numFields = numFields + 1;

		return numFields;
	} // prepareAppend
	
	
	private static boolean checkObjectTypes(GDbFieldType[] types, Object[] values)
	{
		final int n = types.length;
		
		for(int i = 0; i < n; i++)
		{
			GDbFieldType type = types[i];
			
			assert type != null && type != GDbFieldType.Undef;
			
			switch(types[i])
			{
				case Int:
				case UInt:
					assert values[i] instanceof Integer;
					break;
					
				case Float:
					assert values[i] instanceof Double || values[i] instanceof Float;
					break;
					
				case String:
					assert values[i] instanceof String;
					break;
					
				case BLOB:
					assert values[i] instanceof byte[];
					break;
					
				default: break;
			} // switch
		} // for
		
		return true;
	} // checkObjectTypes

} // GDbRecord
