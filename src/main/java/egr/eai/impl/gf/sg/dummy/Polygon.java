/*
 * Keeps an ordered list of points, none of them null, and passes the node to a scene visitor. The
 * constructor copies the given list, so later changes to the caller's list don't reach the node.
 * getPoints hands out a read-only view of that copy.
 */
package egr.eai.impl.gf.sg.dummy;

import egr.eai.gf.sg.IPolygon;
import egr.eai.gf.sg.ISceneVisitor;
import egr.eai.types.Vector3;
import egr.generic.NullArgumentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements {@link IPolygon}.
 *
 */
final class Polygon extends Primitive implements IPolygon {

	// data
	
	private final ArrayList<Vector3>	m_points;
	
	
	// construction
	
	Polygon(Scene scene, Primitive parent, String name, List<Vector3> points) {
		super(scene, parent, name);
		assert !points.contains(null);
		m_points = new ArrayList<Vector3>(points);
	}
	
	
	// IPolygon
	
	@Override
	public List<Vector3> getPoints() {
		// Callers can't add, remove or replace points through this view, but the Vector3 elements
		// themselves are the ones stored.
		return Collections.unmodifiableList(m_points);
	}

	@Override
	public void accept(ISceneVisitor visitor) throws Exception {
		visitor.visit(this);
	}

	
	// helpers
	
	static void checkParams(List<Vector3> points) {
		if (points == null) {
			throw new NullArgumentException("points");
		} else if (points.contains(null)) {
			throw new NullArgumentException("points[]");
		}
		
	}
	
}
