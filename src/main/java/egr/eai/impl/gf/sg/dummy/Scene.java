/*
 * Keeps the dummy scene graph in two name-keyed maps: one holds every registered primitive by full
 * name, the other holds only the roots, whose names contain no '.'. Each new... method, and
 * getSphere, checks the father and basename, then runs the type's own checkParams, then calls the
 * constructor. The Primitive constructor then registers the new node through add unless its name
 * starts with '.'. Primitive.dispose, linkChild and unlinkChild keep both maps in step through add
 * and remove, and getUniqueChildName issues generated basenames from one counter shared by the
 * whole scene. Scenes are created only through the nested Factory, because the constructor is
 * private.
 */
package egr.eai.impl.gf.sg.dummy;

import egr.eai.fw.IApplication;
import egr.eai.gf.sg.CoverMode;
import egr.eai.gf.sg.DummySceneFactory;
import egr.eai.gf.sg.FrameType;
import egr.eai.gf.sg.IBlock;
import egr.eai.gf.sg.ICylinder;
import egr.eai.gf.sg.IEllipsoid;
import egr.eai.gf.sg.IFrame;
import egr.eai.gf.sg.IHole;
import egr.eai.gf.sg.IImpPolygon;
import egr.eai.gf.sg.IMaterialManager;
import egr.eai.gf.sg.IPolygon;
import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.IRotationPolygon;
import egr.eai.gf.sg.IScene;
import egr.eai.gf.sg.ISphere;
import egr.eai.gf.sg.ISurface;
import egr.eai.gf.sg.ISweepPolygon;
import egr.eai.gf.sg.ITop;
import egr.eai.gf.sg.PolygonMode;
import egr.eai.gf.sg.SplineMode;
import egr.eai.types.Vector2;
import egr.eai.types.Vector3;
import egr.eai.types.Vertex;
import egr.eai.util.ORI;
import egr.generic.NullArgumentException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Implementation of IScene interface (scene graph).
 */
