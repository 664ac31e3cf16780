/*
 * Holds outer dimensions plus a thickness and passes the node to a scene visitor. Besides every
 * value passing gIsPos, width x and height y must exceed twice the thickness, while depth z has no
 * such bound. Each setter checks its new value against the current other one via checkParams
 * before assigning, so a rejected call leaves both fields as they were.
 */
package egr.eai.impl.gf.sg.dummy;

import egr.eai.gf.sg.IFrame;
import egr.eai.gf.sg.ISceneVisitor;
import egr.eai.types.Vector3;
import egr.generic.NullArgumentException;

import static egr.generic.Algorithm.*;

/**
 * Implements {@link IFrame}.
 *
 */
final class Frame extends Primitive implements IFrame {

	// data
	
	private Vector3	m_dim;
	private double	m_width;
	
	
	// construction
	
	Frame(Scene scene, Primitive parent, String name, Vector3 dim, double width) {
		super(scene, parent, name);
		assert gIsPos(dim.x) && gIsPos(dim.y) && gIsPos(dim.z) && gIsPos(width);
		assert gGT(dim.x, 2 * width) && gGT(dim.y, 2 * width);
		m_dim = dim;
		m_width = width;
	}

	
	// IFrame
	
	@Override
	public Vector3 getDimensions() {
		return m_dim;
	}
	
	public void setDimensions(Vector3 dim) {
		checkParams(dim, m_width);
		m_dim = dim;
	}

	@Override
	public double getThickness() {
		return m_width;
	}
	
	public void setThickness(double width) {
		// The current dimensions take part in the check, so a thicker frame is refused once twice
		// its thickness no longer fits inside x or y.
		checkParams(m_dim, width);
		m_width = width;
	}
	
	@Override
	public void accept(ISceneVisitor visitor) throws Exception {
		visitor.visit(this);
	}

	
	// helpers
	
	static void checkParams(Vector3 dim, double width) {
		if (dim == null) {
			throw new NullArgumentException("dim");
		} else if (!(gIsPos(dim.x) && gIsPos(dim.y) && gIsPos(dim.z))) {
			throw new IllegalArgumentException("dimensions must be positive");
		} else if (!gIsPos(width)) {
			throw new IllegalArgumentException("frame thickness must be positive");
		} else {
			// Doubles only the local parameter copy, never the caller's value. For example,
			// thickness 4 gives 8, so x = 10 passes, while thickness 5 gives 10, which the
			// "greater than twice" rule rejects.
			width *= 2;
			if (!(gGT(dim.x, width) && gGT(dim.y, width))) {
				throw new IllegalArgumentException("width and height of frame must be greater than twice its thickness");
			}
		}
	}
	
}
