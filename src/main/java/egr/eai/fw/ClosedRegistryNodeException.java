package egr.eai.fw;

/**
 * Closed registry node.
 */
public class ClosedRegistryNodeException extends RegistryException {

	/**
	 * Fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 6565714332296290379L;

	/**
	 * Constructs a new closed registry node exception with the specified detail
	 * message.
	 * 
	 * @param msg
	 *            a descriptive message
	 */
	public ClosedRegistryNodeException(String msg) {
		super(msg);
	}

	/**
	 * Constructs a new closed registry node exception with the specified detail
	 * message.
	 * 
	 * @param msg
	 *            a descriptive message
	 */
	public ClosedRegistryNodeException(String msg, Object... args) {
		// A call with only a message resolves to the single-argument constructor, not to this one
		// with an empty args array.
		super(msg, args);
	}

	/**
	 * Constructs a new closed registry node exception with the specified cause
	 * and detail message.
	 * 
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <tt>null</tt> value is permitted, and
	 *            indicates that the cause is nonexistent or unknown.)
	 * @param msg
	 *            a descriptive message
	 */
	public ClosedRegistryNodeException(Throwable cause, String msg) {
		// The cause must come first. Passing a Throwable after the message picks the (msg, args)
		// overload instead, and the cause becomes a mere format argument.
		super(cause, msg);
	}

	/**
	 * Constructs a new closed registry node exception with the specified cause
	 * and detail message.
	 * 
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <tt>null</tt> value is permitted, and
	 *            indicates that the cause is nonexistent or unknown.)
	 * @param msg
	 *            a descriptive message
	 */
	public ClosedRegistryNodeException(Throwable cause, String msg, Object... args) {
		super(cause, msg, args);
	}

}
