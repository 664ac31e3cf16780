/*
 * Maps one relational table onto a Berkeley DB JE primary database. The database is keyed by row
 * id, and each value is the Object[] of the table's remaining columns, with one secondary database
 * per index. The constructor builds the column lists, a name lookup and a map from each index's
 * exact column set to that index. The primary map and its indices are opened lazily by getMap or
 * open, under m_openLock, inside their own JE transaction when the database is transactional.
 * Lookups, updates and deletes choose a path from their key columns: the row-id column alone goes
 * straight to the primary map, and any other set must match an index exactly or NoIndexException
 * is thrown.
 */
package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.DatabaseNotFoundException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.Get;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.SecondaryConstraintException;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.je.SecondaryIntegrityException;
import com.sleepycat.je.Transaction;
import com.sleepycat.je.TransactionConfig;

import egr.eai.fw.datastore.ClosedResultSetException;
import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.ColumnTypeMismatchException;
import egr.eai.fw.datastore.ConstraintViolationException;
import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.Field;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.fw.datastore.InconsistentDataStoreException;
import egr.eai.fw.datastore.InvalidFieldValueException;
import egr.eai.fw.datastore.NoCurrentRowException;
import egr.eai.fw.datastore.NoIndexException;
import egr.eai.fw.datastore.TransientDataStoreException;
import egr.eai.fw.datastore.UnknownColumnException;
import egr.eai.impl.fw.datastore.common.ColumnData;
import egr.eai.impl.fw.datastore.common.ColumnSet;
import egr.eai.impl.fw.datastore.common.DBTable;
import egr.eai.impl.fw.datastore.common.DSTransaction;
import egr.eai.impl.fw.datastore.common.Database;
import egr.eai.impl.fw.datastore.common.ResultSet;
import egr.eai.impl.fw.datastore.common.Row;
import egr.eai.impl.fw.datastore.common.TableData;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Pair;
import egr.generic.SortedArrayMap;
import egr.generic.Util;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Consumer;

/**
 * BDB 테이블 객체.
 * 
 * @param <RID>	관계 레코드 식별자 형식.
 */
final class BDBTable<RID extends Number & Comparable<RID>> extends DBTable<RID> {
	/**
	 * All columns in table position order, the row-id column included; m_valueColumns drops it,
	 * and its order is the order of every stored Object[] value.
	 */
	private final ImmutableList<BDBColumn<?>> m_columns;
	private final BDBColumn<RID> m_rowIdColumn;
	private final ImmutableList<BDBColumn<?>> m_valueColumns;
	private final SortedMap<String,BDBColumn<?>> m_columnMap;
	private final RowIdBinding<RID> m_rowIdBinding;
	/**
	 * Encodes and decodes the Object[] of value columns, built from their bindings in
	 * m_valueColumns order.
	 */
	private final ValueBinding m_valueBinding;
	private final ColumnSet<BDBColumn<?>> m_columnSet;
	private final ImmutableList<BDBIndex<RID>> m_indices;
	/**
	 * Keyed by the exact set of columns an index covers, so a lookup only finds an index whose
	 * columns equal the requested set.
	 */
	private final Map<Set<BDBColumn<?>>,BDBIndex<RID>> m_indicesByColumns;

	private final Object m_openLock = new Object();
	/**
	 * Read without the lock as a fast path; stays null until an open fully succeeds.
	 */
	private volatile DBMap<RID,Object[]> m_map;

