/*
 * Geometry made of an ordered list of Vector3 points. The list is required at construction and is
 * held as an ImmutableList.
 */
package egr.eai.ofml.oap;

import egr.eai.types.Vector3;
import egr.generic.ImmutableList;

import java.util.List;

public final class PointListGeometry extends Geometry
{
    public PointListGeometry(List<Vector3> points)
    {
        m_points = Utilities.checkArgument(points, "points");
    }
    
    public List<Vector3> getPoints()
    {
        return m_points;
    }
    
    private final ImmutableList<Vector3> m_points;
}
