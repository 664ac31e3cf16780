/*
 * A ProjectDatabaseException subtype whose four constructors take a message or a format with
 * arguments, each with or without an SQLException cause, and forward them unchanged to the
 * matching superclass constructor.
 */
package egr.eai.impl.project.db;

import egr.eai.project.store.ProjectDatabaseException;

import java.sql.SQLException;

public class PRDBUnspecifiedException extends ProjectDatabaseException {

	/** serialVersionUID. */
	private static final long serialVersionUID = -4794585055421994252L;

	public PRDBUnspecifiedException(String msg) {
		super(msg);
	}

	public PRDBUnspecifiedException(String fmt, Object... args) {
		super(fmt, args);
	}

	public PRDBUnspecifiedException(SQLException cause, String msg) {
		super(cause, msg);
	}

	public PRDBUnspecifiedException(SQLException cause, String fmt, Object... args) {
		super(cause, fmt, args);
	}
}
