package egr.ebase.db;

/**
 * Error codes for EBase error handling.
 */
public enum ErrorCode {

    /**
     * No error. This is the default error code.
     */
    NoError("no error"),

    /**
     * An invalid path name was specified when attempting to open a database.
     */
    ErrInvPath("invalid path name"),

    /**
     * Unable to open the database file.
     */
    ErrOpen("can't open database file"),

    /**
     * Read error opening/probing the database file.
     */
    ErrRead("read error on database file"),

    /**
     * The input table name has been misspelled, or the client is attempting to
     * access a table which has no columns or records defined.
     */
    ErrInvTableName("invalid table name"),

    /**
     * The given table name has no column with the specified name.
     */
    ErrInvFieldName("invalid field name"),

    /**
     * Some parameter passed to an EBase function is invalid.
     */
    ErrInvArg("invalid argument to ebase function"),

    /**
     * Some internal database error occured.
     */
    ErrInternal("internal ebase error"),

    /**
     * No table column index.
     */
    ErrNoIndex("no column index"),

    /**
     * An attempt was made to read beyond the end of a table.
     */
    ErrEOT("read beyond end of table"),

    /**
     * The caller specified an invalid record offset (when accessing record
     * data).
     */
    ErrInvRecOffs("invalid record offset"),

    /**
     * The database file is not an EBase database.
     */
    ErrNoEBaseDbf("no ebase database file"),

    /**
     * The database version is unsupported. (Only major version 1 databases are
     * supported.)
     */
    ErrVersionMismatch("ebase major version mismatch"),

    /**
     * The database file is corrupted.
     */
    ErrInvDbFmt("invalid database format"),

    /**
     * Unknown character set MIBenum for string encoding.
     */
    ErrUnknownMIBenum("unknown character set MIBenum");


    /**
     * getMessage in EBaseException uses this text when an exception carries no message of its own,
     * then appends the path.
     */
    private final String m_errMsg;


    private ErrorCode(final String errMsg) {
        m_errMsg = errMsg;
    }


    /**
     * Returns a human-readable error message.
     */
    public String getErrorMessage() {
        return m_errMsg;
    }
}
