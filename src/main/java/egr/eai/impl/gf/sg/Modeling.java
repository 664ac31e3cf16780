package egr.eai.impl.gf.sg;

import egr.eai.types.Matrix4;
import egr.eai.types.Vector3;

import java.util.List;

/**
 * Modeling transformations integrated within a modeling tree. Each subtree induces local modeling
 * coordinates for its covered geometry.
 * 
 */
public final class Modeling
{

    /**
     * Null for a root node; its world matrix is then its own sealed local matrix.
     */
    private Modeling m_father;

    /**
     * Kept by reference, not copied. It is used only to pass invalidation down to the children.
     */
    private final List<Modeling> m_children;

    private Matrix4 m_local;

    /**
     * Cached world matrix; null means it must be recomputed.
     */
    private Matrix4 m_world;

    /**
     * Constructs a <code>Modeling</code> node with the given parent node and list of children.
     * 
     * @param father
     *            Parent node
     * @param children
     *            A list of children.
     */
    public Modeling(Modeling father, List<Modeling> children)
    {
        m_father = father;
        m_children = children;
        // This is the shared identity instance. setTranslation clones it first if it is sealed,
        // and the other modifiers replace m_local with a new result.
        m_local = Matrix4.IDENTITY;
    }

    public Modeling getFatherModeling()
    {
        return m_father;
    }

    /**
     * Only this subtree is invalidated. Neither the old nor the new father's children list is
     * touched.
     */
    public void setFatherModeling(Modeling father)
    {
        m_father = father;
        modelingChanged();
    }

    public boolean hasLocalTransformation()
    {
        return m_local.isChanged();
    }

    /**
     * Return modeling transformation matrix.
     */
    public Matrix4 getMatrix()
    {
        // Seals m_local itself, so a later setTranslation copies it instead of writing into a
        // matrix a caller holds.
        return m_local.setSealed(true); // sealed so it will not be changed
    }

    /**
     * Computes the accumulated modeling transformation.
     * 
     * @return The accumulated modeling transformation.
     */
    public Matrix4 getWorldMatrix()
    {
        if (m_world == null)
        {
            // A root shares its sealed local matrix. An unchanged local shares the father's world
            // object and skips the multiplication. Otherwise the father's world is on the left, so
            // a point goes through the local matrix first.
            if (m_father == null)
                m_world = m_local.setSealed(true); // sealed so it will not be changed
            else if (!m_local.isChanged())
                m_world = m_father.getWorldMatrix();
            else
                // world = global (father) * local
                m_world = m_father.getWorldMatrix().mul(m_local).setSealed(true);
        }
        return m_world;
    }

    /**
     * Computes the accumulated modeling transformation of the parent node.
     * 
     * @return The transformation matrix of the parent node.
     */
    public Matrix4 getGlobalMatrix()
    {
        // Identity for a root, so callers need no null check.
        return m_father == null ? Matrix4.IDENTITY : m_father.getWorldMatrix();
    }

    /**
     * Transforms a point from model coordinate system into world coordinate system.
     * 
     * @param p
     *            Point in model coordinate system.
     * @return point in world coordinate system.
     */
    public Vector3 mc2wc(final Vector3 p /* mcs */)
    {
        // Reads the cache directly and falls back to the lazy computation only when it is empty.
        Matrix4 world = m_world;
        if (world == null)
            world = getWorldMatrix();
        return world.mul(p);
    }

    // *********************************** Modeling Functions *******************************************

    /**
     * Resets the modeling transformation matrix to the identity matrix.
     */
    public void reset()
    {
        // An unchanged local matrix leaves the cache and children untouched.
        if (m_local.isChanged())
        {
            m_local = Matrix4.IDENTITY;
            modelingChanged();
        }
    }

    /**
     * Applies the given Euler rotation (interpreted as pitch, yaw and roll axis-angle rotations
     * about x-,y-, and z-axis) to the <i>left</i> of the current local transformation.
     *
     * @param e_xyz
     *            An Euler rotation vector.
     */
    public void rotate(Vector3 e_xyz)
    {
        m_local = m_local.rotateXYZ(e_xyz);
        modelingChanged();
    }

    /**
     * Applies the given axis-angle rotation in degrees to the <i>left</i> of the current local
     * transformation.
     * 
     * @param axis
     *            The rotation axis.
     * @param deg
     *            The rotation angle [deg].
     * @precondition axis is normalized.
     */
    public void rotate(Vector3 axis, double deg)
    {
        m_local = m_local.rotate(axis, deg);
        modelingChanged();
    }

    /**
     * Applies a rotation about the given axis to the <i>left</i> of the current local
     * transformation.
     * 
     * @param axis
     *            The rotation axis.
     * @param deg
     *            The rotation angle [deg].
     * @param param
     *            Additional rotation parameter passed on to
     *            {@link Matrix4#rotate(Vector3, double, double)}.
     * @precondition axis is normalized.
     */
    public void rotate(Vector3 axis, double deg, double param)
    {
        m_local = m_local.rotate(axis, deg, param);
        modelingChanged();
    }

    /**
     * Rotates about the axis that would rotate <code>src</code> onto <code>dst</code> with <i>left</i>
     * multiplication.
     * 
     * @param src
     *            Source vector.
     * @param dst
     *            Target vector.
     * @precondition src &amp; dst are normalized.
     */
    public void rotate(Vector3 src, Vector3 dst)
    {
        m_local = m_local.rotate(src, dst);
        modelingChanged();
    }

    /**
     * Applies the given scaling factors to the <i>left</i> of the current transformation.
     * 
     * @param s_xyz
     *            Scaling vector.
     */
    public void scale(Vector3 s_xyz)
    {
        m_local = m_local.scale(s_xyz);
        modelingChanged();
    }

    /**
     * Applies a translation in x,y, and z direction to the <i>left</i> of the current
     * transformation.
     * 
     * @param t_xyz
     *            Translation vector.
     */
    public void translate(Vector3 t_xyz)
    {
        m_local = m_local.translate(t_xyz);
        modelingChanged();
    }

    /**
     * Sets the translation part of the modeling transformation.
     *
     * @param t_xyz
     *            Translation vector.
     */
    public void setTranslation(Vector3 t_xyz)
    {
        // A sealed matrix may be shared with the world cache or a caller, so it is copied; an
        // unsealed one is written in place. Only rows 0 to 2 of column 3 change, so rotation and
        // scale are kept.
        Matrix4 m = m_local;
        if (m.isSealed())
            m = m.clone();
        m.set(0, 3, t_xyz.x);
        m.set(1, 3, t_xyz.y);
        m.set(2, 3, t_xyz.z);
        m_local = m;
        modelingChanged();
    }

    public void setMatrix(Matrix4 mat)
    {
        // Unsealed input is cloned so the caller's later changes do not reach this node. Sealed
        // input is shared.
        m_local = mat.isSealed() ? mat : mat.clone();
        modelingChanged();
    }

    private void modelingChanged()
    {
        // Stops at a node whose cache is already null. This relies on a child caching its world
        // only after its father did, since getWorldMatrix fills the father's cache first.
        if (m_world != null)
        {
            m_world = null;
            for (Modeling child : m_children)
                child.modelingChanged();
        }
    }

}
