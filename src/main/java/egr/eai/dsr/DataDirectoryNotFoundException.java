/*
 * Raised when a data directory cannot be found, as IPackageManager.registerPackages declares. The
 * constructors take a message, optional arguments and an optional cause, and hand them all to
 * DataRegistrationException.
 */
package egr.eai.dsr;

public class DataDirectoryNotFoundException extends DataRegistrationException {

	private static final long serialVersionUID = 3515982172892403453L;

	public DataDirectoryNotFoundException(String msg) {
		super(msg);
	}

	public DataDirectoryNotFoundException(String msg, Object... args) {
		super(msg, args);
	}

	public DataDirectoryNotFoundException(Throwable cause, String msg) {
		super(cause, msg);
	}

	public DataDirectoryNotFoundException(Throwable cause, String msg,
			Object... args) {
		super(cause, msg, args);
	}
}
