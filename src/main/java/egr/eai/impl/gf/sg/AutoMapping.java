/*
 * Describes an automatic mapping as a numeric parameter vector made of a relative flag, three axis
 * assignments, a scale, extents and mirror flags. Each setter first stores its field and then
 * refreshes the Params held by the base class. Scale, extents and mirror setters rebuild the whole
 * vector through setupParams. The axis setters instead patch a single slot, and an assertion
 * blocks them once fixAxes has been called. The constructor switches rescaling off.
 */
package egr.eai.impl.gf.sg;

import egr.eai.types.Axis;
import egr.eai.types.Vector3;

class AutoMapping extends Mapping
{
    private boolean m_rel;              // mesh orientation is relative to target area
    private Axis m_front;
    private Axis m_right;
    private Axis m_top;
    private Vector3 m_scale;            // 1/material size in each axis
    private Vector3 m_extends;
    private boolean m_mirrorX;
    private boolean m_mirrorY;
    private boolean m_mirrorZ;
    /**
     * Set only by fixAxes; once true, the axis setters fail their assertion when assertions are
     * enabled.
     */
    private boolean m_fix;

    AutoMapping(boolean relative)
    {
	// Default axis assignment: front X, right Z, top Y.
	this(relative, Axis.X, Axis.Z, Axis.Y);
    }

    AutoMapping(boolean relative, Axis front, Axis right, Axis top)
    {
	assert front != null && right != null && top != null;
	m_rel = relative;
	m_front = front;
	m_right = right;
	m_top = top;
	m_scale = Vector3.ONE;
	m_extends = Vector3.ONE;
	m_mirrorX = false;
	m_mirrorY = false;
	m_mirrorZ = false;
	m_fix = false;
	setRescale(false);
	// Must run after every field is assigned, because setupParams reads all of them and a null
	// axis or vector would throw there.
	setupParams();
    }

    @Override
    public AutoMapping clone()
    {
	return (AutoMapping)super.clone();
    }

    @Override
    boolean perFaceVerts()
    {
	return true;
    }

    @Override
    public Vector3 map(Vector3 p, Vector3 n)
    {
	throw new UnsupportedOperationException();	    // TODO implement function
    }

    final void setScale(Vector3 scale)
    {
	assert scale != null;
	m_scale = scale;
	setupParams();
    }

    final void setExtends(Vector3 ext)
    {
	assert ext != null;
	m_extends = ext;
	setupParams();
    }

    final Vector3 getExtends()
    {
	return m_extends;
    }

    final boolean isRelative() { return m_rel; }

    final void setFront(Axis front) 			// must be different to other two
    {
	assert !m_fix && front != null;
	m_front = front;
	// Slot 1 of the layout built by setupParams; writing in place keeps the other twelve slots
	// unchanged.
	getParamVect()[1] = front.ordinal();
    }

    final Axis getFront() { return m_front; }

    final void setRight(Axis right) 			// must be different to other two
    {
	assert !m_fix && right != null;
	m_right = right;
	getParamVect()[2] = right.ordinal();
    }

    final Axis getRight() { return m_right; }

    final void setTop(Axis top) 			// must be different to other two
    {
	assert !m_fix && top != null;
	m_top = top;
	getParamVect()[3] = top.ordinal();
    }

    final Axis getTop() { return m_top; }

    final void setMirrorX(boolean mirror)
    {
	m_mirrorX = mirror;
	setupParams();
    }

    final boolean isMirrorX() { return m_mirrorX; }

    final void setMirrorY(boolean mirror)
    {
	m_mirrorY = mirror;
	setupParams();
    }

    final boolean isMirrorY() { return m_mirrorY; }

    final void setMirrorZ(boolean mirror)
    {
	m_mirrorZ = mirror;
	setupParams();
    }

    final boolean isMirrorZ() { return m_mirrorZ; }

    /**
     * No shown method resets the flag, so the axis assignment stays locked for this instance.
     */
    final void fixAxes()
    {
	m_fix = true;
    }

    final boolean axesFixed()
    {
	return m_fix;
    }

    private void setupParams()			
    {
	// Layout: index 0 relative flag, 1 to 3 front/right/top ordinals, 4 to 6 scale, 7 to 9
	// extents, 10 to 12 mirror X/Y/Z; booleans are stored as 1 or 0, so relative=true with X, Z, Y
	// gives {1, X.ordinal(), Z.ordinal(), Y.ordinal(), ...}.
	double[] p = { m_rel ? 1 : 0,
		       m_front.ordinal(), m_right.ordinal(), m_top.ordinal(),
		       m_scale.x, m_scale.y, m_scale.z,
		       m_extends.x, m_extends.y, m_extends.z,
		       m_mirrorX ? 1 : 0, m_mirrorY ? 1 : 0, m_mirrorZ ? 1 : 0 };
	// Installs a fresh array, so any array fetched earlier through getParamVect no longer belongs
	// to the params.
	m_params.set(Type.Auto, p);
    }
}
