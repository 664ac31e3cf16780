/*
 * Holds a spherical texture mapping around a center point and records the center's x, y and z as
 * the mapping parameters.
 */
package egr.eai.impl.gf.sg;

import egr.eai.gf.sg.IMapping;
import egr.eai.types.Vector3;

class SphericalMapping extends Mapping
{

    private final Vector3 m_center;

    SphericalMapping()
    {
        // Defaults the center to the origin.
        this(new Vector3(0.0, 0.0, 0.0));
    }

    SphericalMapping(Vector3 o)
    {
        m_center = o;
        m_params.set(IMapping.Type.Spherical, new double[]
        { o.x, o.y, o.z });
    }

    @Override
    public SphericalMapping clone()
    {
        return (SphericalMapping) super.clone();
    }

    final Vector3 getCenter()
    {
        return m_center;
    }

    @Override
    public Vector3 map(Vector3 p, Vector3 normal)
    {
        throw new UnsupportedOperationException();
    }

}
