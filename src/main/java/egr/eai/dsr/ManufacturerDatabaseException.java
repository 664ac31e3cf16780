/*
 * Abstract base for the errors that IManufacturerDatabase lookups declare; it extends
 * DatabaseException. The constructors are public but the class is abstract, so only subclasses
 * such as ManufacturerDataAccessException are created.
 */
package egr.eai.dsr;

import egr.eai.exceptions.DatabaseException;

public abstract class ManufacturerDatabaseException extends DatabaseException {

	private static final long serialVersionUID = 6661624499761305879L;

	public ManufacturerDatabaseException(String msg) {
		super(msg);
	}

	public ManufacturerDatabaseException(String msg, Object... args) {
		super(msg, args);
	}

	public ManufacturerDatabaseException(Throwable cause, String msg) {
		super(cause, msg);
	}

	public ManufacturerDatabaseException(Throwable cause, String msg,
			Object... args) {
		super(cause, msg, args);
	}
}
