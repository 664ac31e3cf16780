/*
 * Defines the unchecked exception for using an object after it was disposed; its message names the
 * object's runtime class when one is given.
 */
package egr.generic;

/**
 * Thrown when a member of an object is called after the object was disposed (closed, released or
 * shut down). It is a caller error, like {@link IllegalStateException}, so it is unchecked.
 */
public class ObjectDisposedException extends IllegalStateException {
	private static final long serialVersionUID = 5427914208163585471L;

	/**
	 * @param obj the disposed object; its class name goes into the message
	 */
	public ObjectDisposedException(Object obj) {
		// A null object still yields a message, only without the class name.
		super(obj != null
				? "cannot access a disposed object: " + obj.getClass().getName()
				: "cannot access a disposed object");
	}
}
