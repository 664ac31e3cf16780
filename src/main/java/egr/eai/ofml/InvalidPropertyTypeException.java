/*
 * Thin OFMLException subtype whose four constructors forward message, optional format arguments
 * and optional cause unchanged to the matching superclass constructors.
 */
package egr.eai.ofml;

public class InvalidPropertyTypeException extends OFMLException {
	private static final long serialVersionUID = -4088316126451841099L;

	public InvalidPropertyTypeException(String message) {
		super(message);
	}

	public InvalidPropertyTypeException(String message, Object... args) {
		super(message, args);
	}

	public InvalidPropertyTypeException(Throwable cause, String message) {
		super(cause, message);
	}

	public InvalidPropertyTypeException(Throwable cause, String message, Object... args) {
		super(cause, message, args);
	}
}
