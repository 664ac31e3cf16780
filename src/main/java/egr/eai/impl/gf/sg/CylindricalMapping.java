/*
 * Cylindrical mapping with a fixed radius and height, copied into a two-entry parameter vector so
 * the params identify the mapping.
 */
package egr.eai.impl.gf.sg;

import egr.eai.types.Vector3;

class CylindricalMapping extends Mapping
{
    private final double m_radius;
    private final double m_height;

    CylindricalMapping(double radius, double height)
    {
	m_radius = radius;
	m_height = height;
	// Vector order is radius, then height.
	m_params.set(Type.Cylindrical, new double[] { radius, height });
    }

    @Override
    public CylindricalMapping clone()
    {
	return (CylindricalMapping)super.clone();
    }

    final double getRadius() { return m_radius; }

    final double getHeight() { return m_height; }

    @Override
    public Vector3 map(Vector3 p, Vector3 n)
    {
	throw new UnsupportedOperationException();	    // TODO implement function
    }
}