	/**
	 * 주어진 테이블에 대한 새로운 BDB 테이블 객체를 생성한다.
	 * 
	 * @param ds			테이블을 갖는 데이터베이스 객체.
	 * @param tblData		테이블 자료구조.
	 * @param rowIdBinding	관계 레코드 식별자 바인딩.
	 */
	private BDBTable(Database ds, TableData<RID> tblData, RowIdBinding<RID> rowIdBinding) {
		super(ds, tblData);
		assert rowIdBinding != null;

		List<ColumnData<?>> columns = tblData.getColumns();
		ColumnData rowIdColumn = tblData.getRowIdColumn();
		
		int ncols = columns.size();
		BDBColumn<?>[] cols = new BDBColumn[ncols];
		BDBColumn<RID> ridCol = null;
		// Sized for exactly one row-id column: a 4-column table gives 3 value columns.
		BDBColumn<?>[] valCols = new BDBColumn[ncols-1];
		SortedArrayMap<String,BDBColumn<?>> colMap = new SortedArrayMap<>(ncols);
		int valColIdx = 0;
		for ( int i =0; i < ncols; ++i ) {
			ColumnData colData = columns.get(i);
			assert colData.getPosition() == i;
			
			BDBColumn<?> col;
			// Identity comparison: only the very ColumnData object the table reports as row id
			// becomes the row-id column.
			if ( colData == rowIdColumn ) {
				ridCol = new BDBColumn<>(rowIdColumn, rowIdBinding);
				col = ridCol;
			}
			else {
				col = BDBColumn.newInstance(colData);
				valCols[valColIdx++] = col;
			}
			
			cols[i] = col;
			colMap.put(col.getName(), col);
		}
		assert ridCol != null;
		assert valColIdx == ncols-1;
		assert colMap.size() == ncols;
		
		m_columns = Immutable.wrap(cols);
		m_rowIdColumn = ridCol;
		m_valueColumns = Immutable.wrap(valCols);
		m_columnMap = colMap;
		m_rowIdBinding = rowIdBinding;
		m_valueBinding = new ValueBinding(getColumnBindings(m_valueColumns));
		m_columnSet = new ColumnSet<>(m_columns);
		// Built in tblData.getIndices() order, which openLocked relies on to pair each index with
		// the secondary database it opens.
		m_indices = Immutable.map(tblData.getIndices(), tidx -> BDBIndex.newInstance(this, tidx));
		m_indicesByColumns = buildIndicesByColumnsMap(colMap, m_indices);
	}

	/**
	 * 주어진 테이블에 대한 새로운 BDB 테이블 객체를 생성한다.
	 * 
	 * @param ds		테이블을 갖는 데이터베이스 객체.
	 * @param tblData	테이블 자료구조.
	 * @return	생성된 테이블 객체.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static BDBTable<?> newInstance(Database ds, TableData<?> tblData) {
		// Only Integer and Long row ids have a binding; any other type ends in AssertionError.
		Class<?> type = tblData.getRowIdColumn().getType();
		if ( type == Integer.class ) {
			return new BDBTable<Integer>(ds, (TableData)tblData, RowIdBinding.INTEGER);
		}
		else if ( type == Long.class ) {
			return new BDBTable<Long>(ds, (TableData)tblData, RowIdBinding.LONG);
		}
		else {
			throw new AssertionError(type);
		}
	}

	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DBTable#getColumns()
	 */
	@Override
	public ImmutableList<BDBColumn<?>> getColumns() {
		return m_columns;
	}
	
	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DBTable#getRowIdColumn()
	 */
	@Override
	public BDBColumn<RID> getRowIdColumn() {
		return m_rowIdColumn;
	}
	
	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DBTable#getValueColumns()
	 */
	@Override
	public ImmutableList<BDBColumn<?>> getValueColumns() {
		return m_valueColumns;
	}
	
	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DBTable#getIndices()
	 */
	@Override
	public ImmutableList<BDBIndex<RID>> getIndices() {
		return m_indices;
	}
	
	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DBTable#getColumn(java.lang.String, java.lang.Class)
	 */
	@Override
	public <T> BDBColumn<T> getColumn(String name, Class<T> type)
		throws UnknownColumnException, ColumnTypeMismatchException {
		// An unknown name throws here, while the type check is left to withFieldType.
		BDBColumn<?> col = m_columnMap.get(name);
		if ( col == null ) {
			throw new UnknownColumnException(this, name);
		}
		
		return col.withFieldType(type);
	}
	
	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DBTable#getColumn(java.lang.String)
	 */
	@Override
	public BDBColumn<?> getColumn(String name) {
		// Unlike the typed overload, returns null for an unknown name instead of throwing.
		return m_columnMap.get(name);
	}
	
	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DBTable#getDataStore()
	 */
	@Override
	public BDBDataStore getDataStore() {
		return (BDBDataStore)super.getDataStore();
	}
	
	/**
	 * 관계 레코드 식별자 바인딩을 반환한다.
	 * 
	 * @return	바인딩.
	 */
	RowIdBinding<RID> getRowIdBinding() {
		return m_rowIdBinding;
	}

