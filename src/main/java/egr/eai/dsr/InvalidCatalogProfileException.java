/*
 * Signals an unusable catalog profile. Like its sibling exceptions, it offers constructors with a
 * message only, a message with arguments, or a cause, all forwarding to DataRegistrationException.
 */
package egr.eai.dsr;

public class InvalidCatalogProfileException extends DataRegistrationException {

	private static final long serialVersionUID = 7913147712724864832L;

	public InvalidCatalogProfileException(String msg) {
		super(msg);
	}

	public InvalidCatalogProfileException(String msg, Object... args) {
		super(msg, args);
	}

	public InvalidCatalogProfileException(Throwable cause, String msg) {
		super(cause, msg);
	}

	public InvalidCatalogProfileException(Throwable cause, String msg,
			Object... args) {
		super(cause, msg, args);
	}
}
