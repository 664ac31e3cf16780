/*
 * A ProjectDatabaseException subtype whose four constructors take a message or a format with
 * arguments, each with or without an SQLException cause, and pass them unchanged to the matching
 * superclass constructor.
 */
package egr.eai.impl.project.db;

import egr.eai.project.store.ProjectDatabaseException;

import java.sql.SQLException;

public class PRDBAccessException extends ProjectDatabaseException {

	/** serialVersionUID. */
	private static final long serialVersionUID = -2379458471054337110L;

	public PRDBAccessException(String msg) {
		super(msg);
	}

	public PRDBAccessException(String fmt, Object... args) {
		super(fmt, args);
	}

	public PRDBAccessException(SQLException cause, String msg) {
		super(cause, msg);
	}

	public PRDBAccessException(SQLException cause, String fmt, Object... args) {
		super(cause, fmt, args);
	}
}
