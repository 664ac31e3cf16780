/*
 * A ProjectDatabaseException subtype whose two constructors both require an SQLException cause,
 * with either a message or a format and arguments forwarded unchanged to the superclass.
 */
package egr.eai.impl.project.db;

import egr.eai.project.store.ProjectDatabaseException;

import java.sql.SQLException;

public class PRDBIllegalOperationException extends ProjectDatabaseException {

	/** serialVersionUID */
	private static final long serialVersionUID = -3811637953704158972L;

	public PRDBIllegalOperationException(SQLException cause, String msg) {
		super(cause, msg);
	}

	public PRDBIllegalOperationException(SQLException cause, String fmt, Object... args) {
		super(cause, fmt, args);
	}
}
