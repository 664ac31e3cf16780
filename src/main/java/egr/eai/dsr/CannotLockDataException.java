/*
 * Signals that package data could not be locked, passing the message, its arguments and an
 * optional cause on to DataRegistrationException.
 */
package egr.eai.dsr;

public class CannotLockDataException extends DataRegistrationException {

	private static final long serialVersionUID = 8756284038920205876L;

	public CannotLockDataException(String msg, Object... args) {
		super(msg, args);
	}

	public CannotLockDataException(Throwable cause, String msg, Object... args) {
		super(cause, msg, args);
	}
}
