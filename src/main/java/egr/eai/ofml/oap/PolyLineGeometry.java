/*
 * Polyline geometry built from definition points with an optional raster in one of three forms.
 * Each public constructor picks a RasterType: None, Fixed with a double raster value, or List with
 * explicit raster points. Each then delegates to the private constructor, which keeps only the
 * raster data that matches that type.
 */
package egr.eai.ofml.oap;

import egr.eai.types.Vector3;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.util.List;

public final class PolyLineGeometry extends Geometry
{
    public PolyLineGeometry(List<Vector3> defPoints)
    {
        this(defPoints, RasterType.None, null, null);
    }
    
    public PolyLineGeometry(List<Vector3> defPoints, double rasterValue)
    {
        this(defPoints, RasterType.Fixed, rasterValue, null);
    }
    
    public PolyLineGeometry(List<Vector3> defPoints, List<Vector3> rasterPoints)
    {
        this(defPoints, RasterType.List, null, rasterPoints);
    }
    
    /**
     * Central constructor. The raster type decides which raster argument is read, so the other
     * argument may be null.
     */
    private PolyLineGeometry(List<Vector3> defPoints, RasterType rasterType, Double rasterValue, 
        List<Vector3> rasterPoints)
    {
        m_defPoints = Utilities.checkArgument(defPoints, "defPoints");
        m_rasterType = Utilities.checkArgument(rasterType, "rasterType");
        // For None or List the value is null. For None or Fixed the raster points are an empty
        // list, not null. Example: the double constructor yields type Fixed, the given value and
        // no raster points.
        m_rasterValue = (rasterType == RasterType.Fixed) ? Utilities.checkArgument(rasterValue, "rasterValue") : null;
        m_rasterPoints = (rasterType == RasterType.List) ? Utilities.checkArgument(rasterPoints, "rasterPoints") : Immutable.emptyList();
    }
    
    public List<Vector3> getDefinitionPoints()
    {
        return m_defPoints;
    }
    
    public RasterType getRasterType()
    {
        return m_rasterType;
    }
    
    public Double getRasterValue()
    {
        return m_rasterValue;
    }
    
    public List<Vector3> getRasterPoints()
    {
        return m_rasterPoints;
    }
    
    private final ImmutableList<Vector3> m_defPoints;
    private final RasterType m_rasterType;
    private final Double m_rasterValue;
    private final ImmutableList<Vector3> m_rasterPoints;
}
