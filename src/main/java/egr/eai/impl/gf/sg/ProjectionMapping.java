/*
 * Holds a projection texture mapping along a direction. The constructor builds a sealed matrix
 * that rotates that direction onto the z axis, which getMatrix returns, and records the
 * direction's x, y and z as the mapping parameters.
 */
package egr.eai.impl.gf.sg;

import egr.eai.gf.sg.IMapping;
import egr.eai.types.Matrix4;
import egr.eai.types.Vector3;

class ProjectionMapping extends Mapping
{

    private final Vector3 m_dir;

    private final Matrix4 m_prjMat;

    ProjectionMapping()
    {
        // Defaults to projecting along the z axis.
        this(new Vector3(0.0, 0.0, 1.0));
    }

    ProjectionMapping(Vector3 dir)
    {
        m_dir = dir;
        Vector3 o = new Vector3(0.0, 0.0, 1.0);
        // rotates the projection direction onto the z axis
        m_prjMat = Matrix4.IDENTITY.rotate(dir, o).setSealed(true);
        m_params.set(IMapping.Type.Projection, new double[]
        { dir.x, dir.y, dir.z });
    }

    @Override
    public ProjectionMapping clone()
    {
        return (ProjectionMapping) super.clone();
    }

    final Vector3 getDirection()
    {
        return m_dir;
    }

    @Override
    Matrix4 getMatrix()
    {
        return m_prjMat;
    }

    @Override
    public Vector3 map(Vector3 p, Vector3 normal)
    {
        throw new UnsupportedOperationException();
    }

}
