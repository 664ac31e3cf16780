package egr.eai.ofml;

/**
 * This exception may occur in VERY special circumstances, e.g. when destroying
 * an object's parent within c-destructor and then run though the object's
 * context within c-postconstructor (no memory-barrier within the transaction
 * scope -WEIrD-). Programmers should NOT run into this exception.
 *
 *
 */
public class NoObjectCreatedException extends OFMLException {
	private static final long serialVersionUID = 2201705540303223802L;

	/**
	 * Constructors forward to OFMLException. Variants with args treat message as a format pattern.
	 */
	public NoObjectCreatedException(String message) {
		super(message);
	}

	public NoObjectCreatedException(String message, Object... args) {
		super(message, args);
	}

	public NoObjectCreatedException(Throwable cause, String message) {
		super(cause, message);
	}

	public NoObjectCreatedException(Throwable cause, String message,
			Object... args) {
		super(cause, message, args);
	}
}
