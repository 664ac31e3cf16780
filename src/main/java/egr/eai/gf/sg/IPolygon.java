/*
 * getPoints returns the simple polygon's points as Vector3 values.
 */
package egr.eai.gf.sg;

import egr.eai.types.Vector3;

import java.util.List;

/**
 * Simple polygon.
 * 
 */
public interface IPolygon extends IPrimitive {

    public List<Vector3> getPoints();

} /* IPolygon */
