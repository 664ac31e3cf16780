/*
 * Holds one record's decoded fields by field position, plus a cursor that is null unless cursors
 * were requested.
 */
package egr.ebase.db;

public final class Record {

	Record(Cursor cursor, Field[] fields) {
		assert fields != null;
		m_cursor = cursor;
		m_fields = fields;
	}

	public Cursor getCursor() {
		return m_cursor;
	}

	public int getNumberOfFields() {
		return m_fields.length;
	}

	public Field getField(int fieldNumber) {
		return m_fields[fieldNumber];
	}

	final Cursor m_cursor;
	final Field[] m_fields;
}
