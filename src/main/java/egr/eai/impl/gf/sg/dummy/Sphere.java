/*
 * Scene-graph sphere node with one mutable radius that must stay positive. Callers validate with
 * checkParams before constructing, because the constructor only asserts.
 */
package egr.eai.impl.gf.sg.dummy;

import egr.eai.gf.sg.ISceneVisitor;
import egr.eai.gf.sg.ISphere;
import egr.generic.Algorithm;

final class Sphere extends Primitive implements ISphere {

	private double m_radius;

	Sphere(Scene scene, Primitive parent, String name, double radius) {
		super(scene, parent, name);
		assert Algorithm.gIsPos(radius);
		m_radius = radius;
	}

	@Override
	public double getRadius() {
		return (m_radius);
	}

	public void setRadius(double radius) {
		// The value is validated before it is assigned, so a rejected radius leaves the old radius
		// in place.
		checkParams(radius);
		m_radius = radius;
	}

	@Override
	public void accept(ISceneVisitor visitor) throws Exception {
		visitor.visit(this);
	}

	static void checkParams(double radius) {
		// Check parameters and throw appropriate exceptions.
		if (!Algorithm.gIsPos(radius)) {
			throw new IllegalArgumentException(
					"radius must be positive");
		}
		// else OK
	}

}
