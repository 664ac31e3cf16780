/*
 * A ProjectDatabaseException subtype whose two constructors both require an SQLException cause
 * plus a message, or a format and arguments, forwarded to the superclass.
 */
package egr.eai.impl.project.db;

import egr.eai.project.store.ProjectDatabaseException;

import java.sql.SQLException;

public class PRDBTransactionException extends ProjectDatabaseException {

	/** serialVersionUID. */
	private static final long serialVersionUID = 9154855446062322323L;

	public PRDBTransactionException(SQLException cause, String msg) {
		super(cause, msg);
	}

	public PRDBTransactionException(SQLException cause, String fmt, Object... args) {
		super(cause, fmt, args);
	}
}
