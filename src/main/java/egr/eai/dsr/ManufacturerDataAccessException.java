/*
 * Concrete manufacturer database error for failed data access. IManufacturerDatabase methods
 * declare the abstract ManufacturerDatabaseException, so a caller that catches the parent also
 * catches this exception.
 */
package egr.eai.dsr;

public class ManufacturerDataAccessException extends ManufacturerDatabaseException {

	private static final long serialVersionUID = -4056795170444681548L;

	public ManufacturerDataAccessException(String msg) {
		super(msg);
	}

	public ManufacturerDataAccessException(String msg, Object... args) {
		super(msg, args);
	}

	public ManufacturerDataAccessException(Throwable cause, String msg) {
		super(cause, msg);
	}

	public ManufacturerDataAccessException(Throwable cause, String msg,
			Object... args) {
		super(cause, msg, args);
	}
}
