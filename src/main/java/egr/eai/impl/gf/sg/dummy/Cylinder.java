/*
 * Keeps a length and a radius, both of which must pass gIsPos, and passes the node to a scene
 * visitor. Each setter validates its new value together with the current other one through
 * checkParams before storing it, so a failed call changes neither field. The constructor only
 * asserts the same rule.
 */
package egr.eai.impl.gf.sg.dummy;

import egr.eai.gf.sg.ICylinder;
import egr.eai.gf.sg.ISceneVisitor;

import static egr.generic.Algorithm.*;

/**
 * Implements {@link ICylinder}.
 *
 */
final class Cylinder extends Primitive implements ICylinder {

	// data
		
	private double m_length;
	private double m_radius;
	
	// construction
	
	Cylinder(Scene scene, Primitive parent, String name, double length, double radius) {
		super(scene, parent, name);
		assert gIsPos(length) && gIsPos(radius);
		m_length = length;
		m_radius = radius;
	}

	
	// ICylinder
	
	@Override
	public double getLength() {
		return m_length;
	}
	
	public void setLength(double length) {
		// Pairs the new length with the current radius, because checkParams tests both values
		// together.
		checkParams(length, m_radius);
		m_length = length;
	}

	@Override
	public double getRadius() {
		return m_radius;
	}
	
	public void setRadius(double radius) {
		// Same pairing as setLength, with the current length kept and the new radius tested.
		checkParams(m_length, radius);
		m_radius = radius;
	}
	
	@Override
	public void accept(ISceneVisitor visitor) throws Exception {
		visitor.visit(this);
	}

	
	// helpers
	
	static void checkParams(double length, double radius) {
		if (!(gIsPos(length) && gIsPos(radius))) {
			throw new IllegalArgumentException("length and radius must be positive");
		}
	}
	
}
