package egr.eai.ofml;

/**
 * Some objects in OFML Objects are not free dimensionally positionable (i.e.
 * plane, bindery, any object which can only be positioned in predefined points,
 * called "free nodes", on another object) If you try to create an object and
 * all those free nodes are occupied, this exception will be thrown. If there's
 * only one free node, but the dimension is not equal to zero, this free node
 * will be occupied without regard of the mismatch dimension. (This means the
 * only error which will appear there is the object returns dimension unequal to
 * zero)
 *
 */
public class NoInsertPositionFoundException extends OFMLException {
	private static final long serialVersionUID = 8202913478660145347L;

	/**
	 * Declared by IOFMLContext.createObject. The varargs constructors hand message and args to
	 * OFMLException for formatting.
	 */
	public NoInsertPositionFoundException(String message) {
		super(message);
	}

	public NoInsertPositionFoundException(String message, Object... args) {
		super(message, args);
	}

	public NoInsertPositionFoundException(Throwable cause, String message) {
		super(cause, message);
	}

	public NoInsertPositionFoundException(Throwable cause, String message, Object... args) {
		super(cause, message, args);
	}
}