final class Scene implements IScene
	{
	//--------------------------------------------------------------------------
	// Fields
	//--------------------------------------------------------------------------
	/** Application object this scene belongs to. */
	private final IApplication m_app;
	/** Material factory associated with this scene. */
	private final IMaterialManager m_matFact;
	/** Map of primitives indexed by their names. */
	private final HashMap<String,IPrimitive> m_primitives = new HashMap<> ();
	/** Map of root primitives indexed by their names. */
	private final HashMap<String,IPrimitive> m_roots = new HashMap<> ();
	/** Primitive sequence number for creating unique names. */
	private int m_nameSeqNo = 1;

	
	//--------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------
	/**
	 * Create new Scene object for given application and material factory.
	 * 
	 * @param app      application object
	 * @param matFact  material factory
	 */
	private Scene
		(
		IApplication app,
		IMaterialManager matFact
		)
		{
		// Both dependencies are required; a null throws before any field is set.
		if (app == null)
			throw new NullArgumentException ("app");
		if (matFact == null)
			throw new NullArgumentException ("matFact");
		m_app = app;
		m_matFact = matFact;
		}
	
	
	//--------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<IPrimitive> getRootPrimitives()
		{ return Collections.unmodifiableCollection (m_roots.values()); }
	
	/**
	 * {@inheritDoc}
	 */
	public IPrimitive getPrimitiveByName
		(
		String name
		)
		{
		// An unknown name gives null, and so does the name of a hidden primitive, because hidden
		// primitives are never added to the map.
		if (name == null)
			throw new NullArgumentException ("name");
		return m_primitives.get (name);
		}
	
	/**
	 * {@inheritDoc}
	 */
	public ITop newTop
		(
		IPrimitive father, 
		String basename
		)
		{
		// Validation runs before construction, so a bad father or basename throws before any
		// primitive exists or is registered; an empty basename passes, and the Primitive
		// constructor generates one.
		Primitive newFather = checkFatherAndBasename (father, basename);
		// Create corresponding implementation of entity
		return new Top (this, newFather, basename);
		}
	
	/**
	 * {@inheritDoc}
	 */
	public IBlock newBlock
		(
		IPrimitive father, 
		String basename, 
		Vector3 size
		)
		{
		// The size check comes after the father and basename checks, so all of them must pass
		// before a Block is created.
		Primitive newFather = checkFatherAndBasename (father, basename);
		// Check parameters
		Block.checkParams (size);
		// Create corresponding implementation of entity
		return new Block (this, newFather, basename, size);
		}
	
	/**
	 * {@inheritDoc}
	 */
	public ICylinder newCylinder
		(
		IPrimitive father, 
		String basename, 
		double radius, 
		double height
		)
		{
		Primitive newFather = checkFatherAndBasename (father, basename);
		// Check parameters
		Cylinder.checkParams (radius, height);
		// Create corresponding implementation of entity
		return new Cylinder (this, newFather, basename, radius, height);
		}
	
	/**
	 * {@inheritDoc}
	 */
	public IEllipsoid newEllipsoid
		(
		IPrimitive father, 
		String basename, 
		Vector3 radii
		)
		{
		Primitive newFather = checkFatherAndBasename (father, basename);
		// Check parameters
		Ellipsoid.checkParams (radii);
		// Create corresponding implementation of entity
		return new Ellipsoid (this, newFather, basename, radii);
		}
	
	/**
	 * {@inheritDoc}
	 */
	public IFrame newFrame
		(
		IPrimitive father, 
		String basename, 
		Vector3 size, 
		double frameWidth
		)
		{
		Primitive newFather = checkFatherAndBasename (father, basename);
		// Check parameters
		Frame.checkParams (size, frameWidth);
		// Create corresponding implementation of entity
		return new Frame (this, newFather, basename, size, frameWidth);
		}
	
	/**
	 * {@inheritDoc}
	 */
	public IImpPolygon newImpPolygon
		(
		IPrimitive father, 
		String basename, 
		ORI ori
		)
		{
		Primitive newFather = checkFatherAndBasename (father, basename);
		// Check parameters
		ImpPolygon.checkParams (ori);
		// Create corresponding implementation of entity
		return new ImpPolygon (this, newFather, basename, ori);
		}
	
	/**
	 * {@inheritDoc}
	 */
	public IPolygon newPolygon
		(
		IPrimitive father, 
		String basename, 
		List<Vector3> points
		)
		{
		Primitive newFather = checkFatherAndBasename (father, basename);
		// Check parameters
		Polygon.checkParams (points);
		// Create corresponding implementation of entity
		return new Polygon (this, newFather, basename, points);
		}
	
	/**
	 * {@inheritDoc}
	 */
	public ISphere getSphere
		(
		IPrimitive father, 
		String basename, 
		double radius
		)
		{
		Primitive newFather = checkFatherAndBasename (father, basename);
		// Check parameters
		Sphere.checkParams (radius);
		// Create corresponding implementation of entity
		return new Sphere (this, newFather, basename, radius);
		}
	
	/**
	 * {@inheritDoc}
	 */
	public IHole newHole
		(
		IPrimitive father, 
		String basename, 
		FrameType outerFrameType, 
		Vector3 outerFrameSize, 
		boolean isPassthrough, 
		FrameType innerFrameType, 
		Vector3 innerFrameSize, 
		Vector2 customFrameSize
		)
		{
		Primitive newFather = checkFatherAndBasename (father, basename);
		// Check parameters
		Hole.checkParams (outerFrameType, outerFrameSize, isPassthrough, 
			innerFrameType, innerFrameSize, customFrameSize);
		// Create corresponding implementation of entity
		return new Hole (this, newFather, basename, outerFrameType, outerFrameSize, 
			isPassthrough, innerFrameType, innerFrameSize, customFrameSize);
		}
	
	/**
	 * {@inheritDoc}
	 */
	public IRotationPolygon newRotationPolygon
		(
		IPrimitive father, 
		String basename, 
		PolygonMode mode, 
		Vector3 axis, 
		List<Vertex> definitionCurve, 
		double angle, 
		SplineMode uMode, 
		SplineMode wMode, 
		CoverMode coverMode0, 
		CoverMode coverMode1
		)
		{
		// The same three steps as the other factories; RotationPolygon.checkParams throws on any
		// invalid argument, so on this path the constructor's asserts only see valid input.
		Primitive newFather = checkFatherAndBasename (father, basename);
		// Check parameters
		RotationPolygon.checkParams (mode, axis, definitionCurve, angle, uMode,
			wMode, coverMode0, coverMode1);
		// Create corresponding implementation of entity
		return new RotationPolygon (this, newFather, basename, mode, axis, 
			definitionCurve, angle, uMode, wMode, coverMode0, coverMode1);
		}
	
	/**
	 * {@inheritDoc}
	 */
	public ISweepPolygon newSweepPolygon
		(
		IPrimitive father, 
		String basename, 
		PolygonMode mode, 
		Vector3 direction, 
		double sweepLength, 
		List<Vertex> slicingCurve, 
		SplineMode splineMode, 
		CoverMode coverMode0, 
		CoverMode coverMode1
		)
		{
		Primitive newFather = checkFatherAndBasename (father, basename);
		// Check parameters
		SweepPolygon.checkParams (mode, direction, sweepLength, slicingCurve, 
			splineMode, coverMode0, coverMode1);
		// Create corresponding implementation of entity
		return new SweepPolygon (this, newFather, basename, mode, direction, 
			sweepLength, slicingCurve, splineMode, coverMode0, coverMode1);
		}
	
	/**
	 * {@inheritDoc}
	 */
	public ISurface newSurface
		(
		IPrimitive father, 
		String basename, 
		int uDegree, 
		int wDegree, 
		List<Vertex> templateCurve,
		SplineMode uMode, 
		SplineMode wMode
		)
		{
		Primitive newFather = checkFatherAndBasename (father, basename);
		// Check parameters
		Surface.checkParams (uDegree, wDegree, templateCurve, uMode, wMode);
		// Create corresponding implementation of entity
		return new Surface (this, newFather, basename, uDegree, wDegree, 
			templateCurve, uMode, wMode);
		}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IMaterialManager getMaterialFactory()
		{ return m_matFact; }
	
	
	/**
	 * The maps are keyed by prim's current full name, so a primitive that is later renamed must
	 * first be removed.
	 */
	void add
		(
		Primitive prim
		)
		{
		// Add / set new primitive
		String name = prim.getName();

		assert name.charAt (0) != '.';
		// put silently replaces any primitive registered earlier under the same name. A name
		// without '.' marks a root: "top" goes into both maps, while "top.e3" goes only into
		// m_primitives.
		m_primitives.put (name, prim);
		
		// Add / set this element to map of root elements?
		if (name.indexOf ('.') == -1)
			m_roots.put (name, prim);
		}
	
	/**
	 * Each element passes through add(Primitive) and its assert; Primitive.addToScene passes the
	 * breadth-first descendant list here.
	 */
	void add
		(
		List<Primitive> prims
		)
		{
		for (Primitive prim : prims)
			add (prim);
		}
	
	
	/**
	 * The lookup uses the primitive's current name, so this must run before the name changes;
	 * removing a name that isn't present leaves the maps unchanged.
	 */
	void remove
		(
		Primitive prim
		)
		{
		// Remove element from map of root elements?
		final String name = prim.getName();
		// Applies the same root rule as add, so a root leaves both maps.
		if (name.indexOf ('.') == -1)
			m_roots.remove (name);
		// Remove from primitives container
		m_primitives.remove (name);
		}
	
	/**
	 * Remove multiple primitives from this object.
	 * 
	 * @param primitives  list of primitive objects
	 */
	void remove
		(
		List<Primitive> primitives
		)
		{
		// Primitive.removeFromScene passes a subtree's descendants here after removing the
		// subtree's top node.
		for (Primitive prim : primitives)
			remove (prim);
		}
	
	
	/**
	 * Create unique name for a new child primitive of the given father.
	 *
	 * @param father  father primitive
	 * @return        unique basename for a new child primitive
	 */
	String getUniqueChildName
		(
		Primitive father
		)
		{
		// Candidates carry the father's full name as a prefix so they can be checked against
		// m_primitives, but only the part after the prefix is returned as the basename.
		final StringBuilder sb = new StringBuilder();
		if (father != null)
			sb.append (father.getName()).append ('.');
		// start marks where the generated part begins; setLength(start) cuts back to the prefix on
		// every round.
		int start = sb.length();
		for ( ; ; )
			{
			// Make new name
			sb.setLength (start);
			// The counter advances on every try, failed ones included, and is shared by all
			// fathers, so numbers are unique across the scene rather than per father. Example:
			// father "top", counter at 3, and "top.e3" already registered: the next try "top.e4"
			// is free, so "e4" is returned and the counter stands at 5.
			sb.append ('e').append (m_nameSeqNo++);
			final String name = sb.toString();
			// Name not already in use? -> OK. Otherwise -> try next number
			if (!m_primitives.containsKey (name))
				return name.substring (start);
			}
		}
	
	
	/**
	 * Check primitive father and basename for creating a new primitive.
	 * 
	 * @param father    father primitive or NULL if root primitive
	 * @param basename  basename of new primitive
	 * @return          father primitive object as Primitive instance
	 */
	private Primitive checkFatherAndBasename
		(
		IPrimitive father,
		String basename
		)
		{
		// Check father primitive
		if ((father != null) && (father.getScene() != this))
			throw new IllegalArgumentException (
				"father primitive doesn't belong to this scene");
		// Check basename
		if (basename == null)
			throw new NullArgumentException ("basename");
		// An empty basename is accepted here and replaced later by a generated one; a '.' would
		// break the dotted full-name scheme.
		if (basename.indexOf ('.') != -1)
			throw new IllegalArgumentException ("invalid basename");
		// Return father primitive
		return (Primitive) father;
		}
	
	
	/**
	 * Factory for creating new Scene objects.
	 */
	public static final class Factory
		extends DummySceneFactory
		{
		protected IScene _newInstance
			(
			IApplication app,
			IMaterialManager matFact
			)
			{
			// This is the only place a Scene is constructed; the private constructor throws
			// NullArgumentException if app or matFact is null.
			return new Scene (app, matFact);
			}
		}
	
	
	
	}
