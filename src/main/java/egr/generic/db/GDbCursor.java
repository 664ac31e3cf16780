package egr.generic.db;

/**
 * Represents a cursor for high performance / memory efficient
 * processing of all othe records of a table.
 * 
 * @see GDbDatabase
 * @see GDbTable
 * @see GDbField
 * @see GDbKey
 * @see GDbRecord
 */
public abstract class GDbCursor
{
	// ==================== Construction ====================
	
	/**
	 * Trivial constructor for subclasses.
	 */
	protected GDbCursor()
	{
	} // GDbCursor
	
	// ==================== Public Methods ====================

	/**
	 * Rewinds this cursor to the beginning. The next call to
	 * {@link GDbTable#readNextRecord(GDbCursor)} will return the first
	 * record of the table.
	 * 
	 * @throws GDbException on error
	 */
	public abstract void rewind() throws GDbException;

} // GDbCursor
