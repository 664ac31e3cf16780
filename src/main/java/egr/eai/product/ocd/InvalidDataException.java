package egr.eai.product.ocd;

/**
 * Indicates that a database query fetched invalid data.
 */
public class InvalidDataException extends DataAccessException {

	private static final long serialVersionUID = 983524946222777276L;
		
	/**
	 * Belongs to the DataAccessException family, so DataAccessException handlers also receive it.
	 */
	public InvalidDataException(String msg, Object... args) {
		super(msg, args);
	}

	public InvalidDataException(Throwable cause, String msg, Object... args) {
		super(cause, msg, args);
	}
	
}
