/*
 * Holds a table's metadata as given to the constructor: name, record size, field and index
 * descriptions, record count and file offsets, with no logic of its own. The arrays are stored and
 * returned without copying, so every caller shares them.
 */
package egr.ebase.db;

final class TableData {

	TableData(String name, int recSize, FieldDescription[] fieldDescrs, int recCount, Index[] indices, long recOffs,
			long firstRecOffs, long lastRecOffs) {

		assert name != null;
		assert fieldDescrs != null;
		assert indices != null;

		m_name = name;
		m_recSize = recSize;
		m_fields = fieldDescrs;
		m_numRecords = recCount;
		m_indices = indices;
		// File offset of the table's array of record offsets, not of a record.
		m_recOffsets = recOffs;
		m_firstRecOffs = firstRecOffs;
		m_lastRecOffs = lastRecOffs;
	}

	String getName() {
		return m_name;
	}

	int getRecordSize() {
		return m_recSize;
	}

	FieldDescription[] getFields() {
		return m_fields;
	}

	int getNumberOfRecords() {
		return m_numRecords;
	}

	Index[] getIndices() {
		return m_indices;
	}

	long getOffsetOfRecordOffsetTable() {
		return m_recOffsets;
	}

	long getFirstRecordOffset() {
		return m_firstRecOffs;
	}

	long getLastRecordOffset() {
		return m_lastRecOffs;
	}

	private final String m_name;
	private final int m_recSize;
	private final FieldDescription[] m_fields;
	private final int m_numRecords;
	private final Index[] m_indices;
	private final long m_recOffsets;
	private final long m_firstRecOffs;
	private final long m_lastRecOffs;
}
