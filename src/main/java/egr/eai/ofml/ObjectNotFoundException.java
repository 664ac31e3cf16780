/*
 * Reports a missing object and keeps its ObjectPath so that handlers can read it back.
 */
package egr.eai.ofml;

/**
 * Exception raised when an object is not found.
 *
 */
public class ObjectNotFoundException extends OFMLException
{
	private static final long serialVersionUID = 4715214212408215583L;
	
	private final ObjectPath m_obj;
	
	public ObjectNotFoundException(ObjectPath obj) {
		super(obj.toString());
		m_obj = obj;
	}
	
	public ObjectNotFoundException(ObjectPath obj, String msg) {
		// The message is the path text, then ": ", then msg; obj must not be null.
		super(obj.toString() + ": " + msg);
		m_obj = obj;
	}
	
	public final ObjectPath getObject() {
		return m_obj;
	}
}
