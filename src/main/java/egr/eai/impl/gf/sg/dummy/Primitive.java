/*
 * Implements the tree behaviour shared by all dummy primitives. Each node holds its scene, its
 * father, a dot-joined full name and a child list that is created only when needed. Each node also
 * owns a Modeling object whose father link and child list mirror the primitive tree. The
 * constructor names the node, links its Modeling to the father's, attaches itself to the father
 * and, unless its name starts with '.', registers with the Scene. linkChild and unlinkChild move a
 * detached hidden subtree under or away from this node by prefixing or stripping names and
 * updating scene registration, while dispose tears a subtree down from the leaves up. Transform
 * calls go to Modeling after the movement is masked by the per-axis flags m_trAxis and m_rtAxis.
 */
package egr.eai.impl.gf.sg.dummy;

import egr.eai.gf.sg.IMaterial;
import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.IScene;
import egr.eai.gf.sg.SelectionMode;
import egr.eai.impl.gf.sg.Material;
import egr.eai.impl.gf.sg.Modeling;
import egr.eai.types.Axis;
import egr.eai.types.Matrix4;
import egr.eai.types.Vector3;
import egr.generic.Algorithm;
import egr.generic.Flags;
import egr.generic.NullArgumentException;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class for all (dummy) primitives.
 */
