/*
 * Holds the ordered fields and the indices of a table layout, and turns a field name into its
 * position in the field list. Name lookups first cut the given name to the maximum length, then
 * compare with or without case as chosen at construction. The clone gets new lists holding the
 * same field and index objects, so later appends to either structure do not show in the other.
 */
package egr.generic.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GDbStructure
	implements Cloneable
{
	private boolean m_ignCase;
	private int m_maxFieldNameLen;
	private final ArrayList<GDbField> m_fields;
	private final ArrayList<GDbIndex> m_indices;

	/**
	 * Defaults to case-sensitive matching with no practical limit on name length.
	 */
	public GDbStructure()
	{
		this(false, Integer.MAX_VALUE);
	}

	public GDbStructure(boolean ignCase)
	{
		this(ignCase, Integer.MAX_VALUE);
	}

	public GDbStructure(boolean ignCase, int maxFieldNameLen)
	{
		m_fields = new ArrayList<GDbField>();
		m_indices = new ArrayList<GDbIndex>();
		m_ignCase = ignCase;
		m_maxFieldNameLen = maxFieldNameLen;
	}

	/**
	 * Called only by clone: it copies the given lists' contents into fresh lists, so each
	 * structure owns its own containers.
	 */
	private GDbStructure(
		boolean ignCase,
		int maxFieldNameLen,
		ArrayList<GDbField> fields,
		ArrayList<GDbIndex> indices)
	{
		m_fields = new ArrayList<GDbField>();
		m_indices = new ArrayList<GDbIndex>();
		m_ignCase = ignCase;
		m_maxFieldNameLen = maxFieldNameLen;

		m_fields.addAll(fields);
		m_indices.addAll(indices);
	}

	@Override
	public GDbStructure clone()
	{
		return new GDbStructure(
			m_ignCase,
			m_maxFieldNameLen,
			m_fields,
			m_indices);
	}

	public int getNumFields()
	{
		return m_fields.size();
	}

	public void appendField(GDbField field)
	{
		m_fields.add(field);
	}

	public GDbField getField(int indx)
	{
		return m_fields.get(indx);
	}

	/**
	 * This read-only view is backed by the live list, so fields appended later show through it.
	 */
	public List<GDbField> getFields()
	{
		return Collections.unmodifiableList(m_fields);
	}

	/**
	 * Returns the position of the first matching field, or -1 when none matches. Example: with a
	 * limit of 8, "CUSTOMERNAME" is cut to "CUSTOMER" and then matches a stored field named
	 * "CUSTOMER". Only the given name is cut; stored names are compared as they are. With
	 * duplicate names, the lowest position wins.
	 */
	public int getFieldId(String fieldName)
	{
		// Adjust field name length, as per m_maxFieldNameLen.
		if (fieldName.length() > m_maxFieldNameLen)
			fieldName = fieldName.substring(0, m_maxFieldNameLen);

		final ArrayList<GDbField> fields = m_fields;
		final int nfields = fields.size();
		final boolean ignCase = m_ignCase;

		for (int i = 0; i < nfields; i++)
		{
			GDbField field = fields.get(i);
			String thisFieldName = field.getName();

			if (ignCase)
			{
				if (thisFieldName.equalsIgnoreCase(fieldName))
				{
					return i;
				}
			}
			else
			{
				if (thisFieldName.equals(fieldName))
				{
					return i;
				}
			}
		}

		// The specified field name does not designate a field of this structure.
		return -1;
	}

	/**
	 * Adds an index to this structure.
	 * 
	 * @param index the index to add
	 */
	public void addIndex(GDbIndex index)
	{
		m_indices.add(index);
	}

	// Package protected accessor for m_indices.
	List<GDbIndex> getIndices()
	{
		return Collections.unmodifiableList(m_indices);
	}
}
