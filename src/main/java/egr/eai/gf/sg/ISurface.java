/*
 * Exposes a surface primitive's grid as a Vertex list, its U and W sizes, and one spline mode per
 * direction.
 */
package egr.eai.gf.sg;

import egr.eai.types.Vertex;

import java.util.List;

/**
 * angular surface.
 * 
 */
public interface ISurface extends IPrimitive {

    public int getGridUSize();

    public int getGridWSize();

    public List<Vertex> getGrid();

    public SplineMode getUMode();

    public SplineMode getWMode();

} /* interface ISurface */
