/*
 * Wraps an OI object that must implement the base library's ofml.oi.OiBase and presents it through
 * the Base interface. It reuses JRTMObject's context, wrapped object and method dispatch. When
 * checked, initialize resolves ofml.oi.OiBase through the base library loader and rejects objects
 * that are not instances of it. The Base operations declared here each throw
 * UnsupportedOperationException, so only the inherited MObject members and initialize do any work.
 */
package egr.eai.impl.jrt;

import egr.eai.jrt.JRTReflectionException;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.oi.Base;
import egr.eai.ofml.oi.Deletability;
import egr.eai.types.Axis;
import egr.eai.types.Bounds3;
import egr.eai.types.Direction;
import egr.eai.types.Vector3;
import egr.generic.Flags;

class JRTBase extends JRTMObject implements Base {

	//====================================================================================================================
	//	constructor
	//====================================================================================================================

	JRTBase(JRTContext ctx, Object oiObject) {
		// The superclass constructor only asserts that the object is an ofml.oi.OiObject. The
		// OiBase requirement is enforced later, by initialize(true).
		super(ctx, oiObject);
	}


	//--------------------------------------------------------------------------------------------------------------------
	//	JRTMObject
	//--------------------------------------------------------------------------------------------------------------------

	@Override
	void initialize(final boolean checked) throws JRTReflectionException, NoSuchInterfaceException {
		if (checked) {
			//--- check if we implement OiBase
			JRTContext ctx = m_context;
			// A null catalog selects the base library loader, so OiBase is always taken from the
			// base library and never from a catalog.
			Class<?> cls = ctx.getClass(null, "ofml.oi.OiBase");
			// The exception reports the object's path, as built by JRTContext.getPath, together
			// with the required class.
			if (!cls.isInstance(m_oiObject))
				throw new NoSuchInterfaceException(ctx.getPath(m_oiObject), cls);
		}
		// The superclass check runs unchecked here. Its OiObject test is therefore skipped, both
		// after the OiBase test has passed and when the caller asked for no checks at all.
		super.initialize(false);
	}


	//--------------------------------------------------------------------------------------------------------------------
	//	Base
	//--------------------------------------------------------------------------------------------------------------------

	@Override
    public void setSelectable(boolean selectable) {
		// Like every other Base operation below, this throws UnsupportedOperationException
		// regardless of arguments or object state. Callers must stay with the inherited members
		// such as _invoke and getPath.
		throw new UnsupportedOperationException();
	}

	@Override
    public boolean isSelectable() {
		throw new UnsupportedOperationException();
	}

	@Override
    public void setHierarchySelectable(boolean selectable) {
		throw new UnsupportedOperationException();
	}

	@Override
    public void setDeletability(Deletability deletability) {
		throw new UnsupportedOperationException();
	}

	@Override
    public Deletability getDeletability() throws OFMLException {
		// Although it is declared to throw OFMLException, this operation and those after it only
		// raise the unchecked UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
    public boolean isRemovable() {
		throw new UnsupportedOperationException();
	}

	@Override
    public void hide() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
    public void show() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
    public boolean isHidden() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
    public void setResolution(float r) {
		throw new UnsupportedOperationException();
	}

	@Override
    public float getResolution() {
		throw new UnsupportedOperationException();
	}

	@Override
    public void setChanged() {
		throw new UnsupportedOperationException();
	}

	@Override
    public void setUnchanged() {
		throw new UnsupportedOperationException();
	}

	@Override
    public void setCollisionDetectionEnabled(boolean enabled) {
		throw new UnsupportedOperationException();
	}

	@Override
    public boolean isCollisionDetectionEnabled() {
		throw new UnsupportedOperationException();
	}

	@Override
    public void setPosition(Vector3 pos) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
    public Vector3 getPosition() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
    public void translate(Vector3 vec) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
    public void moveTo(Vector3 pos) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
    public void setTranslationAxes(Flags<Axis> axes) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
    public Flags<Axis> getTranslationAxes() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
    public void rotate(Axis axis, double angle) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
    public double getRotation(Axis axis) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
    public void setRotationAxes(Flags<Axis> axes) throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
    public Flags<Axis> getRotationAxes() throws OFMLException {
		throw new UnsupportedOperationException();
	}

	@Override
    public Bounds3 getLocalBounds() {
		throw new UnsupportedOperationException();
	}

	@Override
    public Bounds3 getLocalGeoBounds() {
		throw new UnsupportedOperationException();
	}

	@Override
    public Bounds3 getWorldBounds() {
		throw new UnsupportedOperationException();
	}

	@Override
    public Bounds3 getWorldGeoBounds() {
		throw new UnsupportedOperationException();
	}

	@Override
    public double getDistance(Direction dir) {
		throw new UnsupportedOperationException();
	}

}
