/*
 * A ProjectDatabaseException subtype whose two constructors both require an SQLException cause,
 * paired with either a message or a format and arguments, all forwarded unchanged to the
 * superclass constructors.
 */
package egr.eai.impl.project.db;

import egr.eai.project.store.ProjectDatabaseException;

import java.sql.SQLException;

public class PRDBIntegrityConstraintViolationException extends ProjectDatabaseException {

	/** serialVersionUID. */
	private static final long serialVersionUID = -1118339237102393630L;

	public PRDBIntegrityConstraintViolationException(SQLException cause, String msg) {
		super(cause, msg);
	}

	public PRDBIntegrityConstraintViolationException(SQLException cause,
		String fmt, Object... args) {
		super(cause, fmt, args);
	}
}