	/**
	 * 주어진 관계 레코드 값에서 각 컬럼의 바이트 위치 오프셋을 반환한다.
	 * 
	 * @param data	레코드 값.
	 * @return	바이트 위치 오프셋.
	 */
	int[] getColumnOffsets(DatabaseEntry data) {
		return m_valueBinding.getColumnOffsets(data);
	}

	/**
	 * 주어진 BDB DB entry를 복호하여 테이블 행​(row) 객체를 반환한다.
	 * 
	 * @param key	복호할 테이블 행 DB entry 중 키.
	 * @param value	복호할 테이블 행 DB entry 중 값.
	 * @return	복호하여 생성된 테이블 행 객체.
	 */
	Row<RID> decodeRow(DatabaseEntry key, DatabaseEntry value) {
		// The key bytes give the row id, and the value bytes give the value-column array in
		// m_valueColumns order.
		RID rid = m_rowIdBinding.entryToObject(key);
		Object[] values = m_valueBinding.entryToObject(value);
		return new Row<>(this, rid, values);
	}
	
	/**
	 * 이 테이블의 매핑을 연다.
	 * 
	 * @throws	DataStoreAccessException	데이터 스토어 연산 중 오류 발생.
	 */
	void open() throws DataStoreAccessException {
		// Unlocked check first; openLocked checks m_map again under the lock, so concurrent
		// callers open the map only once.
		if ( m_map == null ) {
			// open mapping for this table
			synchronized ( m_openLock ) {
				openLocked();
			}
		}
	}

	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DBTable#checkColumn(egr.eai.fw.datastore.Column)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected <T> BDBColumn<T> checkColumn(Column<T> column) {
		// An unchecked cast, so a column that is not a BDBColumn fails with ClassCastException;
		// membership in this table's column set is tested separately.
		BDBColumn<T> bdbCol = (BDBColumn<T>)column;
		if ( !m_columnSet.contains(bdbCol) ) {
			throw new IllegalArgumentException("column does not pertain to table");
		}
		
