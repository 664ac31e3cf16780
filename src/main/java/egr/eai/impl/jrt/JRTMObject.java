/*
 * Wraps one base-library OI object together with the JRT context that owns it, and implements
 * MObject on top of them. Invocations go through the context's callMethod with the wrapped object
 * as the target. getPath asks the context to turn the object's name into an ObjectPath. Two
 * wrappers are equal exactly when they hold the same OI object instance, and hashCode follows that
 * identity. The remaining MObject queries throw UnsupportedOperationException.
 */
package egr.eai.impl.jrt;

import egr.eai.jrt.JRTReflectionException;
import egr.eai.ofml.Name;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.MObject;

import java.util.List;

public class JRTMObject implements MObject {

	//--------------------------------------------------------------------------------------------------------------------
	//	private data
	//--------------------------------------------------------------------------------------------------------------------

	final JRTContext m_context;
	/**
	 * Both fields are package-private and final, so subclasses such as JRTBase read them directly,
	 * and the wrapped object stays fixed for the wrapper's lifetime.
	 */
	final Object m_oiObject;


	//====================================================================================================================
	//	constructor
	//====================================================================================================================

	JRTMObject(JRTContext ctx, Object oiObj) {
		// This OiObject check is only an assertion; initialize(true) repeats it unconditionally.
		assert ctx.getOiObjectClass().isInstance(oiObj);

		m_context = ctx;
		m_oiObject = oiObj;
	}


	//====================================================================================================================
	//	public Object methods
	//====================================================================================================================

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof JRTMObject))
			return false;

		// Compares the wrapped objects by identity. Wrappers from different contexts around the
		// same object are therefore equal, and a subclass wrapper equals a plain one holding the
		// same object.
		return m_oiObject == ((JRTMObject)other).m_oiObject;
	}

	@Override
	public int hashCode() {
		// identityHashCode matches the identity-based equals, so equal wrappers share a hash code
		// whatever the wrapped object's own hashCode returns.
		return System.identityHashCode(m_oiObject);
	}


	//====================================================================================================================
	//	implement MObject
	//====================================================================================================================

	@Override
	public void _invoke(String methodSig, Object[] args)
			throws OFMLException {

		// void.class is passed as the result type, so the call still needs a decoder registered
		// for void.class. Without one, callMethod raises InvalidOFMLResultException after the
		// method has already run.
		m_context.callMethod(void.class, m_oiObject, methodSig, args);
	}

	@Override
	public <T> T _invoke(Class<T> resType, String methodSig, Object[] args)
			throws OFMLException {

		return m_context.callMethod(resType, m_oiObject, methodSig, args);
	}

	@Override
	public <T extends MObject> T cast(Class<T> cls)
			throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T extends MObject> T as(Class<T> cls)
			throws ObjectNotFoundException, OFMLException {
		
		throw new UnsupportedOperationException();
	}

	@Override
    public Name getType() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
    public boolean isA(Name type) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
    public boolean isCat(Symbol category) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public ObjectPath getPath() {
		// Each call asks the context again, which invokes the object's getName reflectively.
		return m_context.getPath(m_oiObject);
	}

	@Override
    public MObject getFather() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
    public MObject getRoot() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
    public List<MObject> getChildren() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
    public List<MObject> getElements() {
		throw new UnsupportedOperationException();
	}


	//====================================================================================================================
	//	internal methods
	//====================================================================================================================

	void initialize(final boolean checked)
			throws JRTReflectionException, NoSuchInterfaceException {

		// When checked, the object must be an instance of the base library's ofml.oi.OiObject
		// class held by the context. Unchecked calls do nothing here.
		if (checked) {
			//--- check if object implements ofml.oi.OiObject interface
			JRTContext ctx = m_context;
			Class<?> cls = ctx.getOiObjectClass();
			if (!cls.isInstance(m_oiObject))
				throw new NoSuchInterfaceException(ctx.getPath(m_oiObject), cls);
		}
	}

	final Object getOiObject() {
		return m_oiObject;
	}
}
