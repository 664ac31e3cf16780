/*
 * Circular mapping fixed at construction to one radius, which is also stored as the single entry
 * of its parameter vector.
 */
package egr.eai.impl.gf.sg;

import egr.eai.types.Vector3;

class CircularMapping extends Mapping
{
    private final double m_radius;

    CircularMapping()
    {
	// Falls back to a radius of 1.0.
	this(1.0);
    }

    CircularMapping(double radius)
    {
	m_radius = radius;
	// Two circular mappings have equal params exactly when their radii compare equal with ==.
	m_params.set(Type.Circular, new double[] { radius });
    }

    @Override
    public CircularMapping clone()
    {
	return (CircularMapping)super.clone();
    }

    final double getRadius() { return m_radius; }

    @Override
    public Vector3 map(Vector3 p, Vector3 n)
    {
	throw new UnsupportedOperationException();	    // TODO implement function
    }
}
