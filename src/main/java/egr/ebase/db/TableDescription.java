/*
 * Gives a public, read-only view of a table's schema by passing each query to the Table. Lookups
 * by name scan the field descriptions in order and match exactly, so the first field with that
 * name wins. An unknown name raises ErrInvFieldName, naming both the field and the table.
 */
package egr.ebase.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class TableDescription {

	TableDescription(Table table) {
		assert table != null;
		m_table = table;
	}

	public String getName() {
		return m_table.getName();
	}

	public int getRecordSize() {
		return m_table.getRecordSize();
	}

	/**
	 * Wraps the table's array without copying, and the list rejects changes.
	 */
	public List<FieldDescription> getFields() {
		return new UnmodifiableArrayToListAdapter<FieldDescription>(m_table.getFields());
	}

	public FieldDescription getField(String name) throws EBaseException {

		for (FieldDescription fd : m_table.getFields()) {
			if (fd.getName().equals(name)) {
				return fd;
			}
		}

		throw new EBaseException(m_table.getDatabase().getFilePath(), ErrorCode.ErrInvFieldName,
				String.format(Locale.ROOT, "no field '%s' in table '%s'", name, getName()));
	}

	public int getFieldIndex(String name) throws EBaseException {

		FieldDescription[] fieldDescrs = m_table.getFields();

		for (int i = 0; i < fieldDescrs.length; i++) {
			if (fieldDescrs[i].getName().equals(name)) {
				return i;
			}
		}

		throw new EBaseException(m_table.getDatabase().getFilePath(), ErrorCode.ErrInvFieldName,
				String.format(Locale.ROOT, "no field '%s' in table '%s'", name, getName()));
	}

	public int getNumberOfRecords() {
		return m_table.getNumberOfRecords();
	}

	/**
	 * Builds a new list on each call.
	 */
	public List<IndexDescription> getIndices() {
		Index[] indices = m_table.getIndices();
		List<IndexDescription> idl = new ArrayList<IndexDescription>(indices.length);
		for (Index ind : indices) {
			idl.add(ind.getDescription());
		}
		return Collections.unmodifiableList(idl);
	}

	private final Table m_table;
}
