/*
 * Scene-graph node that sweeps a spline definition curve along an axis for a given length, with a
 * polygon mode and two cover modes. Creation is two-step: checkParams throws on any invalid
 * argument, then the constructor stores the arguments and only asserts their validity. Only the
 * length can change afterwards, and setLength keeps it positive. The curve is copied on
 * construction and handed out as a read-only view, and accept passes this node to the visitor.
 */
package egr.eai.impl.gf.sg.dummy;

import egr.eai.gf.sg.CoverMode;
import egr.eai.gf.sg.ISceneVisitor;
import egr.eai.gf.sg.ISweepPolygon;
import egr.eai.gf.sg.PolygonMode;
import egr.eai.gf.sg.SplineMode;
import egr.eai.types.Vector3;
import egr.eai.types.Vertex;
import egr.generic.Algorithm;
import egr.generic.NullArgumentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class SweepPolygon extends Primitive implements ISweepPolygon {

	// polygon mode
	private final PolygonMode m_mode;

	// sweep axis
	private final Vector3 m_axis;

	// mutable sweep length (strictly positive)
	private double m_length;

	// points of the definition curve
	private final ArrayList<Vertex> m_points;

	// spline mode of the definition curve
	private final SplineMode m_uMode;

	// options
	private final CoverMode m_coverMode0;
	private final CoverMode m_coverMode1;

	// constructor; parameters are expected to be valid (see checkParams)
	SweepPolygon(Scene scene, Primitive parent, String name, 
			PolygonMode mode, Vector3 axis, double length, 
			List<Vertex> definition, SplineMode uMode, 
			CoverMode coverMode0, CoverMode coverMode1) {
		// create scene-graph node through base constructor
		super(scene, parent, name);
		assert mode != null;
		assert !Algorithm.gIsZero(axis.length());
		assert Algorithm.gIsPos(length);
		assert (!definition.contains(null)) && (definition.size() >= 2);
		assert (uMode != null);
		assert (coverMode0 != null) && (coverMode1 != null);

		// store fields
		m_mode = mode;
		m_axis = axis;
		m_length = length;
		// The whole list is copied, so the caller can reuse or change its own list without
		// affecting this node.
		m_points = new ArrayList<Vertex>(definition);
		m_uMode = uMode;
		m_coverMode0 = coverMode0;
		m_coverMode1 = coverMode1;
	}

	@Override
	public PolygonMode getPolygonMode() {
		return (m_mode);
	}

	@Override
	public Vector3 getAxis() {
		return (m_axis);
	}

	@Override
	public double getLength() {
		return (m_length);
	}

	public void setLength(double length) {
		// Unlike the constructor's assertion, this check runs every time. An invalid value leaves
		// the previous length unchanged.
		if (Algorithm.gIsPos(length)) {
			m_length = length;
		} else {
			throw new IllegalArgumentException("length must be positive");
		}
	}

	@Override
	public List<Vertex> getDefinitionCurve() {
		return (Collections.unmodifiableList(m_points));
	}

	@Override
	public SplineMode getUMode() {
		return (m_uMode);
	}

	@Override
	public CoverMode getCoverMode0() {
		return (m_coverMode0);
	}

	@Override
	public CoverMode getCoverMode1() {
		return (m_coverMode1);
	}

	// double dispatch
	@Override
	public void accept(ISceneVisitor visitor) throws Exception {
		visitor.visit(this);
	}

	// helper routine for parameter validation
	static void checkParams(PolygonMode mode, Vector3 axis, double length, 
			List<Vertex> points, SplineMode uMode, CoverMode coverMode0, 
			CoverMode coverMode1) {
		// Check parameters and throw appropriate exceptions.
		if (mode == null) {
			throw new NullArgumentException("mode");
		}
		// Checks run in argument order, so when several arguments are bad, the earliest one in the
		// list is the one reported.
		if (axis == null) {
			throw new NullArgumentException("axis");
		} else if (Algorithm.gIsZero(axis.length())) {
			throw new IllegalArgumentException(
					"length of sweep axis can't be zero");
		}
		if (!Algorithm.gIsPos(length)) {
			throw new IllegalArgumentException("sweep length must be positive");
		}
		if (points == null) {
			throw new NullArgumentException("points");
		}
		// The null-element check comes before the size check, so a one-element list holding null
		// reports points[] rather than the too-short message.
		if (points.contains(null)) {
			throw new NullArgumentException("points[]");
		} else if (points.size() < 2) {
			throw new IllegalArgumentException(
					"need at least two points defining the curve");
		}
		if (uMode == null) {
			throw new NullArgumentException("uMode");
		}
		if (coverMode0 == null) {
			throw new NullArgumentException("coverMode0");
		}
		if (coverMode1 == null) {
			throw new NullArgumentException("coverMode1");
		}
	}

}
