/*
 * A ProjectDatabaseException subtype, not final, that PRDBTooManyRowsException extends; its four
 * constructors forward a message or a format with arguments, optionally with an SQLException
 * cause, to the superclass.
 */
package egr.eai.impl.project.db;

import egr.eai.project.store.ProjectDatabaseException;

import java.sql.SQLException;

public class PRDBDataException extends ProjectDatabaseException {

	/** serialVersionUID. */
	private static final long serialVersionUID = 6906862194133937105L;

	public PRDBDataException(String msg) {
		super(msg);
	}

	public PRDBDataException(String fmt, Object... args) {
		super(fmt, args);
	}

	public PRDBDataException(SQLException cause, String msg) {
		super(cause, msg);
	}

	public PRDBDataException(SQLException cause, String fmt, Object... args) {
		super(cause, fmt, args);
	}
}
