/*
 * Exposes one table's records, read straight from the database file. Key lookups pick a matching
 * index and dispatch on index type and first key type, while positional lookups walk the table's
 * array of record offsets. Every path decodes records through getResultRecord, which turns each
 * field description into a Field and can attach a Cursor. Cursor reads come back through
 * lookupCursor, which advances the cursor after each record. File read errors become
 * EBaseException with ErrRead.
 */
package egr.ebase.db;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class Table {

	Table(Database db, TableData td) {
		assert db != null;
		assert td != null;
		m_db = db;
		m_tableData = td;
	}

	public String getName() {
		return m_tableData.getName();
	}

	/**
	 * Returns an empty list for an empty table even when no index would match.
	 */
	public List<Record> lookupKey(Key key, int flags) throws EBaseException {
		if (getNumberOfRecords() == 0) {
			return Collections.emptyList();
		}
		return lookupKeys(new Key[] { key }, flags);
	}

	public List<Record> lookupKeys(Key[] keys, int flags) throws EBaseException {

		if (getNumberOfRecords() == 0) {
			return Collections.emptyList();
		}

		// findIndex sorts keys in place, so a copy keeps the caller's array order; a single key
		// needs no sort.
		if (keys.length > 1) {
			keys = keys.clone();
		}

		final Index index = findIndex(keys);

		if (index != null) {
			try {
				// Combinations not handled here fall through to ErrNoIndex, e.g. a hashed index
				// with a non-string first key.
				switch (index.getType()) {

				case Hashed:
					if (keys[0].getType() == ValueType.String) {
						return index.lookupStringHashed(this, keys, flags);
					}
					break;

				case Sorted:
					switch (keys[0].getType()) {
					case Int:
						return index.lookupIntSorted(this, keys, flags);
					case UInt:
					case Date:
						return index.lookupUIntSorted(this, keys, flags);
					case Float:
						return index.lookupFloatSorted(this, keys, flags);
					}
					break;

				case BTree:
					switch (keys[0].getType()) {
					case Int:
						return index.lookupIntBTree(this, keys, flags);
					case UInt:
					case Date:
						return index.lookupUIntBTree(this, keys, flags);
					case Float:
						return index.lookupFloatBTree(this, keys, flags);
					case String:
						return index.lookupStringBTree(this, keys, flags);
					}
					break;
				}
			}
			catch (IOException ex) {
				throw new EBaseException(m_db.getFilePath(), ErrorCode.ErrRead, ex);
			}
		}

		throw new EBaseException(m_db.getFilePath(), ErrorCode.ErrNoIndex);
	}

	public List<Record> lookupRecords(int startNumber, int count, int flags) throws EBaseException {

		final int recordCount = getNumberOfRecords();

		// A startNumber equal to the record count is allowed and yields an empty list.
		if (startNumber < 0 || startNumber > recordCount) {
			throw new IllegalArgumentException("recno");
		}

		// Clips count to the records left, e.g. 10 records, start 8, count 5 gives 2.
		if (startNumber + count > recordCount) {
			count = recordCount - startNumber;
		}

		List<Record> records = new ArrayList<Record>(count);

		try {
			DatabaseFile dbFile = m_db.getDatabaseFile();
			// Each entry of the offset table holds the 32-bit unsigned file offset of one record.
			long recOffsTblOffs = getOffsetOfRecordOffsetTable() + startNumber * Constants.DB_OFFSET_SIZE;

			for (int i = 0; i < count; i++) {
				long recOffs = dbFile.offsetToAddress(recOffsTblOffs).getUInt32(0);
				addResultRecord(recOffs, dbFile.offsetToAddress(recOffs), flags, records);
				recOffsTblOffs += Constants.DB_OFFSET_SIZE;
			}

			return records;
		}
		catch (IOException ex) {
			throw new EBaseException(m_db.getFilePath(), ErrorCode.ErrRead, ex);
		}
	}

	public TableDescription getDescription() {
		return new TableDescription(this);
	}

	Database getDatabase() {
		return m_db;
	}

	int getRecordSize() {
		return m_tableData.getRecordSize();
	}

	FieldDescription[] getFields() {
		return m_tableData.getFields();
	}

	int getNumberOfRecords() {
		return m_tableData.getNumberOfRecords();
	}

	Index[] getIndices() {
		return m_tableData.getIndices();
	}

	long getOffsetOfRecordOffsetTable() {
		return m_tableData.getOffsetOfRecordOffsetTable();
	}

	long getFirstRecordOffset() {
		return m_tableData.getFirstRecordOffset();
	}

	long getLastRecordOffset() {
		return m_tableData.getLastRecordOffset();
	}

	Record lookupCursor(Cursor cursor, int flags) throws EBaseException {

		// The cursor is advanced instead of returned, so the record carries none.
		flags &= ~GET_CURSORS;

		try {
			DatabaseFile dbFile = m_db.getDatabaseFile();
			long resultRecOffs = cursor.getRecordOffset();

			// A record offset of zero means the cursor has run past the end.
			if (resultRecOffs == 0) {
				throw new EBaseException(m_db.getFilePath(), ErrorCode.ErrEOT);
			}

			// Runs only with assertions enabled and searches the whole offset table.
			assert checkRecOffs(resultRecOffs);

			final Record nextRec = getResultRecord(resultRecOffs, dbFile.offsetToAddress(resultRecOffs), flags);
			// Advanced only after the record was read, so a read error leaves the cursor where it
			// was.
			cursor.increment();

			return nextRec;
		}
		catch (IOException ex) {
			throw new EBaseException(m_db.getFilePath(), ErrorCode.ErrRead, ex);
		}
	}

	void addResultRecord(long recOffs, Address recAddr, int flags, List<Record> records) throws IOException {
		records.add(getResultRecord(recOffs, recAddr, flags));
	}

	/**
	 * Builds one Field per field description, reading each at its offset in the record. Unsigned
	 * 8- and 16-bit values become UInt fields, and 32-bit unsigned and Date values are cast to
	 * int, keeping their low 32 bits.
	 */
	Record getResultRecord(long recOffs, Address recAddr, int flags) throws IOException {

		FieldDescription[] fieldDescrs = m_tableData.getFields();
		int fieldCount = fieldDescrs.length;
		Field[] fields = new Field[fieldCount];

		for (int i = 0; i < fieldCount; i++) {
			FieldDescription fd = fieldDescrs[i];
			int off = fd.getOffset();

			Field f = null;
			switch (fd.getFieldType()) {
			case Int8: {
				int val = recAddr.getInt8(off);
				f = new Field(val);
			}
				break;

			case UInt8: {
				int val = recAddr.getUInt8(off);
				f = new Field(ValueType.UInt, val);
			}
				break;

			case Int16: {
				int val = recAddr.getInt16(off);
				f = new Field(val);
			}
				break;

			case UInt16: {
				int val = recAddr.getUInt16(off);
				f = new Field(ValueType.UInt, val);
			}
				break;

			case Int32: {
				int val = recAddr.getInt32(off);
				f = new Field(val);
			}
				break;

			case UInt32: {
				long val = recAddr.getUInt32(off);
				f = new Field(ValueType.UInt, (int) val);
			}
				break;

			case Float32: {
				float val = recAddr.getFloat32(off);
				f = new Field(val);
			}
				break;

			case Float64: {
				double val = recAddr.getFloat64(off);
				f = new Field(val);
			}
				break;

			case String: {

				String val = recAddr.getCString(off, fd.getSize(), m_db.getCharset());

				f = new Field(val);
			}
				break;

			// The record stores a 32-bit file offset of the string, which is read through a second
			// address lookup.
			case VString: {
				long valOffs = recAddr.getUInt32(off);
				String val = m_db.getDatabaseFile().offsetToAddress(valOffs).getString(0, m_db.getCharset());
				f = new Field(val);
			}
				break;

			case Date: {
				long val = recAddr.getUInt32(off);
				f = new Field(ValueType.Date, (int) val);
			}
				break;
			}

			assert f != null;

			fields[i] = f;
		}

		Cursor cursor = null;
		if ((flags & GET_CURSORS) != 0) {
			cursor = new Cursor(m_db, this, recOffs);
		}

		return new Record(cursor, fields);
	}

	/**
	 * Takes the first key plus the run of string keys after it; e.g. keys on columns 3 (Int), 1
	 * (String), 5 (Int) give two. It looks for an index whose columns equal those columns in
	 * ascending order ([1, 3]) and, finding none, retries with one fewer key ([3]). On a match
	 * those keys are sorted by column to line up with the index columns, and later keys stay as
	 * they were. Returns null if even the first key matches no index.
	 */
	private Index findIndex(Key[] keys) {

		int keyCount = keys.length;
		int maxIndCols;

		for (maxIndCols = 1; maxIndCols < keyCount; ++maxIndCols) {
			if (keys[maxIndCols].getType() != ValueType.String)
				break;
		}

		while (maxIndCols > 0) {
			final int[] icols = new int[maxIndCols];

			for (int i = 0; i < maxIndCols; i++) {
				icols[i] = keys[i].getColumn();
			}

			Arrays.sort(icols); // ascending

			for (Index ind : getIndices()) {
				if (Arrays.equals(ind.getColumns(), icols)) {
					Arrays.sort(keys, 0, maxIndCols, s_keyCmp); // asc. by
																// column
					return ind;
				}
			}

			--maxIndCols;
		}

		return null;
	}

	private static final Comparator<Key> s_keyCmp = (key1, key2) -> key1.getColumn() - key2.getColumn();

	/**
	 * Binary search of the record offset table, which finds offs only if the table is sorted by
	 * ascending offset.
	 */
	private boolean checkRecOffs(long offs) throws IOException {

		DatabaseFile dbFile = m_db.getDatabaseFile();
		int begin = 0;
		int end = getNumberOfRecords();

		while (begin < end) {
			int i = (begin + end) / 2;
			long offs2 = dbFile.offsetToAddress(getOffsetOfRecordOffsetTable() + i * Constants.DB_OFFSET_SIZE)
					.getUInt32(0);

			if (offs == offs2) {
				return true;
			}

			if (offs < offs2) {
				end = i;
			}
			else {
				begin = i + 1;
			}
		}

		return false;
	}

	private final Database m_db;
	private final TableData m_tableData;

	/**
	 * Bit flags for the flags parameters. FIRST_RESULT_ONLY is passed on to the index lookups
	 * unchanged.
	 */
	public static final int FIRST_RESULT_ONLY = 1;
	public static final int GET_CURSORS = 2;
}
