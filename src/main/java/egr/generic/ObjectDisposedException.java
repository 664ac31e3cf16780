package egr.generic;

/**
 * Thrown when a member of an object is called after the object was disposed (closed, released or
 * shut down). It is a caller error, like {@link IllegalStateException}, so it is unchecked.
 */
public class ObjectDisposedException extends IllegalStateException {
	private static final long serialVersionUID = 5427914208163585471L;

	private final String m_objectName;

	/**
	 * @param obj the disposed object; its class name goes into the message
	 */
	public ObjectDisposedException(Object obj) {
		this(obj != null ? obj.getClass().getName() : null);
	}

	/**
	 * @param objectName the name of the disposed object, or null
	 */
	public ObjectDisposedException(String objectName) {
		super(objectName != null
				? "cannot access a disposed object: " + objectName
				: "cannot access a disposed object");
		m_objectName = objectName;
	}

	/**
	 * @return the name of the disposed object, or null if it was not given
	 */
	public final String getObjectName() {
		return m_objectName;
	}
}
