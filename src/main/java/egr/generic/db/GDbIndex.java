package egr.generic.db;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents an index of a table. An index comprise a physical index
 * on one or more columns as well as the definition of a key over
 * one or more columns.
 * 
 * <p><b>Thread safety: </b>This class is immutable. Thus, it can
 * be used thread-safely.</p>
 * 
 * @see GDbDatabase#createTable(String, GDbStructure) 
 */
public final class GDbIndex
{
	// ==================== Member Data ====================

	private final String		m_name;
	private final String[]		m_columns;
	private final boolean		m_unique;
	private final boolean		m_descending;
	
	// ==================== Construction ====================
	
	public GDbIndex(String name, String column)
	{
		// The single-column forms wrap the name in a new one-element array. Descending defaults to
		// false.
		this(name, new String[] { column }, false, false);
	} // GDbIndex
	
	
	public GDbIndex(String name, String column, boolean unique)
	{
		this(name, new String[] { column }, unique, false);
	} // GDbIndex
	
	
	public GDbIndex(String name, String[] columns)
	{
		this(name, columns, false, false);
	} // GDbIndex
	
	
	public GDbIndex(String name, String[] columns, boolean unique)
	{
		this(name, columns, unique, false);
	} // GDbIndex


	public GDbIndex(String name, String[] columns, boolean unique, boolean descending)
	{
	    assert name != null;
	    // Validation runs only when assertions are enabled. validateColumns always returns true,
	    // so only its inner asserts can fail.
	    assert validateColumns(columns);
	    
		m_name       = name;
		// The caller's array is kept without a copy. Later changes to it show through getColumns.
		m_columns    = columns;
		m_unique     = unique;
		m_descending = descending;
	} // GDbIndex
	
	// ==================== Public Methods ====================
	
	/**
	 * Returns the name of this index.
	 * 
	 * @return the name of this index
	 */
	public String getName()
	{
		return m_name;
	} // getName
	
	
	/**
	 * Returns the names of the columns which make up the key of this
	 * index.
	 * 
	 * @return unmodifiable list of the column names of this index
	 */
	public List<String> getColumns()
	{
		// The list is a view over the stored array, not a snapshot.
		return Collections.unmodifiableList(Arrays.asList(m_columns));
	} // getColumns
	
	
	/**
	 * Returns whether this index is unique, that is, no two records
	 * share the same key.
	 * 
	 * @return whether this index is unique
	 */
	public boolean isUnique()
	{
		return m_unique;
	} // isUnique
	
	
	public boolean isDescending()
	{
	    return m_descending;
	} // isDescending
	
	// ==================== Internal Methods ====================

	private static boolean validateColumns(String[] columns)
	{
		final int n = columns.length;
		assert n > 0;

		for(int i = 0; i < n; i++)
		{
		    assert columns[i] != null;
		} // for
		
		return true;
	} // validateColumns
	
} // GDbIndex
