package egr.generic.db;

/**
 * Represents the field of a table. A field comprises a name, a type,
 * a field width, a number of decimal places and flags whether it is
 * considered as an integral part of the table's primary key or as a key.
 * 
 * <p>{@code GDbField} objects are immutable.</p>
 * 
 * <p><b>Thread Safety:</b> All member functions of this class are
 * thread safe.</p>
 * 
 * @see GDbTable
 * @see GDbKey
 * @see GDbRecord
 */
public final class GDbField
{
	// ==================== Member Data ====================
	
	private final String		m_name;
	private final GDbFieldType	m_type;
	private final int			m_width;
	private final int			m_dec;
	private final boolean		m_primKey;
	private final boolean		m_key;
	
	// ==================== Construction ====================
	
	public GDbField(String name, GDbFieldType type)
	{
		// The shorter constructors default width and dec to 0 and both key flags to false.
		this(name, type, 0, 0, false, false);
	} // GDbField

	
	public GDbField(String name, GDbFieldType type, int width)
	{
		this(name, type, width, 0, false, false);
	} // GDbField

	
	public GDbField(String name, GDbFieldType type, int width, int dec)
	{
		this(name, type, width, dec, false, false);
	} // GDbField

	
	public GDbField(String name, GDbFieldType type, int width, int dec, boolean primaryKey)
	{
	    this(name, type, width, dec, primaryKey, false);
	} // GDbField
	

	/**
	 * Only name and type are checked, and only by assertions. Width and dec are stored as given.
	 * EBaseTable uses width -1 for variable strings and dec -1 for floats.
	 */
	public GDbField(String name, GDbFieldType type, int width, int dec, boolean primaryKey, boolean key)
	{
	    assert name != null;
	    assert type != null;
	    
		m_name    = name;
		m_type    = type;
		m_width   = width;
		m_dec     = dec;
		// The primary-key and key flags are independent. checkTableStructure consults only isKey,
		// to require an index.
		m_primKey = primaryKey;
		m_key     = key;
	} // GDbField
	
	// ==================== Public Methods ====================
	
	/**
	 * Returns the name of this field.
	 * 
	 * @return name of this field (never {@code null})
	 */
	public String getName()
	{
		return m_name;
	} // getName
	
	
	/**
	 * Returns the type of the field.
	 * 
	 * @return type of the field
	 */
	public GDbFieldType getType()
	{
		return m_type;
	} // getType


	/**
	 * Returns the field width. The field width defines the maximum
	 * number of characters required in a string representation.
	 * 
	 * @return the field width
	 */
	public int getWidth()
	{
		return m_width;
	} // getWidth


	/**
	 * Returns the number of decimal places for floating point fields.
	 * 
	 * @return the decimal places for floating point fields
	 */
	public int getDecDigits()
	{
		return m_dec;
	} // getDecDigits

	
	/**
	 * Returns whether this field is considered as an integral part of
	 * the table's primary key.
	 * 
	 * @return whether this field is considered as an integral part of
	 * the table's primary key
	 */
	public boolean isPrimaryKey()
	{
		return m_primKey;
	} // isPrimaryKey
	
	
	/**
	 * Returns whether this field is considered as a key, that is,
	 * it makes up the natural key of records.
	 * 
	 * @return whether this field is considered as a key
	 */
	public boolean isKey()
	{
	    return m_key;
	} // isKey
	
} // GDbField