abstract class Primitive implements IPrimitive
	{
	//--------------------------------------------------------------------------
	// Fields
	//--------------------------------------------------------------------------
	/** Scene this root primitive belongs to. */
	private final Scene m_scene;
	/** 
	 * Father primitive object.
	 * May be NULL for primitive without father (e.g. root primitives).
	 */
	private Primitive m_father;
	/** Basename according to which this primitive is named. */
	private String m_basename;
	/** 
	 * Name of this primitive.
	 * 
	 * This can be different to base name if the primitive has a father primitive 
	 * or the primitive is temporary.
	 * Names for non temporary primitives are unique within a scene.
	 * 
	 * Example for name: "parent.child2.child7.piece3"
	 * Basename in this case would be: "piece3".
	 */
	private String m_name;
	/** Reference to list of child primitives. */
	private ArrayList<Primitive> m_children;
	/** Modeling data for this primitive. */
	private final Modeling m_modeling;
	/** Flags that indicate which axis this entity can be moved/translated. */
	private Flags<Axis> m_trAxis = Axis.AllAxes;
	/** Flags that indicate which axis this entity can be rotated. */
	private Flags<Axis> m_rtAxis = Axis.NoAxis;
	/** Material of this primitive. */
	private Material m_material = Material.DEFAULT;
	/** Name of 3D-layer this entity is assigned to. */
	private String m_3DLayer = "";
	/** Selection mode of this entity. */
	private SelectionMode m_selMode = SelectionMode.SelectFather;
	
	
	//--------------------------------------------------------------------------
	// Constructor
	//--------------------------------------------------------------------------
	/**
	 * Create new primitive.
	 * 
	 * @param scene     scene this primitive belongs to
	 * @param father    father primitive
	 * @param basename  basename of primitive or an empty string if an unique 
	 *                  name should be created automatically
	 */
	protected Primitive
		(
		Scene scene,
		Primitive father,
		String basename
		)
		{
		// Basenames must not contain '.', because '.' separates the levels of the full name;
		// Scene.checkFatherAndBasename already rejects such names with an exception before
		// construction.
		assert scene != null;
		assert basename.indexOf('.') == -1;
		
		// Create unique name if none given
		if (basename.isEmpty())
			basename = scene.getUniqueChildName(father);
		// Initialize fields
		m_scene = scene;
		// m_father is set directly here, so the later father.addChild(this) finds it unchanged and
		// its setFather call does nothing; the Modeling link to the father is made through femo
		// below instead.
		m_father = father;
		m_basename = basename;
		// Example: father "top" and basename "e3" give "top.e3"; a root keeps its basename as its
		// full name.
		m_name = father == null ? basename : father.getName() + '.' + basename;
		// Pass modeling of father (may be null) to new primitive
		Modeling femo = (father != null) ? father.getModeling() : null;
		// Pass children (here not already added) as updater
		AbstractList<Modeling> children = new AbstractList<Modeling>()
			{
			// This list reads m_children on every call, so it reports 0 while the constructor runs
			// (m_children is still null) and later follows the live child list without Modeling
			// having to be told.
			public int size()
				{ return m_children != null ? m_children.size() : 0; }
			public Modeling get (int index)
				{ return m_children.get (index).getModeling(); }
			};
		// The Modeling is created before the node attaches to its father, because from then on the
		// father's child view may call getModeling() on this node.
		m_modeling = new Modeling (femo, children);
		
		// Add this new primitive to father
		if (father != null)
			father.addChild (this);
		// Add this primitive to scene
		if (m_name.charAt(0) != '.')	// hidden primitive name begins with '.'
			scene.add (this);
		}
	
	
	//--------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IScene getScene()
		{ return m_scene; }
	
	/**
	 * Destroy this primitive.
	 */
	public void dispose()
		{
		// Remove this primitive
		if (m_name.charAt(0) != '.')	// hidden primitive name begins with '.'
			m_scene.remove (this);
		// Destroy all children primitives
		if ((m_children != null) && !m_children.isEmpty())
			{
			// The children are copied first because each child.dispose() calls removeChild on this
			// node, which shrinks m_children; iterating the list itself would throw
			// ConcurrentModificationException.
			Primitive[] children = m_children.toArray (new Primitive[m_children.size()]);
			for (Primitive child : children)
				child.dispose();
			}
		// Detach from father
		if (m_father != null)
			m_father.removeChild (this);
		}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getBasename()
		{ return m_basename; }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getName()
		{ return m_name; }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IPrimitive getFather()
		{ return m_father; }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final List<Primitive> getChildren()
		{
		final ArrayList<Primitive> children = m_children;
		// Returns a read-only view over the live list, not a copy, so later addChild and
		// removeChild calls show through; a node without children gets a shared empty list.
		return (children == null || children.isEmpty())
			? Collections.<Primitive> emptyList()
			: Collections.<Primitive> unmodifiableList (children);
		}
	
	/**
	 * Return all direct and dependent child primitives.
	 */
	public final List<Primitive> getAllChildren()
		{
		// Shortcuts
		if (m_children == null)
			return Collections.emptyList();
		// width counts the entries of result still to visit; it grows as grandchildren are
		// appended, and the for condition rereads it on every round.
		int width = m_children.size();
		if (width == 0)
			return Collections.emptyList();
		
		// Initialize the BFS traversal with the children
		ArrayList<Primitive> result = new ArrayList<> (m_children);
		// Breadth-First-Search over all children
		for (int idx = 0; idx < width; ++idx)
			{
			// Example: children B and C, where B has child D. result starts as [B, C] with width
			// 2, and visiting B appends D, making width 3. C and D add nothing, so the result is
			// [B, C, D] in breadth-first order, with this node itself excluded.
			List<Primitive> children = result.get (idx).getChildren();
			int count = children.size();
			if (count != 0)
				{
				result.addAll (children);
				width += count;
				}
			}
		return result;
		}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean linkChild
		(
		IPrimitive prim
		)
		{
		// Do lookups
		Primitive child = getPrimitiveFromArg (prim, "prim");
		
		// Shortcut: Is it already a child?
		if ((m_children != null) && m_children.contains (child))
			return true;
		
		// Has element already a prefix assigned?
		if ((child.getFather() != null) || (child.getName().charAt(0) != '.'))
			return false;
		
		// Check for child name collisions
		String name = child.getBasename();
		// Only direct children are compared, by basename, so the child's future full name stays
		// unique among its siblings.
		for (Primitive childEl : getChildren())
			if (childEl.getBasename().equals (name))
				return false;	// name collision
		
		// Add prefix to prim, add prim to this element and ensure that all 
		// elements are added to global scene management.
		child.addNamePrefix (m_name, true);
		// The prefix must be added before the subtree is registered, because Scene.add keys by
		// full name and asserts that it doesn't start with '.'. Example: prefix "top" and child
		// ".e2" give "top.e2". Under a hidden father the result still starts with '.', so nothing
		// is registered.
		if (m_name.charAt(0) != '.')
			child.addToScene();
		// addChild also sets the child's father, and that setFather call relinks the child's
		// Modeling to this node's Modeling.
		addChild (child);
		return true;
		}
	
	/**
	 * {@inheritDoc}
	 */
	public void unlinkChild
		(
		IPrimitive child
		)
		{
		// Do lookups
		Primitive childEl = getChildFromArg (child, "child");
		
		// Remove prim from children and detach prim
		removeChild (childEl);
		
		// Remove prim from scene management
		if (m_name.charAt(0) != '.')
			childEl.removeFromScene();
		
		// Remove prefix from child
		childEl.stripNamePrefix (m_name, true);
		}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isCat
		( 
		String cat 
		)
		{ return false; }
	
	/**
	 * {@inheritDoc}
	 */
	public void updateOdbGeo()
		{}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasLocalModeling()
		{ return m_modeling.hasLocalTransformation(); }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Matrix4 getMatrix()
		{ return m_modeling.getMatrix(); }
	
	/**
	 * {@inheritDoc}
	 */
	public void setMatrix
		( 
		Matrix4 m 
		)
		{ m_modeling.setMatrix (m); }
	
	/**
	 * {@inheritDoc}
	 */
	public Matrix4 getWorldMatrix()
		{ return m_modeling.getWorldMatrix(); }
	
	/**
	 * {@inheritDoc}
	 */
	public Vector3 getWorldPosition()
		{ return m_modeling.getWorldMatrix().getPosition(); }
	
	/**
	 * {@inheritDoc}
	 */
	public Vector3 getWorldRotation()
		{ return m_modeling.getWorldMatrix().getRotationXZY(); }
	
	/**
	 * {@inheritDoc}
	 */
	public Vector3 getPosition()
		{ return m_modeling.getMatrix().getPosition(); }
	
	/**
	 * {@inheritDoc}
	 */
	public void setPosition
		( 
		Vector3 v 
		)
		{ m_modeling.setTranslation (v); }
	
	/**
	 * {@inheritDoc}
	 */
	public void moveTo
		( 
		Vector3 v 
		)
		{ translate (v.sub (m_modeling.getWorldMatrix().getPosition())); }
	
	/**
	 * {@inheritDoc}
	 */
	public void translate
		( 
		Vector3 v 
		)
		{
		// Handle axis restrictions -- Must be done in modeling coordinates
		Vector3 wc1 = m_modeling.getWorldMatrix().inverse().mul (Vector3.ZERO);
		// Transforming both the origin and v by the inverse world matrix and subtracting cancels
		// the translation part. This leaves v as a direction in modeling coordinates, where the
		// axis flags apply.
		Vector3 wc2 = m_modeling.getWorldMatrix().inverse().mul (v);
		Vector3 mc = wc2.sub (wc1);
		double x = mc.x, y = mc.y, z = mc.z;
		// Example: with only Axis.X enabled in m_trAxis and an identity world matrix, v = (2, 5,
		// 3) becomes (2, 0, 0); with no axis enabled every component becomes zero and the epsilon
		// check below returns early.
		if (!m_trAxis.isSet (Axis.X)) x = 0.0;
		if (!m_trAxis.isSet (Axis.Y)) y = 0.0;
		if (!m_trAxis.isSet (Axis.Z)) z = 0.0;
		mc = new Vector3 (x, y, z);
		
		// Translate an object relative to the global origin means rotating the 
		// translation vector relative to the local origin (because M is the 
		// {local to global} transformation matrix), then transform it relative 
		// to the local origin and then add it.
		Vector3 gc1 = m_modeling.mc2wc (Vector3.ZERO);
		// The same subtraction in the other direction turns the masked modeling-space vector back
		// into a world-space displacement.
		Vector3 gc2 = m_modeling.mc2wc (mc);
		Vector3 gc = gc2.sub (gc1);
		
		// nothing to translate?
		if (gc.length() < Algorithm.EPSILON) 
			return;
		
		// translate relative to global origin
		Matrix4 local = Matrix4.IDENTITY.translate (gc).mul (getWorldMatrix());
		// transform to get needed transform world matrix entry
		Matrix4 M = m_modeling.getGlobalMatrix().inverse().mul (local);
		// apply modeling transformation matrix
		m_modeling.setMatrix (M);
		}
	
	/**
	 * {@inheritDoc}
	 */
	public double getRotation
		(
		Axis a
		)
		{
		// The matrix relative to the father is used; if it reports no change, every axis yields 0
		// without reading any entries.
		Matrix4 m = m_modeling.getMatrix();
		if (!m.isChanged()) 
			return 0.0;
		
		// Each case reads the two entries taken as sine and cosine about that axis; the switch has
		// no default, so an unmatched Axis value leaves both at 0 and the method returns 0.
		double sinTheta = 0.0, cosTheta = 0.0;
		switch (a)
			{
			case X:
				// Example: a rotation of 90 degrees about X gives m(2,1) = 1 and m(1,1) = 0, and
				// atan2 returns π/2.
				sinTheta = m.get (2, 1);    // sin (omegaX)
				cosTheta = m.get (1, 1);    // cos (omegaX)
				break;
			case Y:
				sinTheta = m.get (0, 2);    // sin (omegaY)
				cosTheta = m.get (2, 2);    // cos (omegaY)
				break;
			case Z:
				sinTheta = m.get (1, 0);    // sin (omegaZ)
				cosTheta = m.get (1, 1);    // cos (omegaZ)
				break;
			}
		// Extract angle from sinus and cosinus
		if ((Math.abs (sinTheta) < Algorithm.EPSILON) && (Math.abs (cosTheta) < Algorithm.EPSILON))
			return 0.0;
		else
			return Math.atan2 (sinTheta, cosTheta);
		}
	
	/**
	 * {@inheritDoc}
	 */
	public Vector3 getRotationXZY()
		{
		// Unlike getWorldRotation, this reads the matrix relative to the father, not the world
		// matrix.
		return m_modeling.getMatrix().getRotationXZY();
		}
	
	/**
	 * {@inheritDoc}
	 */
	public void rotate
		( 
		Vector3 rotVec 
		)
		{
		// Handle axis restrictions
		double x = rotVec.x, y = rotVec.y, z = rotVec.z;
		// A component is dropped unless its axis is enabled in m_rtAxis, which starts as
		// Axis.NoAxis. If the masked vector is shorter than Algorithm.EPSILON, Modeling.rotate is
		// not called at all.
		if (!m_rtAxis.isSet (Axis.X)) x = 0.0;
		if (!m_rtAxis.isSet (Axis.Y)) y = 0.0;
		if (!m_rtAxis.isSet (Axis.Z)) z = 0.0;
		rotVec = new Vector3 (x, y, z);
		
		// Do rotation --- Ignore little angles
		if (rotVec.length() >= Algorithm.EPSILON)
			m_modeling.rotate (rotVec);
		}
	
	/**
	 * {@inheritDoc}
	 */
	public void rotate
		(
		Axis a,
		double angle
		)
		{
		// Only the component for the chosen axis is set, and the call goes through
		// rotate(Vector3), so the m_rtAxis mask and the epsilon check apply here too; an Axis
		// value the switch doesn't match gives a zero vector and no rotation.
		double x = 0.0, y = 0.0, z = 0.0;
		switch (a)
			{
			case X:
				x = angle;
				break;
			case Y:
				y = angle;
				break;
			case Z:
				z = angle;
				break;
			}
		rotate (new Vector3 (x, y, z));
		}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Flags<Axis> getTrAxis()
		{ return m_trAxis; }
	
	/**
	 * {@inheritDoc}
	 */
	public void setTrAxis
		( 
		Flags<Axis> axis 
		)
		{
		// Check arguments
		if (axis == null)
			throw new NullArgumentException ("axis");
		// Set new axis flags
		m_trAxis = axis;
		}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Flags<Axis> getRtAxis()
		{ return m_rtAxis; }
	
	/**
	 * {@inheritDoc}
	 */
	public void setRtAxis
		( 
		Flags<Axis> axis 
		)
		{ 
		// Check arguments
		if (axis == null)
			throw new NullArgumentException ("axis");
		// Set new axis flags
		m_rtAxis = axis;
		}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IMaterial getMaterial()
		{ return m_material; }
	
	/**
	 * {@inheritDoc}
	 */
	public void setMaterial
		( 
		IMaterial material 
		)
		{ 
		// Only this package's Material class is stored; any other IMaterial throws
		// IllegalArgumentException and null throws NullArgumentException, so m_material never
		// becomes null.
		if (material instanceof Material)
			{
			m_material = (Material) material;
			}
		else if (material != null)
			{
			throw new IllegalArgumentException ("implementation of IMaterial not supported");
			}
		else
			throw new NullArgumentException ("material");
		}
	
	/**
	 * {@inheritDoc}
	 */
	public String get3DLayer()
		{ return m_3DLayer; }
	
	/**
	 * {@inheritDoc}
	 */
	public void set3DLayer
		( 
		String layer 
		)
		{
		// Check arguments
		if (layer == null)
			throw new NullArgumentException ("layer");
		// Set new layer
		m_3DLayer = layer;
		}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SelectionMode getSelectionMode()
		{ return m_selMode; }
	
	/**
	 * {@inheritDoc}
	 */
	public void setSelectionMode
		( 
		SelectionMode mode 
		)
		{
		// Check arguments
		if (mode == null)
			throw new NullArgumentException ("mode");
		// Set new selection mode
		m_selMode = mode;
		}
	
	/**
	 * Set father of this primitive.
	 * Called when this primitive is added to or removed from a father's children.
	 */
	void setFather
		(
		Primitive father
		)
		{
		// The comparison is by reference; when the father is unchanged, Modeling is left alone,
		// which is what happens for the addChild call made during construction.
		if (m_father != father)
			{
			m_father = father;
			// Repointing the Modeling father, or clearing it to null when detached, keeps the
			// Modeling tree in step with the primitive tree.
			m_modeling.setFatherModeling (
				(father != null) ? father.getModeling() : null);
			}
		}
	
	
	/**
	 * Get modeling data of this primitive.
	 */
	final Modeling getModeling()
		{ return m_modeling ; }
	
	/**
	 * Get child primitive from primitive argument.
	 * <p>
	 * This method is used by 'unlinkChild' method.
	 * 
	 * @param prim  IPrimitive used to look for child primitive
	 * @return      the corresponding child primitive object
	 */
	final Primitive getChildFromArg
		(
		IPrimitive prim,
		String argName
		)
		{
		// Membership is tested by reference in a linear scan over the direct children only. A
		// deeper descendant or a foreign primitive throws IllegalArgumentException naming argName.
		if (prim == null)
			throw new NullArgumentException (argName);
		for (Primitive child : getChildren())
			if (child == prim)
				return child;
		throw new IllegalArgumentException (
			"'" + argName + "' isn't a child of this primitive");
		}
	
	/**
	 * Get primitive from primitive argument.
	 * <p>
	 * Checks if primitive argument belongs to this scene.
	 * For internal use only.
	 * 
	 * @param prim  IPrimitive used to look for child primitive
	 * @return      the corresponding primitive object
	 */
	final Primitive getPrimitiveFromArg
		(
		IPrimitive prim,
		String argName
		)
		{
		// Only scene membership is checked here; linkChild does its own checks on the father and
		// the name afterwards, and argName only labels the exception message.
		if (prim == null)
			throw new NullArgumentException (argName);
		if (prim.getScene() != m_scene)
			throw new IllegalArgumentException (
				"'" + argName + "' doesn't belong to the same scene");
		return (Primitive) prim;
		}
	
	
	/**
	 * No duplicate check is made: callers must ensure prim is not already listed, which linkChild
	 * does with contains and which a newly constructed primitive satisfies.
	 */
	private void addChild
		(
		/** IPrimitive to add to child list. */
		Primitive prim
		)
		{
		// The list is created on the first child only, so leaves keep m_children null;
		// getChildren, getAllChildren, dispose and linkChild all test for that null.
		if (m_children == null)
			m_children = new ArrayList<> (4);
		m_children.add (prim);
		// Setting the father after adding the child keeps the father's list and the child's
		// m_father consistent.
		prim.setFather (this);
		}
	
	/**
	 * Precondition: child is currently in m_children. The callers are dispose, where a child
	 * removes itself from its father, and unlinkChild, after getChildFromArg has confirmed
	 * membership.
	 */
	private void removeChild
		(
		Primitive child
		)
		{
		int idx = m_children.indexOf (child);
		m_children.remove (idx);
		// Clearing the father also detaches the child's Modeling from this node's Modeling through
		// setFather.
		child.setFather (null);
		}
	
	/**
	 * Add this primitive and it's children to the scene.
	 */
	private void addToScene()
		{
		// Registers the whole subtree under its current, already prefixed names; Scene.add asserts
		// that none of them begins with '.'.
		m_scene.add (this);
		m_scene.add (getAllChildren());
		}
	
	/**
	 * Remove this primitive and it's children from the scene.
	 */
	private void removeFromScene()
		{
		// Removal is by current full name, so unlinkChild must call this before stripNamePrefix
		// changes the names.
		m_scene.remove (this);
		m_scene.remove (getAllChildren());
		}
	
	/**
	 * Add prefix to primitive name.
	 * If recursive is set, add prefix to all children too.
	 */
	private void addNamePrefix
		(
		/** Prefix to add to name of prim. */
		String prefix, 
		/** True to add the prefix to all children too. */
		boolean recursive
		)
		{
		// Is it the hidden element ?
		assert m_name.charAt (0) == '.';
		
		// Update name string
		m_name = prefix + m_name;
		
		// Add prefix to all children too?
		if (recursive)
			for (Primitive child : getAllChildren())
				child.addNamePrefix (prefix, false);
		}
	
	
	/**
	 * Remove prefix from primitive name.
	 * If recursive is set, remove prefix for all children too.
	 */
	private void stripNamePrefix
		(
		/** Prefix to strip from name. */
		String prefix, 
		/** True to strip the prefix from all children too. */
		boolean recursive
		)
		{
		// Assert internals
		assert m_name.startsWith (prefix);
		
		// Update name string
		m_name = m_name.substring (prefix.length());
		
		// Remove prefix from all children too?
		if (recursive)
			for (Primitive child : getAllChildren())
				child.stripNamePrefix (prefix, false);
		}
	}