		return bdbCol;
	}

	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DBTable#lookup(egr.eai.impl.fw.datastore.common.DSTransaction, long)
	 */
	@Override
	protected Row<RID> lookup(DSTransaction trx, long recId)
		throws TransientDataStoreException, DataStoreAccessException {
		// When box gives no RID for the long, the lookup returns null without touching the map.
		RID key = m_rowIdBinding.box(recId);
		return (key != null) ? lookup(trx, key) : null;
	}

	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DBTable#lookup(egr.eai.impl.fw.datastore.common.DSTransaction, java.lang.Number)
	 */
	@Override
	protected Row<RID> lookup(DSTransaction trx, RID recId)
		throws TransientDataStoreException, DataStoreAccessException {
		DBMap<RID,Object[]> map = getMap();
		
		try {
			Object[] values = map.get(getTransactionHandle(trx), recId);
			// A missing row id comes back as null values and thus a null row.
			return (values != null) ? new Row<>(this, recId, values) : null;
		}
		catch ( LockConflictException e ) {
			throw BDB.wrapLockConflictException(e,
												"lookup of row %d in table '%s' failed",
												recId, getName());
		}
		catch ( DatabaseException e ) {
			throw BDB.wrapDatabaseException(e, "lookup of row %d in table '%s' failed",
											   recId, getName());
		}
	}

	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DBTable#lookup(egr.eai.impl.fw.datastore.common.DSTransaction, egr.eai.fw.datastore.Column, java.lang.Object)
	 */
	@Override
	protected <T> ResultSet<RID> lookup(DSTransaction trx, Column<T> column, T key)
		throws NoIndexException, TransientDataStoreException, DataStoreAccessException {
		BDBColumn<T> bdbCol = checkColumn(column);

		// The row-id column bypasses the indices; the key is cast to RID, and a missing row yields
		// an empty result set from wrap.
		if ( bdbCol == m_rowIdColumn ) {
			Row<RID> row = lookup(trx, m_rowIdBinding.cast(key));
			return ResultSet.wrap(row);
		}
		else {
			// Only an index on exactly this one column qualifies; a multi-column index that
			// includes it is not used.
			BDBIndex<RID> idx = findIndex(bdbCol);
			if ( idx == null ) {
				throw new NoIndexException(bdbCol);
			}
			
			return idx.lookup(getTransactionHandle(trx), bdbCol, key);
		}
	}

	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DBTable#lookup(egr.eai.impl.fw.datastore.common.DSTransaction, egr.eai.fw.datastore.FieldSet)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected ResultSet<RID> lookup(DSTransaction trx, FieldSet fields)
		throws NoIndexException, TransientDataStoreException, DataStoreAccessException {
		Set<BDBColumn<?>> cols = checkColumns(fields);
		// The direct path is taken only when the row id is the sole field; row id plus other
		// columns must be served by an index on that whole set.
		if ( cols.size() == 1 && cols.contains(m_rowIdColumn) ) {
			RID rid = fields.get(m_rowIdColumn);
			return ResultSet.wrap(lookup(trx, rid));
		}
		else {
			BDBIndex<RID> idx = findIndex(cols);
			if ( idx == null ) {
				throw new NoIndexException(cols);
			}
			
			return idx.lookup(getTransactionHandle(trx), fields);
		}
	}
	
	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DBTable#lookupAll(egr.eai.impl.fw.datastore.common.DSTransaction)
	 */
	@Override
	protected ResultSet<RID> lookupAll(DSTransaction trx)
		throws TransientDataStoreException, DataStoreAccessException {
		// The cursor is opened on the raw primary database handle and handed to AllRowsResultSet,
		// which walks it from the first record.
		DBMap<RID,Object[]> map = getMap();
		try {
			Transaction jeTrx = getTransactionHandle(trx);
			Cursor cursor = map.getHandle().openCursor(jeTrx, CursorConfig.DEFAULT);
			return new AllRowsResultSet(cursor);
		}
		catch ( LockConflictException e ) {
			throw BDB.wrapLockConflictException(e, "failed to open cursor for table '%s'", getName());
		}
		catch ( DatabaseException e ) {
			throw BDB.wrapDatabaseException(e, "failed to open cursor for table '%s'", getName());
		}
	}

	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DBTable#insert(egr.eai.impl.fw.datastore.common.DSTransaction, egr.eai.fw.datastore.FieldSet)
	 */
	@Override
	protected FieldSet insert(DSTransaction trx, FieldSet fields)
		throws InvalidFieldValueException, ConstraintViolationException,
			   TransientDataStoreException, DataStoreAccessException {
		// Collects key fields produced while getRowIdForInsert and getValueForColumn fill the row,
		// and is returned as the insert result.
		FieldSet keys = new FieldSet(0);
		RID rid = getRowIdForInsert(fields, keys);

		ImmutableList<BDBColumn<?>> cols = m_valueColumns;
		int ncols = cols.size();
		Object[] values = new Object[ncols];
		for ( int i =0; i < ncols; ++i ) {
			BDBColumn<?> col = cols.get(i);
			values[i] = getValueForColumn(fields, col, keys);
		}
		
		DBMap<RID,Object[]> map = getMap();
		try {
			// putNoOverwrite returns false when the row id already exists, which is reported as a
			// uniqueness violation; a unique index clash surfaces as SecondaryConstraintException.
			if ( !map.putNoOverwrite(getTransactionHandle(trx), rid, values) ) {
				throw new ConstraintViolationException("non-unique row ID");
			}
			else {
				return keys;
			}
		}
		catch ( SecondaryConstraintException e ) {
			throw new ConstraintViolationException("violation of 'UNIQUE' constraint of index '%s' of table '%s' in database '%s'",
													getName(), getName(),
													getDatabase().getName());
		}
		catch ( LockConflictException e ) {
			throw BDB.wrapLockConflictException(e, "insert into table '%s' failed", getName());
		}
		catch ( DatabaseException e ) {
			throw BDB.wrapDatabaseException(e, "insert into table '%s' failed", getName());
		}
	}

	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DBTable#update(egr.eai.impl.fw.datastore.common.DSTransaction, egr.eai.fw.datastore.FieldSet, egr.eai.fw.datastore.FieldSet)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected int update(DSTransaction trx, FieldSet keys, FieldSet values)
		throws NoIndexException, InvalidFieldValueException,
			   ConstraintViolationException, TransientDataStoreException,
			   DataStoreAccessException {
		// Values are validated before any row is read, so invalid input changes nothing.
		validateValuesForUpdate(values);
	
		Set<BDBColumn<?>> cols = checkColumns(keys);
		ResultSet<RID> rows;
		// For a row id that is not found, 0 is returned without opening a result set.
		if ( cols.size() == 1 && cols.contains(m_rowIdColumn) ) {
			RID rid = keys.get(m_rowIdColumn);
			Row<RID> row = lookup(trx, rid);
			if ( row != null ) {
				rows = ResultSet.singleton(row);
			}
			else {
				return 0;
			}
		}
		else {
			rows = lookup(trx, keys);
		}
		
		DBMap<RID,Object[]> map = getMap();
		int nupdated = 0;
		Transaction jeTrx = getTransactionHandle(trx);
		try {
			// Each matched row is changed in memory and written back under its own row id; JE
			// updates the associated secondary databases on each put.
			while ( rows.next() ) {
				Row<RID> row = rows.getRow();
				for ( Field<?> field: values ) {
					// 변경 대상 필드는 Row 객체 내에서 그 값이 변경됨
					row.setValue(field);
				}
				
				// 변경된 값을 해당 행의 RowID에 기록
				map.put(jeTrx, row.getRowId(), row.getValues());
				++nupdated;
			}
		}
		catch ( ClosedResultSetException | NoCurrentRowException e ) {
			// The result set is opened here and only advanced through next, so these exceptions
			// are treated as impossible.
			throw new AssertionError(e);
		}
		catch ( SecondaryConstraintException e ) {
			throw new ConstraintViolationException("violation of 'UNIQUE' constraint of index '%s' of table '%s' in database '%s'",
													getName(), getName(),
													getDatabase().getName());
		}
		catch ( SecondaryIntegrityException e ) {
			throw new InconsistentDataStoreException(e, "secondary database integrity error");
		}
		catch ( LockConflictException e ) {
			throw BDB.wrapLockConflictException(e, "failed to update table '%s'", getName());
		}
		catch ( DatabaseException e ) {
			throw BDB.wrapDatabaseException(e, "failed to update table '%s'", getName());
		}
		finally {
			// Closes the result set on success and on every failure path.
			rows.close();
		}
		
		return nupdated;
	}

	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DBTable#delete(egr.eai.impl.fw.datastore.common.DSTransaction, egr.eai.fw.datastore.FieldSet)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected int delete(DSTransaction trx, FieldSet key) throws NoIndexException, TransientDataStoreException, DataStoreAccessException {
		try {
			Set<BDBColumn<?>> cols = checkColumns(key);
			if ( cols.size() == 1 && cols.contains(m_rowIdColumn) ) {
				RID rid = key.get(m_rowIdColumn);
				DBMap<RID,Object[]> map = getMap();
				
				// The primary delete reports whether a record existed, giving a count of 1 or 0.
				return map.delete(getTransactionHandle(trx), rid) ? 1 : 0;
			}
			else {
				BDBIndex<RID> index = findIndex(cols);
				if ( index != null ) {
					// The index works out how many rows matched the key and returns that count.
					return index.delete(getTransactionHandle(trx), key);
				}
				else {
					throw new NoIndexException(cols);
				}
			}
		}
		catch ( LockConflictException e ) {
			throw BDB.wrapLockConflictException(e, "delete in table '%s' failed", getName());
		}
		catch ( DatabaseException e ) {
			throw BDB.wrapDatabaseException(e, "delete in table '%s' failed", getName());
		}
	}

	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DBTable#forEach(egr.eai.impl.fw.datastore.common.DSTransaction, java.util.function.Consumer)
	 */
	@Override
	protected void forEach(DSTransaction trx, Consumer<? super Row<RID>> consumer)
		throws TransientDataStoreException, DataStoreAccessException {
		DBMap<RID,Object[]> map = getMap();
		// try-with-resources closes the iterator even when the consumer throws.
		try ( DBMap.Iterator<RID,Object[]> iter = map.iterator(getTransactionHandle(trx)) ) {
			while ( iter.hasNext() ) {
				Pair<RID,Object[]> kv = iter.next();
				// Each record becomes a new Row built from the iterator's key and values.
				consumer.accept(new Row<>(this, kv.getFirst(), kv.getSecond()));
			}
		}
		catch ( LockConflictException e ) {
			throw BDB.wrapLockConflictException(e,
												"iteration over all records of table '%s' failed",
												getName());
		}
		catch ( DatabaseException e ) {
			throw BDB.wrapDatabaseException(e,
											"iteration over all records of table '%s' failed",
											getName());
		}
	}

	/* (non-Javadoc)
	 * @see egr.eai.impl.fw.datastore.common.DBTable#remove()
	 */
	@Override
	protected void remove(DSTransaction trx)
		throws TransientDataStoreException, DataStoreAccessException {
		try {
			// Reads m_map directly: a table never opened has nothing to close.
			DBMap<RID,Object[]> map = m_map;
			if ( map != null ) {
				// 한번도 open된 적이 없는 경우 null일 수 있음.
				for ( BDBIndex<RID> idx: m_indices ) {
					// The secondary databases are closed before the primary, as JE requires.
					idx.close();
				}
				map.close();
			}
			
			Transaction jeTrx = getTransactionHandle(trx);
			Environment env = getDataStore().getEnvironment();
			// Removal runs even when the map was never opened; a missing database is ignored, so
			// removing a table whose databases were never created still succeeds.
			for ( BDBIndex<RID> idx: m_indices ) {
				try {
					env.removeDatabase(jeTrx, idx.getMapName());
				}
				catch ( DatabaseNotFoundException ignored ) { }
			}
			try {
				env.removeDatabase(jeTrx, getMapName());
			}
			catch ( DatabaseNotFoundException ignored ) { }
		}
		catch ( LockConflictException e ) {
			throw BDB.wrapLockConflictException(e, "failed to remove table '%s'", getName());
		}
		catch ( DatabaseException e ) {
			throw BDB.wrapDatabaseException(e, "failed to remove table '%s'", getName());
		}
	}
	
	/**
	 * The primary database name joins the database's prefix and the quoted table name with '$'.
	 */
	private String getMapName() {
		return "table " + getDatabase().getMapNamePrefix()
				+ "$" + Database.quoteMapNameElement(getName());
	}
	
	/**
	 * Double-checked open: the volatile read avoids locking once the map is set.
	 */
	private DBMap<RID,Object[]> getMap() throws DataStoreAccessException {
		DBMap<RID,Object[]> map = m_map;
		if ( map == null ) {
			synchronized ( m_openLock ) {
				map = openLocked();
			}
		}
		
		return map;
	}
	
	/**
	 * Precondition: the caller holds m_openLock. Creating the primary database and every index in
	 * one transaction means a failure leaves none of them created.
	 */
	private DBMap<RID,Object[]> openLocked() throws DataStoreAccessException {
		assert Thread.holdsLock(m_openLock);
		
		try {
			DBMap<RID,Object[]> map = m_map;
			if ( map == null ) {
				int nidxs = m_indices.size();
				SecondaryDatabase[] indexMaps = new SecondaryDatabase[nidxs];

				Environment env = getDataStore().getEnvironment();
				Transaction trx;
				if ( getDatabase().isTransactional() ) {
					trx = env.beginTransaction(null, TransactionConfig.DEFAULT);
				}
				else {
					trx = null;
				}
				
				try {
					// open mapping for this table
					String name = getMapName();
					RowIdBinding<RID> keyBinding = m_rowIdBinding;
					ValueBinding valueBinding = m_valueBinding;
					// AllowCreate creates the database on first use; Transactional is added only
					// when a transaction was begun.
					Set<DBOption> options = EnumSet.of(DBOption.AllowCreate);
					if ( trx != null ) {
						options.add(DBOption.Transactional);
					}
					map = DBMap.open(env, trx, name, keyBinding, valueBinding, options);

					// open indices
					for ( int i =0; i < nidxs; ++i ) {
						BDBIndex<RID> idx = m_indices.get(i);
						// Each index opens its secondary database against the primary map; the
						// handles are kept aside until the commit succeeds.
						indexMaps[i] = idx.open(trx, map);
					}
					
					if ( trx != null ) {
						trx.commit();
					}
				}
				catch ( Throwable e ) {
					// Cleans up with the original failure as cause, then rethrows it unchanged.
					closeAfterFailedOpen(e, trx, map, indexMaps);
					throw e;
				}
				
				for ( int i =0; i < nidxs; ++i ) {
					BDBIndex<RID> idx = m_indices.get(i);
					// Indices get their databases only after the commit, so no index sees a handle
					// from a failed open.
					idx.setSecondaryDatabase(indexMaps[i]);
				}
				
				// Assigned only after the primary map, all indices and the commit succeeded and the
				// indices hold their databases, so a thread that sees the map finds them set. A
				// failed open leaves m_map null, so the next call tries again.
				m_map = map;
			}
			
			return map;
		}
		catch ( DatabaseException e ) {
			// DatabaseException from opening, committing or rethrown cleanup is reported against
			// the map name.
			throw BDB.wrapDatabaseException(e, "failed to open %s", getMapName());
		}
	}
	
	/**
	 * An empty field set gives an empty set, and one field gives a singleton. Larger sets use a
	 * ColumnSet, and each column is checked against this table. Index lookup then relies on
	 * Set.equals, which compares members across set implementations.
	 */
	private Set<BDBColumn<?>> checkColumns(FieldSet fields) {
		int size = fields.size();
		if ( size == 0 ) {
			return Collections.emptySet();
		}
		else {
			Iterator<Field<?>> iter = fields.iterator();
			if ( size == 1 ) {
				Field<?> field = iter.next();
				return Collections.singleton(checkColumn(field.getColumn()));
			}
			else {
				ColumnSet<BDBColumn<?>> cols = new ColumnSet<>(size);
				do {
					Field<?> field = iter.next();
					cols.add(checkColumn(field.getColumn()));
				} while ( iter.hasNext() ); 
				
				return cols;
			}
		}
	}
	
	/**
	 * A singleton set equals any stored set with just that column, so this finds single-column
	 * indices only.
	 */
	private BDBIndex<RID> findIndex(BDBColumn<?> column) {
		Set<BDBColumn<?>> key = Collections.singleton(column);
		return m_indicesByColumns.get(key);
	}
	
	private BDBIndex<RID> findIndex(Set<BDBColumn<?>> columns) {
		return m_indicesByColumns.get(columns);
	}
	
	/**
	 * Bindings come out in the given column order, which fixes the field order inside
	 * ValueBinding.
	 */
	private static DataBinding<?>[] getColumnBindings(List<BDBColumn<?>> columns) {
		int ncols = columns.size();
		DataBinding<?>[] bindings = new DataBinding[ncols];
		for ( int i =0; i < ncols; ++i ) {
			bindings[i] = columns.get(i).getBinding();
		}
		
		return bindings;
	}
	
	/**
	 * Reuses two DatabaseEntry buffers for every record instead of allocating one per step.
	 */
	private final class AllRowsResultSet extends AbstractCursorResultSet<RID> {
		private final DatabaseEntry m_key = new DatabaseEntry();
		private final DatabaseEntry m_data = new DatabaseEntry();
		
		AllRowsResultSet(Cursor cursor) {
			super(cursor);
		}

		@Override
		protected Row<RID> advance(Cursor cursor, boolean first)
			throws TransientDataStoreException, DataStoreAccessException {
			try {
				DatabaseEntry key = m_key;
				DatabaseEntry data = m_data;

				// The first call positions on the first record and later calls on the next; a null
				// result from get means the end and yields no row.
				return (cursor.get(key, data, (first ? Get.FIRST : Get.NEXT), null) != null)
						? decodeRow(key, data) : null;
			}
			catch ( LockConflictException e ) {
				throw BDB.wrapLockConflictException(e, "failed to fetch %s record of table '%s'",
													   (first ? "first" : "next"),
													   getName());
			}
			catch ( DatabaseException e ) {
				throw BDB.wrapDatabaseException(e, "failed to fetch %s record of table '%s'",
												   (first ? "first" : "next"),
												   getName());
			}
		}
	}
	
	/**
	 * The transaction must be a BDBTransaction; its handle is null for a non-transactional
	 * database.
	 */
	private static Transaction getTransactionHandle(DSTransaction trx) {
		return ((BDBTransaction)trx).getHandle();
	}
	
	/**
	 * With a transaction only abort is called; without one, each opened index database and then
	 * the map are closed. Each step runs through Util.gCatchAll with the original cause.
	 */
	private static void closeAfterFailedOpen(Throwable cause, Transaction trx,
											 DBMap<?,?> map, SecondaryDatabase[] indexMaps) {
		if ( trx != null ) {
			Util.gCatchAll(cause, trx::abort);
		}
		else {
			for ( SecondaryDatabase idxDb: indexMaps ) {
				if ( idxDb != null ) {
					Util.gCatchAll(cause, idxDb::close);
				}
			}
			if ( map != null ) {
				Util.gCatchAll(cause, map::close);
			}
		}
	}
}
