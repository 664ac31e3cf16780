/*
 * Stores a scene node's three dimensions and passes the node to a scene visitor. Every component
 * must pass gIsPos. The constructor only asserts this, which Java checks only when assertions are
 * enabled. setDimensions calls the static checkParams first, so a rejected vector throws and the
 * stored one is kept.
 */
package egr.eai.impl.gf.sg.dummy;

import egr.eai.gf.sg.IBlock;
import egr.eai.gf.sg.ISceneVisitor;
import egr.eai.types.Vector3;
import egr.generic.NullArgumentException;

import static egr.generic.Algorithm.*;

/**
 * Implements {@link IBlock}.
 *
 */
final class Block extends Primitive implements IBlock {

	// data
	
	private Vector3	m_dim;
	
	
	// construction
	
	Block(Scene scene, Primitive parent, String name, Vector3 dim) {
		super(scene, parent, name);
		assert gIsPos(dim.x) && gIsPos(dim.y) && gIsPos(dim.z);
		m_dim = dim;
	}


	// IBlock
	
	@Override
	public Vector3 getDimensions() {
		return m_dim;
	}
	
	public void setDimensions(Vector3 dim) {
		checkParams(dim);
		m_dim = dim;
	}

	@Override
	public void accept(ISceneVisitor visitor) throws Exception {
		visitor.visit(this);
	}
	
	
	// helpers
	
	static void checkParams(Vector3 dim) {
		// A null vector is reported before its components are read, so the caller gets a named
		// argument error instead of a NullPointerException.
		if (dim == null) {
			throw new NullArgumentException("dim");
		} else if (!(gIsPos(dim.x) && gIsPos(dim.y) && gIsPos(dim.z))) {
			throw new IllegalArgumentException("dimensions must be positive");
		}
	}
	
}
