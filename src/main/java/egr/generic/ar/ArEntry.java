/*
 * Immutable record of one archive member's header fields, plus the ArReader passed when it was
 * built.
 */
package egr.generic.ar;

public final class ArEntry
{
	private final ArReader m_reader;

	private final String m_name;
	private final long m_offs;
	private final long m_size;
	private final long m_modTime;
	private final int m_user;
	private final int m_group;
	private final int m_mode;

	/**
	 * The constructor is package-private, so only code in this package can create entries, and it
	 * stores every value as given without checks.
	 */
	ArEntry(final ArReader reader, final String name, final long offset, final long size, final long modificationTime, final int userId, final int groupId, final int fileMode)
	{
		m_reader = reader;

		m_name = name;
		m_offs = offset;
		m_size = size;
		m_modTime = modificationTime;
		m_user = userId;
		m_group = groupId;
		m_mode = fileMode;
	}

	public ArReader getReader()
	{
		return m_reader;
	}

	public String getName()
	{
		return m_name;
	}

	public long getOffset()
	{
		return m_offs;
	}

	public long getSize()
	{
		return m_size;
	}

	public long getModificationTime()
	{
		return m_modTime;
	}

	public int getUserId()
	{
		return m_user;
	}

	public int getGroupId()
	{
		return m_group;
	}

	public int getFileMode()
	{
		return m_mode;
	}
}
