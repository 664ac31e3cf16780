/*
 * A ProjectDatabaseException subtype whose two constructors both require an SQLException cause
 * plus a message, or a format and arguments, forwarded to the superclass.
 */
package egr.eai.impl.project.db;

import egr.eai.project.store.ProjectDatabaseException;

import java.sql.SQLException;

public class PRDBSyntaxException extends ProjectDatabaseException {

	/** serialVersionUID. */
	private static final long serialVersionUID = 978669967118664332L;

	public PRDBSyntaxException(SQLException cause, String msg) {
		super(cause, msg);
	}

	public PRDBSyntaxException(SQLException cause, String fmt, Object... args) {
		super(cause, fmt, args);
	}
}
