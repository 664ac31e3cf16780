/*
 * Reports conflicting packages, as IPackageManager.registerPackages declares. The four
 * constructors forward to DataRegistrationException, with or without a cause and with or without
 * message arguments.
 */
package egr.eai.dsr;

public class ConflictingPackageException extends DataRegistrationException {

	private static final long serialVersionUID = 5850841933513200291L;

	public ConflictingPackageException(String msg) {
		super(msg);
	}

	public ConflictingPackageException(String msg, Object... args) {
		super(msg, args);
	}

	public ConflictingPackageException(Throwable cause, String msg) {
		super(cause, msg);
	}

	public ConflictingPackageException(Throwable cause, String msg,
			Object... args) {
		super(cause, msg, args);
	}
}
