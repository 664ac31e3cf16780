package egr.eai.gf.sg;

import egr.eai.types.Axis;
import egr.eai.types.Matrix4;
import egr.eai.types.Vector3;
import egr.generic.Flags;

import java.util.List;

/**
 * Abstracted model repository primitive.
 * 
 * <p>This version consolidates both, scene graph and modeling interface.
 *
 * <p>Do not try to change transformations or properties using the following high-level methods:<br>
 * <pre>
 * {@code Getter<type2>, Setter<type1>} and 
 * translate(), rotate(), moveTo().</pre>
 */
public interface IPrimitive extends ISceneElement {

    /**
     * Primitives are created through the IScene factory methods, which take the parent directly.
     */
    public IScene getScene();

    public void dispose();

    public String getBasename();
    public String getName();

    /**
     * This is the parent in the tree kept by linkChild and unlinkChild. getMatrix is relative to
     * it, and getWorldMatrix multiplies the matrices from the scene root down to this primitive.
     * Rotations in this interface are in degrees. Prefer translate, moveTo and rotate over
     * setMatrix, since those follow the family rules for absolute and relative shifts.
     */
    public IPrimitive getFather();

    /**
     * Gets this primitive's children.
     * 
     * @return This primitive's children.
     */
    public List<? extends IPrimitive> getChildren();

    /**
     * Computes descending primitives.
     * 
     * @return All descending primitives.
     */
    public List<? extends IPrimitive> getAllChildren();

    /**
     * Connects a child to this primitive.
     * 
     * @param child The child primitive.
     * @return Flag indicating future updates on the child.
     */
    public boolean linkChild(IPrimitive child);

    /**
     * Disconnects a child from this primitive.
     * 
     * @param child The child primitive.
     */
    public void unlinkChild(IPrimitive child);

    /**
     * Determines whether this primitive belongs to a specific class.
     * 
     * @param cat The primitive classes.
     * @return Does this primitive belong to a specific class?
     */
    public boolean isCat(String cat);

    public void updateOdbGeo();

    /**
     * Gets whether a transformation has yet been done on the primitive or not.
     * 
     * @return Whether a transformation has yet been done on the primitive or not.
     */
    public boolean hasLocalModeling();

    /**
     * Gets the local transformation matrix of the primitive in relation to its predecessor.
     * 
     * @return The local transformation matrix of the primitive in relation to its predecessor.
     */
    public Matrix4 getMatrix();
    /**
     * Sets the local transformation matrix of the primitive in relation to its predecessor.
     * 
     * <b>Attention:</b> Prefer using the accompanying high-level methods wherever possible.
     * 
     * @param m The local transformation matrix.
     */
    public void setMatrix(Matrix4 m);

    /**
     * Gets the transformation matrix of the primitive treating the scene aggregatively.
     * 
     * <p>This means the matrices of the complete tree path starting with the scene root are multiplied
     * with each other.
     * 
     * @return The world transformation matrix of the primitive.
     */
    public Matrix4 getWorldMatrix();

    /**
     * Current world position
     * @return world position
     */
    public Vector3 getWorldPosition();
    /**
     * Current world rotation.
     * 
     * @return world rotation
     */
    public Vector3 getWorldRotation();

    /**
     * The local position of the object within its family. This is an aggregative value and only
     * depends on the bbox of the family element.
     * 
     * @return local position
     */
    public Vector3 getPosition();
    /**
     * The local position of the object within its family. This is an aggregative value and only
     * depends on the bbox of the family element.
     * 
     * @param newpos new local position
     */
    public void setPosition(Vector3 newpos);

    /**
     * Shifts this primitive into a new location.
     * There are two components of the local position an object must be specified with, if it is
     * the family root, or member of a family.  The x- and y- component are always absolute,
     * relative to the root position within the currently active working plane.  If the item is
     * not its family's root, the z- component represents a local shift in direction of the first
     * two free family components.  Shifting a family's root element requires two absolute
     * components.  If two family members are part of a three component alignment, meaning
     * none of them is its families root element, only shifts relative in orientation to the
     * local working plane can be performed.
     * 
     * @param trvec change in local coordinates (depending on family membership an absolute or relative change)
     */
    public void translate(Vector3 trvec);

    /**
     * The local position of the object within its family. This is an aggregative value and only
     * depends on the bbox of the family element.
     * 
     * @param pos new local coordinates (depending on family membership an absolute or relative value)
     */
    public void moveTo(Vector3 pos);

    /**
     * The local rotation of the object within its family.
     * 
     * @param axis rotation axis 
     * @return local rotation in degrees.
     */
    public double getRotation(Axis axis);

    /**
     * The local rotation of the object within its family.
     * 
     * @return local rotation in degrees.
     */
    public Vector3 getRotationXZY();

    /**
     * Rotates this primitive by the components of <code>rot</code> along the respective axes.
     * 
     * @param rot The rotation in degrees along the euclidean axes.
     */
    public void rotate(Vector3 rot);

    /**
     * Rotates this primitive along a particular axis by a specified angle.
     * 
     * @param axis The axis.
     * @param angle The angle in degrees.
     */
    public void rotate(Axis axis, double angle);

    /**
     * Gets the main axes used for displacements.
     * 
     * @return The main axes used for displacements.
     */
    public Flags<Axis> getTrAxis();
    /**
     * Sets the main axes used for translation.
     * 
     * @param value The main axes used for translation.
     */
    public void setTrAxis(Flags<Axis> value);

    /**
     * Gets the main axes used for rotation.
     * 
     * @return The main axes used for rotation.
     */
    public Flags<Axis> getRtAxis();
    /**
     * Sets the main axes used for rotation.
     * 
     * @param value The main axes used for rotation.
     */
    public void setRtAxis(Flags<Axis> value);

    /**
     * Gets the physical material, which is assigned to the primitive.
     * 
     * @return The material.
     */
    public IMaterial getMaterial();
    /**
     * Assigns a new physical material to the primitive.
     * 
     * @param m The new material.
     */
    public void setMaterial(IMaterial m);

    /**
     * Gets the primitive's 3D layer in case of Odb3DPrimitives.
     * 
     * @return The primitive's 3D layer.
     */
    public String get3DLayer();
    /**
     * Sets the primitive's 3D layer in case of Odb3DPrimitives.
     * 
     * @param l The primitive's 3D layer.
     */
    public void set3DLayer(String l);

    /**
     * The selection mode is kept per primitive. ITop additionally has its own selectable flag.
     */
    public SelectionMode getSelectionMode();
    public void setSelectionMode(SelectionMode selectionMode);
    
} /* interface IPrimitive */
