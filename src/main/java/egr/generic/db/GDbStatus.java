package egr.generic.db;

/**
 * Generic database statuses.
 * 
 * There is a way to match each status value with a suitable message.
 * 
 */

public enum GDbStatus
{
    /**
     * No error yet.
     */
    NoError("no error"),

    /**
     * Unknown error.
     */
    ErrUnknown("unknown error"),

    /**
     * Invalid database locator.
     */
    ErrInvDbLocator("invalid database locator"),

    /**
     * Invalid database type identifier.
     */
    ErrInvDbTypeId("invalid database type identifier"),

    /**
     * Input/output error.
     */
    ErrIO("input/output error"),

    /**
     * Can't open a specified database file.
     */
    ErrCantOpenFile("can't open database file"),

    /**
     * Underlying database driver internal error.
     */
    ErrInternal("internal database error"),

    /**
     * Database not open.
     */
    ErrDbNotOpen("database not open"),

    /**
     * Invalid table name.
     */
    ErrInvTableName("invalid table name"),

    /**
     * Table not open.
     */
    ErrTableNotOpen("table not open"),

    /**
     * Invalid argument.
     */
    ErrInvArg("invalid argument"),

    /**
     * No index.
     */
    ErrNoIndex("no index"),

    /**
     * Invalid field name.
     */
    ErrInvFieldName("invalid field name"),

    /**
     * Table directory can't be opened.
     */
    ErrCantOpenDirectory("can't open directory"),

    /**
     * Attempt to insert new record with non-conforming field.
     */
    ErrFieldTypeMismatch("field type mismatch"),

    /**
     * Invalid field type.
     */
    ErrInvFieldType("invalid field type"),

    /**
     * An index for a table column could not be created.
     */
    ErrCantCreateIndex("can't create index"),

    /**
     * An index for a table column could not be removed.
     */
    ErrCantDeleteIndex("can't delete index"),

    /**
     * A specified database doesn't support the INSERT operation.
     */
    ErrInsertNotSupported("INSERT operation not supported"),

    /**
     * A specified database doesn't support the DELETE operation.
     */
    ErrDeleteNotSupported("DELETE operation not supported"),

    /**
     * Attempt to insert record with non-matching number of fields.
     */
    ErrFieldCountMismatch("field count mismatch"),

    /**
     * We failed to insert a record because there already exists one with a
     * matching key.
     */
    ErrNotUnique("non-unique key for index detected"),

    /**
     * Record locking operation failed.
     */
    ErrLocked("requited locking operation failed"),

    /**
     * A specified database doesn't support the CREATE TABLE operation.
     */
    ErrCreateTableNotSupported("CREATE TABLE operation not supported"),

    /**
     * We failed to create a new table because that table already exists.
     */
    ErrTableExists("table already exists"),

    /**
     * A new table could not be created.
     */
    ErrCantCreate("can't create table"),

    /**
     * Underlying state do not allow positioning relative to the current
     * location.
     */
    ErrUnknownRecno("don't know record number for relative positioning"),

    /**
     * A file name that does not match constraints.
     */
    ErrInvFileName("invalid file name"),

    /**
     * An index name that is not valid.
     */
    ErrInvIndexName("invalid index name"),

    /**
     * A specified table is read only.
     */
    ErrReadOnlyTable("table is read only"),

    /**
     * A specified database doesn't support the DELETE TABLE operation.
     */
    ErrDeleteTableNotSupported("DELETE TABLE operation not supported"),

    /**
     * A specified table is currently in use.
     */
    ErrTableInUse("table in use"),

    /**
     * A specified table can't be deleted.
     */
    ErrCantDeleteTable("can't delete table"),

    /**
     * A requested database type is not supported due to failure to load the
     * necessary database library.
     */
    ErrCantLoadLibrary("can't dynamically load database library"),

    /**
     * A specified database doesn't support transaction rollback.
     */
    ErrRollbackNotSupported("ROLLBACK operation not supported"),

    /**
     * A specified database doesn't support backward scrolling.
     */
    ErrForwardOnly("scrolling backward not supported by database"),

    /**
     * A requested operation requires an active SQL query.
     */
    ErrQueryNotActive("SQL query is not active"),

    /**
     * The result contains no more records.
     */
    ErrNoMoreRecords("result contains no more records"),

    /**
     * Attempt to execute SQL query that does not produce a result, i.e. is not
     * a SELECT query.
     */
    ErrQueryWithoutResult("SQL query doesn't produce a result"),

    /**
     * A requested operation does not allow an active SQL query.
     */
    ErrQueryActive("operation not allowed while SQL query is active"),

    /**
     * SQL error.
     */
    ErrSQLError("SQL error"),

    /**
     * Out of memory.
     */
    ErrOutOfMemory("out of memory"),

    /**
     * Database is full.
     */
    ErrDatabaseFull("insert failed because database is full"),

    /**
     * An attempt to store too much data in a single table row.
     */
    ErrRowSizeExceeded("too much data for single table row"),

    /**
     * The operation would fail a database constraint.
     */
    ErrConstraintViolation("operation aborted due to constraint violation"),

    /**
     * The data that could be fetched contains a NULL value.
     */
    ErrNullResult("column is NULL where a non-NULL value was expected"),

    /**
     * Not currently positioned at a result record.
     */
    ErrResultNotValid("not positioned at valid result record"),

    /**
     * An operation cannot be executed due to the current state of the table.
     */
    ErrNotApplicable("operation not applicable in current state"),

    /**
     * A specified database doesn't support query sizes.
     */
    ErrQuerySizeNotSupported("database doesn't support reporting of query sizes"),

    /**
     * A specified SQL query is not initialized.
     */
    ErrQueryNotInitialized("query not initialized"),

    /**
     * Character code set conversion not supported for this type of database.
     */
    ErrCodeSetConvNotSupported("codeset conversion not support for this type of database");

    /**
     * Error message;
     */
    private final String m_errMsg;

    /**
     * Constructor.
     * 
     * @param errMsg
     *            the status/error message
     */
    private GDbStatus(String errMsg)
    {
        // Each constant passes exactly one literal here, so a new status needs its message at
        // declaration. The messages are lower-case phrases without trailing punctuation, so they
        // can be embedded in longer text.
        m_errMsg = errMsg;
    }

    /**
     * Gets the status/error message.
     * 
     * @return the status/error message
     */
    public String getErrorMessage()
    {
        // Returns the fixed text given at declaration, which is never null for the constants
        // declared above.
        return m_errMsg;
    }
}
