/*
 * Geometry made of a single required Vector3 position, returned as stored by getPosition.
 */
package egr.eai.ofml.oap;

import egr.eai.types.Vector3;

public final class PointGeometry extends Geometry
{
    public PointGeometry(Vector3 position)
    {
        m_position = Utilities.checkArgument(position, "position");
    }
    
    public Vector3 getPosition()
    {
        return m_position;
    }
    
    private final Vector3 m_position;
}
