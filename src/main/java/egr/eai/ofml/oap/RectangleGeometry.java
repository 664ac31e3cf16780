/*
 * Rectangle geometry from a list of Vector3 vertices with an optional raster. It follows the same
 * scheme as PolyLineGeometry, except that the fixed raster value is a Vector2 rather than a
 * double. Each public constructor chooses a RasterType and delegates to the private constructor,
 * which keeps only the raster data that matches that type.
 */
package egr.eai.ofml.oap;

import egr.eai.types.Vector2;
import egr.eai.types.Vector3;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.util.List;

public final class RectangleGeometry extends Geometry
{
    public RectangleGeometry(List<Vector3> vertices)
    {
        this(vertices, RasterType.None, null, null);
    }
    
    public RectangleGeometry(List<Vector3> vertices, Vector2 rasterValue)
    {
        this(vertices, RasterType.Fixed, rasterValue, null);
    }
    
    public RectangleGeometry(List<Vector3> vertices, List<Vector3> rasterPoints)
    {
        this(vertices, RasterType.List, null, rasterPoints);
    }
    
    /**
     * Central constructor. The raster type decides which raster argument is read, so the unused
     * one may be null.
     */
    private RectangleGeometry(List<Vector3> vertices, RasterType rasterType, Vector2 rasterValue, 
        List<Vector3> rasterPoints)
    {
        m_vertices = Utilities.checkArgument(vertices, "vertices");
        m_rasterType = Utilities.checkArgument(rasterType, "rasterType");
        // For None or List the value is null. For None or Fixed the raster points are an empty
        // list, not null.
        m_rasterValue = (rasterType == RasterType.Fixed) ? Utilities.checkArgument(rasterValue, "rasterValue") : null;
        m_rasterPoints = (rasterType == RasterType.List) ? Utilities.checkArgument(rasterPoints, "rasterPoints") : Immutable.emptyList();
    }
    
    public List<Vector3> getVertices()
    {
        return m_vertices;
    }
    
    public RasterType getRasterType()
    {
        return m_rasterType;
    }
    
    public Vector2 getRasterValue()
    {
        return m_rasterValue;
    }
    
    public List<Vector3> getRasterPoints()
    {
        return m_rasterPoints;
    }
    
    private final ImmutableList<Vector3> m_vertices;
    private final RasterType m_rasterType;
    private final Vector2 m_rasterValue;
    private final ImmutableList<Vector3> m_rasterPoints;
}
