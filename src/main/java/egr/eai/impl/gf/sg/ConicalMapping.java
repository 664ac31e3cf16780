/*
 * Conical mapping defined by a start radius, an end radius and a height, all fixed at construction
 * and mirrored into a three-entry parameter vector.
 */
package egr.eai.impl.gf.sg;

import egr.eai.types.Vector3;

class ConicalMapping extends Mapping
{
    private final double m_rad0;
    private final double m_radh;
    private final double m_height;

    ConicalMapping(double rad0, double radh, double height)
    {
	m_rad0 = rad0;
	m_radh = radh;
	m_height = height;
	// Vector order rad0, radh, height matches getRadius0, getRadius1 and getHeight.
	m_params.set(Type.Conical, new double[] { rad0, radh, height });
    }

    @Override
    public ConicalMapping clone()
    {
	return (ConicalMapping)super.clone();
    }

    final double getRadius0() { return m_rad0; }

    final double getRadius1() { return m_radh; }

    final double getHeight() { return m_height; }

    @Override
    public Vector3 map(Vector3 p, Vector3 n)
    {
	throw new UnsupportedOperationException();
    }
}
