/*
 * Scene-graph surface node defined by a uDim by wDim grid of control vertices, with one spline
 * mode for each grid direction. Callers run checkParams first, and the constructor then only
 * asserts the same conditions and keeps exactly the first uDim*wDim points. All state is final and
 * exposed through getters, and the grid is returned as a read-only view.
 */
package egr.eai.impl.gf.sg.dummy;

import egr.eai.gf.sg.ISceneVisitor;
import egr.eai.gf.sg.ISurface;
import egr.eai.gf.sg.SplineMode;
import egr.eai.types.Vertex;
import egr.generic.NullArgumentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Surface extends Primitive implements ISurface {

	private final int m_uDim;
	private final int m_wDim;
	private final ArrayList<Vertex> m_points;

	private final SplineMode m_uMode;
	private final SplineMode m_wMode;

	Surface(Scene scene, Primitive parent, String name, 
			int uDim, int wDim, List<Vertex> points, 
			SplineMode uMode, SplineMode wMode) {
		super(scene, parent, name);
		assert ((uDim >= 2) && (wDim >= 2));
		assert ((!points.contains(null)) && (points.size() >= uDim * wDim));
		assert ((uMode != null) && (wMode != null));

		m_uDim = uDim;
		m_wDim = wDim;
		// Only the grid-sized prefix is copied. For example, uDim 3 and wDim 2 keep points 0 to 5
		// of an eight-point list, and later changes to the caller's list don't reach this copy.
		m_points = new ArrayList<Vertex>(points.subList(0, uDim * wDim));

		m_uMode = uMode;
		m_wMode = wMode;
	}

	@Override
	public int getGridUSize() {
		return (m_uDim);
	}

	@Override
	public int getGridWSize() {
		return (m_wDim);
	}

	@Override
	public List<Vertex> getGrid() {
		return (Collections.unmodifiableList(m_points));
	}

	@Override
	public SplineMode getUMode() {
		return (m_uMode);
	}

	@Override
	public SplineMode getWMode() {
		return (m_wMode);
	}

	@Override
	public void accept(ISceneVisitor visitor) throws Exception {
		visitor.visit(this);
	}

	static void checkParams(int uDim, int wDim, List<Vertex> points, 
			SplineMode uMode, SplineMode wMode) {
		// Check parameters and throw appropriate exceptions.
		if ((uDim < 2) || (wDim < 2)) {
			throw new IllegalArgumentException(
					"both dimensions must be at least two");
		}

		if (points == null) {
			throw new NullArgumentException("points");
		} else {
			int gridsize = uDim * wDim;
			if (points.size() < gridsize) {
				throw new IllegalArgumentException(
						"list of points too short for specified dimensions");
			} else if (points.subList(0, gridsize).contains(null)) {
				throw new NullArgumentException("points[]");
			}
		}

		if (uMode == null) {
			throw new NullArgumentException("uMode");
		}

		if (wMode == null) {
			throw new NullArgumentException("wMode");
		}
	}

}
