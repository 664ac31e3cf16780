/*
 * Holds the fixed parameters of a rotational sweep primitive: polygon mode, rotation axis,
 * definition curve, sweep angle, the spline modes in u and w, and two cover modes. All of them are
 * set once at construction and exposed through read-only getters. Scene.newRotationPolygon first
 * calls checkParams, which throws on bad input, and only then calls the constructor, whose asserts
 * repeat the same rules. The Primitive base constructor runs before those asserts, so the node is
 * already attached and registered by then; accept passes the object to a visitor.
 */
package egr.eai.impl.gf.sg.dummy;

import egr.eai.gf.sg.CoverMode;
import egr.eai.gf.sg.IRotationPolygon;
import egr.eai.gf.sg.ISceneVisitor;
import egr.eai.gf.sg.PolygonMode;
import egr.eai.gf.sg.SplineMode;
import egr.eai.types.Vector3;
import egr.eai.types.Vertex;
import egr.generic.Algorithm;
import egr.generic.NullArgumentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rotation extrusion (rotational sweep).
 * <p>
 * A rotation extrusion models a rotationally symmetric surface produced by 
 * rotating the definition curve about the rotation axis by the given angle.
 */
final class RotationPolygon
	extends Primitive
	implements IRotationPolygon
	{
	//--------------------------------------------------------------------------
	// Fields
	//--------------------------------------------------------------------------
	/** Polygon mode. */
	private final PolygonMode m_mode;
	/** Rotation axis of this object. */
	private final Vector3 m_axis;
	/** List for points defining the curve. */
	private final ArrayList<Vertex> m_points;
	/** Rotation angle. */
	private final double m_arc;
	/** Spline mode in u direction. */
	private final SplineMode m_uMode;
	/** Spline mode in w direction. */
	private final SplineMode m_wMode;
	/** Mode for drawing the left side cover. */
	private final CoverMode m_coverMode0;
	/** Mode for drawing the right side cover. */
	private final CoverMode m_coverMode1;
	
	
	//--------------------------------------------------------------------------
	// Constructor
	//--------------------------------------------------------------------------
	/**
	 * Create new rotation polygon.
	 */
	RotationPolygon
		(
		Scene scene, 
		Primitive father, 
		String basename, 
		PolygonMode mode, 
		Vector3 axis, 
		List<Vertex> points,
		double angle,
		SplineMode uMode, 
		SplineMode wMode, 
		CoverMode coverMode0, 
		CoverMode coverMode1
		)
		{
		// Call base class ctor first
		super (scene, father, basename);
		// Check arguments
		assert mode != null;
		// An axis whose length counts as zero under Algorithm.gIsZero has no direction and is
		// excluded.
		assert !Algorithm.gIsZero (axis.length());
		// The curve needs at least two points and no null entries.
		assert !points.contains (null) && (points.size() >= 2);
		// The allowed range is (0, 2π]: 0 is excluded and a full turn of 2π is allowed, both
		// judged by Algorithm's comparison helpers.
		assert Algorithm.gGT (angle, 0.0) && 
			Algorithm.gLE (angle, 2 * Math.PI);
		assert (uMode != null) && (wMode != null);
		assert (coverMode0 != null) && (coverMode1 != null);
		
		// Initialize fields from constructor parameters
		m_mode = mode;
		// The axis vector is stored as passed, without normalising; only a non-zero length is
		// required.
		m_axis = axis;
		// The list is copied, so later changes to the caller's list don't alter the curve, though
		// the Vertex objects themselves are shared.
		m_points = new ArrayList<> (points);
		m_arc = angle;
		m_uMode = uMode;
		m_wMode = wMode;
		m_coverMode0 = coverMode0;
		m_coverMode1 = coverMode1;
		}
	
	
	//--------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public PolygonMode getPolygonMode()
		{ return m_mode; }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Vector3 getRotationAxis()
		{ return m_axis; }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Vertex> getDefinitionCurve()
		{ return Collections.unmodifiableList (m_points); }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getAngle()
		{ return m_arc; }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SplineMode getUMode()
		{ return m_uMode; }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SplineMode getWMode()
		{ return m_wMode; }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public CoverMode getCoverMode0()
		{ return m_coverMode0; }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public CoverMode getCoverMode1()
		{ return m_coverMode1; }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept
		(
		ISceneVisitor visitor
		) throws Exception
		{
		// The call is compiled against this class, so the visitor's most specific matching visit
		// overload is chosen; any exception the visitor throws propagates to the caller.
		visitor.visit (this);
		}
	
	
	/**
	 * Check parameters for rotation polygon.
	 */
	static void checkParams
		(
		PolygonMode mode, 
		Vector3 axis, 
		List<Vertex> points,
		double angle,
		SplineMode uMode, 
		SplineMode wMode, 
		CoverMode coverMode0, 
		CoverMode coverMode1
		)
		{
		// Checks run in parameter order and the first failure throws, so input with several faults
		// reports only the earliest. Nulls throw NullArgumentException and bad values throw
		// IllegalArgumentException.
		if (mode == null)
			throw new NullArgumentException ("mode");
		if (axis == null)
			throw new NullArgumentException ("axis");
		if (Algorithm.gIsZero (axis.length()))
			throw new IllegalArgumentException (
				"length of rotation axis can't be zero");
		if (points == null)
			throw new NullArgumentException ("points");
		if (points.contains (null))
			throw new NullArgumentException ("points[]");
		if (points.size() < 2)
			throw new IllegalArgumentException (
				"need at least two points defining the curve");
		// Example: an angle of π passes, 0 or -1 fails, 2π passes, and 7.0 fails because it
		// exceeds 2π (about 6.283).
		if (Algorithm.gLE (angle, 0.0) || 
			Algorithm.gGT (angle, 2 * Math.PI))
			throw new IllegalArgumentException ("rotation angle out of range");
		if (uMode == null)
			throw new NullArgumentException ("uMode");
		if (wMode == null)
			throw new NullArgumentException ("wMode");
		if (coverMode0 == null)
			throw new NullArgumentException ("coverMode0");
		if (coverMode1 == null)
			throw new NullArgumentException ("coverMode1");
		}
	}
