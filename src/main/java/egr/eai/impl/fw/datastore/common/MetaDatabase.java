/*
 * Keeps the catalogue of a data store in a set of meta tables. Those tables hold the schemata with
 * their tables, columns and indices, the databases registered against each schema, the import
 * sources of each database, and the last serial issued per column. Storing a schema walks it top
 * down and inserts one row per schema, table, column, index and index column, passing each
 * generated ID into the rows of the next level; reading it back walks the same tables and
 * validates positions, ranks and row ID flags before building SchemaData. The meta database
 * describes itself as well: bootstrap either stores its own schema and database row or looks up
 * their IDs, then switches from Bootstrap to Writable state. Serials come from in-memory
 * per-column counters while a database is in Bootstrap or Import state and from the serials table
 * once it is Writable, with makeWritable copying the counters into that table at the switch.
 */
package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.ILogger;
import egr.eai.fw.datastore.Column;
import egr.eai.fw.datastore.DataStoreAccessException;
import egr.eai.fw.datastore.DataStoreException;
import egr.eai.fw.datastore.FieldSet;
import egr.eai.fw.datastore.ImportSourceAttributes;
import egr.eai.fw.datastore.InconsistentDataStoreException;
import egr.eai.fw.datastore.Index;
import egr.eai.fw.datastore.IndexColumn;
import egr.eai.fw.datastore.InvalidFieldValueException;
import egr.eai.fw.datastore.InvalidSchemaDataException;
import egr.eai.fw.datastore.SchemaException;
import egr.eai.fw.datastore.TransactionRunner;
import egr.eai.util.Logger;
import egr.generic.Immutable;
import egr.generic.Pair;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class MetaDatabase
extends Database {
    /**
     * Column handles for the schemata table, resolved once by name and Java type; schemas are
     * matched on name together with UUID.
     */
    private static final class SchemataTable {
        final DBTable<?> TBL;
        final DBColumn<Integer> id_COL;
        final DBColumn<String> name_COL;
        final DBColumn<UUID> uuid_COL;

        SchemataTable(DBSchema schema) throws SchemaException {
            TBL = schema.getTable("schemata");
            id_COL = TBL.getColumn("id", Integer.class);
            name_COL = TBL.getColumn("name", String.class);
            uuid_COL = TBL.getColumn("uuid", UUID.class);
        }
    }

    /**
     * Column handles for the databases table; a row is identified by origin, name and version, and
     * state_COL holds a State ordinal.
     */
    private static final class DatabasesTable {
        final DBTable<?> TBL;
        final DBColumn<Integer> id_COL;
        final DBColumn<URI> origin_COL;
        final DBColumn<String> name_COL;
        final DBColumn<Integer> schema_COL;
        final DBColumn<Integer> version_COL;
        final DBColumn<Instant> imported_COL;
        final DBColumn<Short> state_COL;

        DatabasesTable(DBSchema schema) throws SchemaException {
            TBL = schema.getTable("databases");
            id_COL = TBL.getColumn("id", Integer.class);
            origin_COL = TBL.getColumn("origin", URI.class);
            name_COL = TBL.getColumn("name", String.class);
            schema_COL = TBL.getColumn("schema", Integer.class);
            version_COL = TBL.getColumn("version", Integer.class);
            imported_COL = TBL.getColumn("imported", Instant.class);
            state_COL = TBL.getColumn("state", Short.class);
        }
    }

    /**
     * Column handles for the sources table, one row per import source of a database, tied to it
     * through db_COL.
     */
    private static final class SourcesTable {
        final DBTable<?> TBL;
        final DBColumn<Integer> id_COL;
        final DBColumn<Integer> db_COL;
        final DBColumn<URI> origin_COL;
        final DBColumn<Instant> mtime_COL;
        final DBColumn<Long> size_COL;

        SourcesTable(DBSchema schema) throws SchemaException {
            TBL = schema.getTable("sources");
            id_COL = TBL.getColumn("id", Integer.class);
            db_COL = TBL.getColumn("db", Integer.class);
            origin_COL = TBL.getColumn("origin", URI.class);
            mtime_COL = TBL.getColumn("mtime", Instant.class);
            size_COL = TBL.getColumn("size", Long.class);
        }
    }

    /**
     * Column handles for the tables table, whose rows point to their schemata row through
     * schema_COL.
     */
    private static final class TablesTable {
        final DBTable<?> TBL;
        final DBColumn<Integer> id_COL;
        final DBColumn<Integer> schema_COL;
        final DBColumn<String> name_COL;

        TablesTable(DBSchema schema) throws SchemaException {
            TBL = schema.getTable("tables");
            id_COL = TBL.getColumn("id", Integer.class);
            schema_COL = TBL.getColumn("schema", Integer.class);
            name_COL = TBL.getColumn("name", String.class);
        }
    }

    /**
     * Column handles for the columns table; each row stores a column's position in its table, a
     * type name plus rank, and the nullable, serial and row ID flags that lookupColumns checks on
     * reading.
     */
    private static final class ColumnsTable {
        final DBTable<?> TBL;
        final DBColumn<Integer> id_COL;
        final DBColumn<Integer> table_COL;
        final DBColumn<Integer> position_COL;
        final DBColumn<String> name_COL;
        final DBColumn<String> type_COL;
        final DBColumn<Short> rank_COL;
        final DBColumn<Boolean> nullable_COL;
        final DBColumn<Boolean> serial_COL;
        final DBColumn<Boolean> row_id_COL;

        ColumnsTable(DBSchema schema) throws SchemaException {
            TBL = schema.getTable("columns");
            id_COL = TBL.getColumn("id", Integer.class);
            table_COL = TBL.getColumn("table", Integer.class);
            position_COL = TBL.getColumn("position", Integer.class);
            name_COL = TBL.getColumn("name", String.class);
            type_COL = TBL.getColumn("type", String.class);
            rank_COL = TBL.getColumn("rank", Short.class);
            nullable_COL = TBL.getColumn("nullable", Boolean.class);
            serial_COL = TBL.getColumn("serial", Boolean.class);
            row_id_COL = TBL.getColumn("row_id", Boolean.class);
        }
    }

    /**
     * Column handles for the indices table, whose rows point to their tables row through
     * table_COL.
     */
    private static final class IndicesTable {
        final DBTable<?> TBL;
        final DBColumn<Integer> id_COL;
        final DBColumn<Integer> table_COL;
        final DBColumn<String> name_COL;
        final DBColumn<Boolean> unique_COL;

        IndicesTable(DBSchema schema) throws SchemaException {
            TBL = schema.getTable("indices");
            id_COL = TBL.getColumn("id", Integer.class);
            table_COL = TBL.getColumn("table", Integer.class);
            name_COL = TBL.getColumn("name", String.class);
            unique_COL = TBL.getColumn("unique", Boolean.class);
        }
    }

    /**
     * Column handles for the index_columns table; position_COL holds the position of the indexed
     * column within its table, and no column name is stored.
     */
    private static final class IndexColumnsTable {
        final DBTable<?> TBL;
        final DBColumn<Integer> index_COL;
        final DBColumn<Integer> position_COL;
        final DBColumn<Boolean> ascending_COL;
        final DBColumn<Boolean> nulls_first_COL;

        IndexColumnsTable(DBSchema schema) throws SchemaException {
            TBL = schema.getTable("index_columns");
            index_COL = TBL.getColumn("index", Integer.class);
            position_COL = TBL.getColumn("position", Integer.class);
            ascending_COL = TBL.getColumn("ascending", Boolean.class);
            nulls_first_COL = TBL.getColumn("nulls_first", Boolean.class);
        }
    }

    /**
     * Column handles for the serials table, holding the last serial issued per column ID for
     * Writable databases.
     */
    private static final class SerialsTable {
        final DBTable<?> TBL;
        final DBColumn<Integer> column_COL;
        final DBColumn<Long> last_COL;

        SerialsTable(DBSchema schema) throws SchemaException {
            TBL = schema.getTable("serials");
            column_COL = TBL.getColumn("column", Integer.class);
            last_COL = TBL.getColumn("last", Long.class);
        }
    }

    /**
     * Passed as the database name to the Database constructor and also returned as the map name
     * prefix.
     */
    static final String NAME = "$metadb";

    private final SchemataTable m_schemata;
    private final DatabasesTable m_databases;
    private final SourcesTable m_sources;
    private final TablesTable m_tables;
    private final ColumnsTable m_columns;
    private final IndicesTable m_indices;
    private final IndexColumnsTable m_indexColumns;
    private final SerialsTable m_serials;

    /**
     * Per-column counters used while a database is in Bootstrap or Import state; each AtomicLong
     * starts at 0, so the first incrementAndGet yields 1. After a fresh bootstrap, makeWritable
     * stores them in the serials table and clears the map.
     */
    private final ConcurrentHashMap<DBColumn<?>, AtomicLong> m_serialsMap;
    /**
     * Guards the writing phase of lookupOrInsertSchema for this instance so that two callers do
     * not both insert the same schema.
     */
    private final Object m_insertSchemaLock;

    /**
     * Starts in Bootstrap state, so nextSerial uses the in-memory counters until bootstrap calls
     * makeWritable. Each holder resolves its table and columns from the given schema; any
     * SchemaException becomes an AssertionError, so the names and types in the holder classes must
     * match that schema.
     */
    MetaDatabase(DataStore datastore, SchemaData schemaData) {
        super(datastore, NAME, schemaData, State.Bootstrap);
        m_serialsMap = new ConcurrentHashMap<>();
        m_insertSchemaLock = new Object();
        try {
            DBSchema schema = getSchema();
            m_schemata = new SchemataTable(schema);
            m_databases = new DatabasesTable(schema);
            m_sources = new SourcesTable(schema);
            m_tables = new TablesTable(schema);
            m_columns = new ColumnsTable(schema);
            m_indices = new IndicesTable(schema);
            m_indexColumns = new IndexColumnsTable(schema);
            m_serials = new SerialsTable(schema);
        }
        catch (SchemaException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String getMapNamePrefix() {
        return NAME;
    }

    /**
     * Chooses the serial source by the state of the database owning the table, not by this meta
     * database's state. Writable databases draw from the serials table in a separate transaction,
     * Bootstrap and Import databases draw from m_serialsMap, and ReadOnly ones are refused. The
     * long is then narrowed to the column's type, and a value that does not fit raises
     * InvalidFieldValueException naming the column and table.
     */
    public <T> T nextSerial(DBTable<?> table, DBColumn<T> column)
                                throws InvalidFieldValueException, DataStoreAccessException {
        long serial;
        switch (table.getDatabase().getState()) {
        case ReadOnly:
            throw new IllegalStateException("new serial requested for read-only database");
        case Writable:
            serial = nextSerial(column.getColumnId());
            break;
        case Bootstrap:
        case Import:
            // computeIfAbsent creates one counter per column object atomically, and
            // incrementAndGet gives concurrent callers distinct values, e.g. 1, 2 and 3 for three
            // calls on a new column.
            serial = m_serialsMap.computeIfAbsent(column, c -> new AtomicLong()).incrementAndGet();
            break;
        default:
            throw new AssertionError(table.getDatabase().getState());
        }
        T value = boxSerial(column, serial);
        // boxSerial returns null only for an Integer column whose serial needs more than 32 bits.
        if (value == null)
            throw new InvalidFieldValueException("serial value overflow for column %s of table %s",
                                                    column.getName(), table.getName());
        return value;
    }

    /**
     * Bootstrap the meta database during initial construction of the {@link DataStore}.
     * If creating a new data store, the database records have to be inserted, otherwise
     * the according IDs will be determined. Then, the database state is set to writable.
     *
     * @param create {@code true} if the data store to be created (i.e. it didn't exist before);
     *               if so, the database records will be inserted, otherwise IDs are set
     */
    void bootstrap(boolean create) throws DataStoreException {
        DBSchema schema = getSchema();
        Integer databaseId;
        // A new store is filled in a transaction opened with false, the same argument every other
        // writing method here passes; for an existing store the transaction only reads.
        try (DSTransaction trx = beginTransaction(!create)) {
            if (create) {
                // insertSchema also writes the generated column IDs onto the meta schema's own
                // column objects; the else branch gets them from lookupColumnIds instead.
                int schemaId = insertSchema(trx, schema);
                databaseId = insertDatabase(trx, this, schemaId);
            }
            else {
                lookupColumnIds(trx, schema);
                // Matches on this database's origin, name and version together.
                databaseId = lookupDatabaseId(trx, this);
                if (databaseId == null)
                    throw new InconsistentDataStoreException(
                                    "database %s, version %d not found", getName(), getVersion());
            }
            trx.commit();
        }
        // Set only after the commit, so a failing transaction leaves the ID unset.
        setDatabaseId(databaseId);
        // With create, the serials rows written here use the column IDs that insertSchema has just
        // set, so this call must come after the schema insert.
        makeWritable(create);
        cleanup();  // remove stale databases
    }

    /**
     * Stores the state as its enum ordinal in a separate writing transaction; readers decode it
     * with State.values()[state], so reordering the State constants would change the meaning of
     * stored rows.
     */
    void updateState(Database database, State state) throws DataStoreException {
        TransactionRunner.run(() -> beginTransaction(false), trx -> {
            FieldSet where = new FieldSet(1);
            where.put(m_databases.id_COL, database.getDatabaseId());
            FieldSet values = new FieldSet(1);
            values.put(m_databases.state_COL, (short) state.ordinal());
            trx.update(m_databases.TBL, where, values);
            return null;
        });
    }

    /**
     * Gathers every sources row of the database into a map from source URI to modification time
     * and size, inside the caller's transaction; a database with no sources gives an empty map,
     * and a repeated URI keeps the last row read.
     */
    Map<URI, ImportSourceAttributes> lookupSources(DSTransaction trx, int databaseId)
                                                                throws DataStoreException {
        Map<URI, ImportSourceAttributes> sources = new HashMap<>();
        final SourcesTable T = m_sources;
        try (ResultSet rs = trx.lookup(T.TBL, T.db_COL, databaseId)) {
            while (rs.next()) {
                URI source = rs.getValue(T.origin_COL);
                Instant mtime = rs.getValue(T.mtime_COL);
                long size = rs.getValue(T.size_COL);
                sources.put(source, new ImportSourceAttributes(mtime, size));
            }
        }
        return sources;
    }

    /**
     * Double-checked lookup: a read-only transaction first finds an existing schema without
     * locking. On a miss the lock is taken and the lookup is repeated in a writing transaction
     * before inserting, so a schema stored by another caller in between is reused instead of
     * inserted twice. The lock belongs to this instance, so it only orders callers of this object.
     */
    int lookupOrInsertSchema(SchemaData schemaData) throws DataStoreException {
        Integer schemaId = TransactionRunner.run(() -> beginTransaction(), trx ->
                                lookupSchemaId(trx, schemaData));
        if (schemaId != null)
            return schemaId;
        synchronized(m_insertSchemaLock) {
            schemaId = TransactionRunner.run(() -> beginTransaction(false), trx -> {
                            Integer id = lookupSchemaId(trx, schemaData);
                            if (id != null)
                                return id;
                            return insertSchema(trx, schemaData);
                        });
        }
        return schemaId;
    }

    /**
     * Same lookup-or-insert inside the caller's transaction and without the lock; the caller
     * decides on commit or rollback.
     */
    int lookupOrInsertSchema(DSTransaction trx, SchemaData schemaData)
                                                            throws DataStoreException {
        Integer schemaId = lookupSchemaId(trx, schemaData);
        if (schemaId != null)
            return schemaId;
        return insertSchema(trx, schemaData);
    }

    /**
     * Finds a named database, meaning one with NO_ORIGIN and version 0, or returns null; only the
     * first matching row is read.
     */
    DatabaseData lookupDatabase(DSTransaction trx, String name)
                                                        throws DataStoreException {
        final DatabasesTable T = m_databases;
        FieldSet condition = new FieldSet(3);
        condition.put(T.origin_COL, NO_ORIGIN);
        condition.put(T.name_COL, name);
        condition.put(T.version_COL, 0);
        try (ResultSet rs = trx.lookup(T.TBL, condition)) {
            if (!rs.next())
                return null;
            Integer databaseId = rs.getValue(T.id_COL);
            int schemaId = rs.getValue(T.schema_COL);
            Instant timeOfImport = rs.getValue(T.imported_COL);
            short state = rs.getValue(T.state_COL);
            return new DatabaseData(databaseId, NO_ORIGIN, name, schemaId,
                                    0, timeOfImport, State.values()[state]);
        }
    }

    /**
     * Scans every row for the origin and keeps the one with the highest version; because the test
     * is <=, a later row with an equal version replaces the earlier one. Versions 2, 5 and 3 give
     * the row with version 5, and an origin with no rows gives null.
     */
    DatabaseData lookupMostRecentDatabase(DSTransaction trx, URI origin)
                                                        throws DataStoreException {
        final DatabasesTable T = m_databases;
        try (ResultSet rs = trx.lookup(T.TBL, T.origin_COL, origin)) {
            DatabaseData recent = null;
            while (rs.next()) {
                int version = rs.getValue(T.version_COL);
                if (recent == null || recent.getVersion() <= version) {
                    Integer databaseId = rs.getValue(T.id_COL);
                    String name = rs.getValue(T.name_COL);
                    int schemaId = rs.getValue(T.schema_COL);
                    Instant timeOfImport = rs.getValue(T.imported_COL);
                    short state = rs.getValue(T.state_COL);
                    recent = new DatabaseData(databaseId, origin, name, schemaId,
                                                version, timeOfImport, State.values()[state]);
                }
            }
            return recent;
        }
    }

    /**
     * Registers the next version of an origin in Import state with an empty name, plus one sources
     * row per map entry. All of this happens in one writing transaction, so the version read by
     * lookupNextDatabaseVersion and the insert that uses it commit together.
     */
    DatabaseData insertNewDatabaseVersion(URI origin, int schemaId,
                        Map<URI, ImportSourceAttributes> sources) throws DataStoreException {
        return TransactionRunner.run(() -> beginTransaction(false), trx -> {
            String name = "";
            Instant timeOfImport = Instant.now();
            State state = State.Import;
            int version = lookupNextDatabaseVersion(trx, origin);
            Integer databaseId = insertDatabase(trx, origin, name, schemaId,
                                                        version, timeOfImport, state);
            DatabaseData database = new DatabaseData(databaseId, origin, name,
                                    schemaId, version, timeOfImport, state);

            final SourcesTable T = m_sources;
            // One record serves every source: db_COL is set once before the loop, and the other
            // three fields are set again on each pass.
            FieldSet record = new FieldSet(4);
            record.put(T.db_COL, databaseId);
            for (Map.Entry<URI, ImportSourceAttributes> source : sources.entrySet()) {
                ImportSourceAttributes attr = source.getValue();
                record.put(T.origin_COL, source.getKey());
                record.put(T.mtime_COL, attr.getLastModifiedTime());
                record.put(T.size_COL, attr.getSize());
                trx.insert(T.TBL, record);
            }
            return database;
        });
    }

    /**
     * Stores the row of an existing Database object; bootstrap uses it for the meta database
     * itself.
     */
    Integer insertDatabase(DSTransaction trx, Database database, int schemaId)
                                                            throws DataStoreException {
        return insertDatabase(trx, database.getOrigin(), database.getName(), schemaId,
                                database.getVersion(), database.getTimeOfImport(),
                                database.getState());
    }

    /**
     * Within the caller's transaction, the database's sources rows are removed first, then its
     * databases row.
     */
    void deleteDatabase(DSTransaction trx, Integer id) throws DataStoreException {
        FieldSet where = new FieldSet(1);
        where.put(m_sources.db_COL, id);
        trx.delete(m_sources.TBL, where);
        where.clear();
        where.put(m_databases.id_COL, id);
        trx.delete(m_databases.TBL, where);
    }

    /**
     * Rebuilds a stored schema by ID in a read-only transaction and returns null if no schemata
     * row has that ID; tables, columns and indices are read and validated through lookupTables.
     */
    SchemaData lookupSchema(int schemaId) throws DataStoreException {
        return TransactionRunner.run(() -> beginTransaction(), trx -> {
            final SchemataTable T = m_schemata;
            try (ResultSet rs = trx.lookup(T.TBL, T.id_COL, schemaId)) {
                if (!rs.next())
                    return null;
                String name = rs.getValue(T.name_COL);
                return new SchemaData(name, lookupTables(trx, schemaId));
            }
        });
    }

    private ILogger log() {
        return Logger.get(getApp(), LOG_FACILITY.get());
    }

    /**
     * Name and UUID must both match, so a schema with the same name but another UUID counts as not
     * found.
     */
    private Integer lookupSchemaId(DSTransaction trx, AbstractSchema schema) throws DataStoreException {
        final SchemataTable T = m_schemata;
        FieldSet condition = new FieldSet(3);
        condition.put(T.name_COL, schema.getName());
        condition.put(T.uuid_COL, schema.getUUID());
        try (ResultSet rs = trx.lookup(m_schemata.TBL, condition)) {
            if (!rs.next())
                return null;
            return rs.getValue(m_schemata.id_COL);
        }
    }

    /**
     * Inserts the schemata row, then each table with its columns and indices, using each generated
     * ID as the parent key of the next level. The single FieldSet is passed down, and each insert
     * helper clears it before refilling it.
     */
    private int insertSchema(DSTransaction trx, AbstractSchema schema) throws DataStoreException {
        FieldSet record = new FieldSet();
        record.put(m_schemata.name_COL, schema.getName());
        record.put(m_schemata.uuid_COL, schema.getUUID());
        Integer schemaId = trx.insert(m_schemata.TBL, record).get(m_schemata.id_COL);
        for (AbstractTable<?> table : schema.getTables())
            insertTable(trx, table, schemaId, record);
        return schemaId;
    }

    /**
     * Inserts one databases row with the state stored as its ordinal, and returns the generated
     * ID.
     */
    private Integer insertDatabase(DSTransaction trx, URI origin, String name, int schemaId,
                        int version, Instant timeOfImport, State state) throws DataStoreException {
        final DatabasesTable T = m_databases;
        FieldSet record = new FieldSet(6);
        record.put(T.origin_COL, origin);
        record.put(T.name_COL, name);
        record.put(T.schema_COL, schemaId);
        record.put(T.version_COL, version);
        record.put(T.imported_COL, timeOfImport);
        record.put(T.state_COL, (short) state.ordinal());
        return trx.insert(T.TBL, record).get(T.id_COL);
    }

    /**
     * Returns one more than the highest stored version for the origin, or 1 if there is none;
     * stored versions 1 and 4 give 5.
     */
    private int lookupNextDatabaseVersion(DSTransaction trx, URI origin) throws DataStoreException {
        Integer v = null;
        final DatabasesTable T = m_databases;
        try (ResultSet rs = trx.lookup(T.TBL, T.origin_COL, origin)) {
            while (rs.next()) {
                int version = rs.getValue(T.version_COL);
                if (v == null || v.intValue() < version)
                    v = version;
            }
        }
        return (v != null ? v.intValue() + 1 : 1);
    }

    /**
     * For each tables row of the schema, it reads and validates the columns first, then the
     * indices, because index positions are turned back into names through the position-ordered
     * column list.
     */
    private List<TableData<?>> lookupTables(DSTransaction trx, int schemaId)
                                                            throws DataStoreException {
        List<TableData<?>> tables = new ArrayList<>();
        final TablesTable T = m_tables;
        try (ResultSet rs = trx.lookup(T.TBL, T.schema_COL, schemaId)) {
            while (rs.next()) {
                int tableId = rs.getValue(T.id_COL);
                String tableName = rs.getValue(T.name_COL);
                var columns = lookupColumns(trx, tableId);
                List<ColumnData<?>> regularColumns = columns.getFirst();
                ColumnData<?> rowIdColumn = columns.getSecond();
                tables.add(TableData.newInstance(tableName, regularColumns, rowIdColumn,
                                                lookupIndices(trx, tableId, regularColumns)));
            }
        }
        return tables;
    }

    /**
     * The row ID flag is set by identity comparison with getRowIdColumn, so only that column
     * object is marked. Each insert helper clears the shared record before refilling it.
     */
    private void insertTable(DSTransaction trx, AbstractTable<?> table, int schemaId,
                        FieldSet record) throws DataStoreException {
        record.clear();
        record.put(m_tables.schema_COL, schemaId);
        record.put(m_tables.name_COL, table.getName());
        Integer tableId = trx.insert(m_tables.TBL, record).get(m_tables.id_COL);
        AbstractColumn<?> rowIdColumn = table.getRowIdColumn();
        for (AbstractColumn<?> column : table.getColumns()) {
            insertColumn(trx, table, column, tableId, column == rowIdColumn, record);
        }
        for (Index index : table.getIndices())
            insertIndex(trx, table, index, tableId, record);
    }

    /**
     * Returns every column of the table in position order, the row ID column included, paired with
     * the row ID column itself. Each row's type, rank, flags and position are checked, and
     * InvalidSchemaDataException is thrown on the first violation.
     */
    private Pair<List<ColumnData<?>>, ColumnData<?>> lookupColumns(DSTransaction trx, int tableId)
                                                                    throws DataStoreException {
        ColumnData<?> rowIdColumn = null;
        TreeMap<Integer, ColumnData<?>> ordinalMap = new TreeMap<>();
        final ColumnsTable T = m_columns;
        try (ResultSet rs = trx.lookup(T.TBL, T.table_COL, tableId)) {
            while (rs.next()) {
                int columnId = rs.getValue(T.id_COL),
                    ordinal = rs.getValue(T.position_COL);
                String columnName = rs.getValue(T.name_COL);
                String typeName = rs.getValue(T.type_COL);
                short rank = rs.getValue(T.rank_COL);
                boolean nullable = rs.getValue(T.nullable_COL);
                boolean serial = rs.getValue(T.serial_COL);
                boolean rowId = rs.getValue(T.row_id_COL);
                // A type name that ColumnTypes does not know rejects the whole table.
                Class<?> baseType = ColumnTypes.getType(typeName);
                if (baseType == null)
                    throw new InvalidSchemaDataException(
                                    "table %d: unknown type name '%s'", tableId, typeName);
                // Only ranks 0 to 9 are accepted; anything else is rejected before adjustRank sees
                // it.
                if (rank < 0 || rank > 9)
                    throw new InvalidSchemaDataException(
                                    "table %d: rank out of range (%d)", tableId, (int) rank);
                Class<?> type = ColumnTypes.adjustRank(baseType, rank);
                ColumnData<?> column = new ColumnData<>(columnName, ordinal,
                                                    type, rank, nullable, serial);
                if (rowId) {
                    // After rank adjustment the row ID column must be Integer or Long and not
                    // nullable, and a table may have only one such column.
                    if ((type != Integer.class && type != Long.class) || nullable)
                        throw new InvalidSchemaDataException(
                                    "table %d: row ID column has wrong type "
                                    + "(type=%s, rank=%d, nullable=%b)",
                                    tableId, typeName, (int) rank, nullable);
                    if (rowIdColumn != null)
                        throw new InvalidSchemaDataException(
                                    "table %d: multiple row ID columns", tableId);
                    rowIdColumn = column;
                }
                // Map.put returns the column already stored at that position, so a repeated
                // position is caught here.
                if (ordinalMap.put(ordinal, column) != null)
                    throw new InvalidSchemaDataException(
                                    "table %d: duplicate column position (%d)",
                                    tableId, ordinal);
                // The stored ID is attached only once the row has passed every check.
                column.setColumnId(columnId);
            }
        }
        // Checked before firstKey, which would throw on an empty map; finding a row ID column
        // guarantees at least one entry.
        if (rowIdColumn == null)
            throw new InvalidSchemaDataException("table %d: no row ID column", tableId);
        // With the duplicate check, this and the next test force positions to be exactly 0 to n-1;
        // positions 0, 1 and 3 pass here but fail below, since lastKey 3 differs from size-1 = 2.
        if (ordinalMap.firstKey() != 0)
            throw new InvalidSchemaDataException(
                            "table %d: invalid first column position (%d)",
                            tableId, ordinalMap.firstKey());
        if (ordinalMap.lastKey() != ordinalMap.size() - 1)
            throw new InvalidSchemaDataException(
                            "table %d: invalid last column position (%d, expected %d)",
                            tableId, ordinalMap.lastKey(), ordinalMap.size() - 1);
        // TreeMap values come in ascending key order, so a column's list index equals its
        // position, which lookupIndexColumns relies on.
        return new Pair<>(Immutable.copy(ordinalMap.values()), rowIdColumn);
    }

    /**
     * Stores the type as a ColumnTypes type name plus the rank as a short; lookupColumns turns
     * these back into a class with getType and adjustRank. The generated ID is written back onto
     * the column object.
     */
    private void insertColumn(DSTransaction trx, AbstractTable<?> table, AbstractColumn<?> column,
                        int tableId, boolean rowId, FieldSet record) throws DataStoreException {
        record.clear();
        record.put(m_columns.table_COL, tableId);
        record.put(m_columns.position_COL, column.getPosition());
        record.put(m_columns.name_COL, column.getName());
        record.put(m_columns.type_COL, ColumnTypes.getTypeName(column.getType()));
        record.put(m_columns.rank_COL, (short) column.getRank());
        record.put(m_columns.nullable_COL, column.isNullable());
        record.put(m_columns.serial_COL, column.isSerial());
        record.put(m_columns.row_id_COL, rowId);
        Integer columnId = trx.insert(m_columns.TBL, record).get(m_columns.id_COL);
        column.setColumnId(columnId);
    }

    /**
     * Builds one IndexData per indices row of the table, resolving its index columns against the
     * given position-ordered list.
     */
    private List<IndexData> lookupIndices(DSTransaction trx, int tableId,
                                                List<ColumnData<?>> columns)
                                                                throws DataStoreException {
        List<IndexData> indices = new ArrayList<>();
        final IndicesTable T = m_indices;
        try (ResultSet rs = trx.lookup(T.TBL, T.table_COL, tableId)) {
            while (rs.next()) {
                int indexId = rs.getValue(T.id_COL);
                String indexName = rs.getValue(T.name_COL);
                boolean unique = rs.getValue(T.unique_COL);
                List<IndexColumn> indexColumns = lookupIndexColumns(trx, indexId, columns);
                indices.add(new IndexData(indexName, indexColumns, unique));
            }
        }
        return indices;
    }

    /**
     * Each index column is stored by the position of the table column that has its name, looked up
     * through table.getColumn.
     */
    private void insertIndex(DSTransaction trx, AbstractTable<?> table,
                        Index index, int tableId, FieldSet record) throws DataStoreException {
        record.clear();
        record.put(m_indices.table_COL, tableId);
        record.put(m_indices.name_COL, index.getName());
        record.put(m_indices.unique_COL, index.isUnique());
        Integer indexId = trx.insert(m_indices.TBL, record).get(m_indices.id_COL);
        for (IndexColumn indexColumn : index.getIndexColumns()) {
            AbstractColumn<?> column = table.getColumn(indexColumn.getName());
            record.clear();
            record.put(m_indexColumns.index_COL, indexId);
            record.put(m_indexColumns.position_COL, column.getPosition());
            record.put(m_indexColumns.ascending_COL, indexColumn.isAscending());
            record.put(m_indexColumns.nulls_first_COL, indexColumn.isNullsFirst());
            trx.insert(m_indexColumns.TBL, record);
        }
    }

    /**
     * Turns each stored position back into a column name by list index and keeps the order in
     * which the result set returns the rows.
     */
    private List<IndexColumn> lookupIndexColumns(DSTransaction trx, int indexId,
                                                        List<ColumnData<?>> columns)
                                                                    throws DataStoreException {
        List<IndexColumn> indexColumns = new ArrayList<>();
        final IndexColumnsTable T = m_indexColumns;
        try (ResultSet rs = trx.lookup(T.TBL, T.index_COL, indexId)) {
            while (rs.next()) {
                int ordinal = rs.getValue(T.position_COL);
                boolean asc = rs.getValue(T.ascending_COL);
                boolean nullsFirst = rs.getValue(T.nulls_first_COL);
                // For a table with three columns, positions 0 to 2 are accepted and 3 is rejected.
                if (ordinal < 0 || ordinal >= columns.size())
                    throw new InvalidSchemaDataException(
                                    "index %d: position out of range (%d)", indexId, ordinal);
                String columnName = columns.get(ordinal).getName();
                indexColumns.add(new IndexColumn(columnName, asc, nullsFirst));
            }
        }
        return indexColumns;
    }

    /**
     * Returns null when no row has the database's origin, name and version.
     */
    private Integer lookupDatabaseId(DSTransaction trx, Database database)
                                                            throws DataStoreException {
        final DatabasesTable T = m_databases;
        FieldSet condition = new FieldSet(3);
        condition.put(T.origin_COL, database.getOrigin());
        condition.put(T.name_COL, database.getName());
        condition.put(T.version_COL, database.getVersion());
        try (ResultSet rs = trx.lookup(T.TBL, condition)) {
            if (!rs.next())
                return null;
            return rs.getValue(T.id_COL);
        }
    }

    /**
     * Used when opening an existing store. It finds the schema row by name and UUID, maps that
     * schema's table names to IDs, then sets the column IDs of every table in the given schema.
     * Rows in the meta tables with no counterpart in the schema are ignored, while a schema table
     * or column with no row throws InvalidSchemaDataException.
     */
    private void lookupColumnIds(DSTransaction trx, DBSchema schema) throws DataStoreException {
        int schemaId;
        FieldSet condition = new FieldSet(3);
        condition.put(m_schemata.name_COL, schema.getName());
        condition.put(m_schemata.uuid_COL, schema.getUUID());
        try (ResultSet rs = trx.lookup(m_schemata.TBL, condition)) {
            if (!rs.next())
                throw new InvalidSchemaDataException("schema %s (%s) not found",
                                                        schema.getUUID(), schema.getName());
            schemaId = rs.getValue(m_schemata.id_COL);
        }
        Map<String, Integer> tableIdMap = new HashMap<>();
        final TablesTable T = m_tables;
        try (ResultSet rs = trx.lookup(T.TBL, T.schema_COL, schemaId)) {
            while (rs.next()) {
                int tableId = rs.getValue(T.id_COL);
                String tableName = rs.getValue(T.name_COL);
                tableIdMap.put(tableName, tableId);
            }
        }
        for (DBTable<?> table : schema.getTables()) {
            String name = table.getName();
            Integer tableId = tableIdMap.get(name);
            if (tableId == null)
                throw new InvalidSchemaDataException("table '%s' not found", name);
            lookupColumnIds(trx, table, tableId);
        }
    }

    /**
     * Resolves column IDs by name for one table, and every column of the DBTable must have a row.
     */
    private void lookupColumnIds(DSTransaction trx, DBTable<?> table, int tableId)
                                                            throws DataStoreException {
        Map<String, Integer> columnIdMap = new HashMap<>();
        final ColumnsTable T = m_columns;
        try (ResultSet rs = trx.lookup(T.TBL, T.table_COL, tableId)) {
            while (rs.next()) {
                int columnId = rs.getValue(T.id_COL);
                String columnName = rs.getValue(T.name_COL);
                columnIdMap.put(columnName, columnId);
            }
        }
        for (DBColumn<?> column : table.getColumns()) {
            String name = column.getName();
            Integer columnId = columnIdMap.get(name);
            if (columnId == null)
                throw new InvalidSchemaDataException("column '%s' not found", name);
            column.setColumnId(columnId);
        }
    }

    /**
     * For a new store, the counters used during bootstrap are written as serials rows in one
     * writing transaction, so nextSerial continues after them: a counter at 7 makes the next
     * Writable serial 8. Opening an existing store only reads, so no counter may have been used.
     * The state switches to Writable last, and nextSerial uses the table from then on.
     */
    private void makeWritable(boolean create) throws DataStoreException {
        if (!create) {
            if (!m_serialsMap.isEmpty())
                throw new AssertionError();
        }
        else {
            TransactionRunner.run(() -> beginTransaction(false), trx -> {
                FieldSet record = new FieldSet();
                for (var e : m_serialsMap.entrySet()) {
                    Integer columnId = e.getKey().getColumnId();
                    Long last = e.getValue().get();
                    record.put(m_serials.column_COL, columnId);
                    record.put(m_serials.last_COL, last);
                    trx.insert(m_serials.TBL, record);
                }
                return null;
            });
            // Cleared only after the transaction has returned; if it throws, the counters and the
            // Bootstrap state stay unchanged.
            m_serialsMap.clear();
        }
        setState(State.Writable);
    }

    /**
     * Loads every databases row that has an origin and drops all those still in Import state. It
     * then keeps only the highest version per origin and drops the rest, all in one writing
     * transaction. Named databases with NO_ORIGIN are never collected, so they are never dropped
     * here.
     */
    private void cleanup() throws DataStoreException {
        TransactionRunner.run(() -> beginTransaction(false), trx -> {
            // Retrieve all registered databases:
            List<DatabaseData> databases = new ArrayList<>();
            final DatabasesTable T = m_databases;
            T.TBL.forEach(trx, row -> {
                URI origin = row.getValue(T.origin_COL);
                if (!origin.equals(NO_ORIGIN)) {
                    Integer id = row.getValue(T.id_COL);
                    String name = row.getValue(T.name_COL);
                    int schemaId = row.getValue(T.schema_COL);
                    int version = row.getValue(T.version_COL);
                    Instant imported = row.getValue(T.imported_COL);
                    State state = State.values()[row.getValue(T.state_COL)];
                    databases.add(
                        new DatabaseData(id, origin, name, schemaId, version, imported, state));
                }
            });
            // Drop those databases that are still being imported:
            Iterator<DatabaseData> dbIter = databases.iterator();
            while (dbIter.hasNext()) {
                DatabaseData db = dbIter.next();
                // A database still in Import state at this point was never switched to another
                // state, and it is dropped whatever its version.
                if (db.getState() == Database.State.Import) {
                    dropDatabase(trx, db);
                    dbIter.remove();
                }
            }
            // Delete all old versions of each database:
            databases.sort((db1,db2) -> {
                int cmp = db1.getOrigin().compareTo(db2.getOrigin());
                if (cmp == 0)
                    cmp = -Integer.compare(db1.getVersion(), db2.getVersion());
                return cmp;
            });
            DatabaseData curDB = null;
            for (dbIter = databases.iterator(); dbIter.hasNext(); ) {
                DatabaseData db = dbIter.next();
                // For origin A with versions 1, 3 and 2, the sorted order is 3, 2, 1; version 3
                // becomes curDB, and versions 2 and 1 are dropped.
                if (curDB != null && curDB.getOrigin().equals(db.getOrigin())) {
                    assert curDB.getVersion() > db.getVersion();
                    dropDatabase(trx, db);
                    dbIter.remove();
                }
                else
                    curDB = db;
            }
            return null;
        });
    }

    /**
     * Logs the database being dropped and then drops it through its import database inside the
     * caller's transaction; if openImportDatabase returns null, only the log line is written.
     */
    private void dropDatabase(DSTransaction trx, DatabaseData db) throws DataStoreException {
        log().info("dropping database %s (version=%d, imported=%s, state=%s)", db.getOrigin(),
                        db.getVersion(), db.getTimeOfImport(), db.getState());
        ImportDatabase importDB = getDataStore().openImportDatabase(db);
        if (importDB != null)
            importDB.drop(trx);
    }

    /**
     * Each call runs its own writing transaction. The first serial for a column is 1 and is
     * inserted as a new row; later calls read last, add 1 and update the row. Only
     * DataStoreAccessException reaches the caller, and any other DataStoreException becomes an
     * AssertionError.
     */
    private long nextSerial(Integer columnId) throws DataStoreAccessException {
        try {
            return TransactionRunner.run(() -> beginTransaction(false), trx -> {
                long serial;
                try (ResultSet rs = trx.lookup(m_serials.TBL, m_serials.column_COL, columnId)) {
                    if (!rs.next()) {
                        serial = 1L;
                        FieldSet record = new FieldSet();
                        record.put(m_serials.column_COL, columnId);
                        record.put(m_serials.last_COL, serial);
                        trx.insert(m_serials.TBL, record);
                    }
                    else {
                        serial = rs.<Long>getValue(m_serials.last_COL) + 1L;
                        FieldSet where = FieldSet.singleton(m_serials.column_COL, columnId);
                        FieldSet values = FieldSet.singleton(m_serials.last_COL, serial);
                        trx.update(m_serials.TBL, where, values);
                    }
                }
                return serial;
            });
        }
        catch (DataStoreAccessException e) {
            throw e;
        }
        catch (DataStoreException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * For Integer columns the serial is kept only if its low 32 bits equal the whole value: 5
     * gives Integer 5, while 4294967296 narrows to 0, fails the check and yields null. Long
     * columns take any value, and any other column type is an AssertionError.
     */
    private static <T> T boxSerial(Column<T> column, long serial)
                                                throws InvalidFieldValueException {
        Class<T> cls = column.getType();
        Number n;
        if (cls == Integer.class) {
            int i = (int) serial;
            n = ((i & 0xffffffffL) == serial ? Integer.valueOf(i) : null);
        }
        else if (cls == Long.class)
            n = Long.valueOf(serial);
        else
            throw new AssertionError(cls);
        return cls.cast(n);
    }
}
