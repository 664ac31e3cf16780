/*
 * Exposes the parameters of a polygon swept along an axis, matching IScene.newSweepPolygon's
 * arguments. Of these, only the length has a setter.
 */
package egr.eai.gf.sg;

import egr.eai.types.Vector3;
import egr.eai.types.Vertex;

import java.util.List;

/**
 * Linear sweep-in-axis polygon.
 * 
 */
public interface ISweepPolygon extends IPrimitive {

    public PolygonMode getPolygonMode();

    public Vector3 getAxis();

    public double getLength();
    public void setLength(double l);

    public List<Vertex> getDefinitionCurve();

    public SplineMode getUMode();

    public CoverMode getCoverMode0();

    public CoverMode getCoverMode1();

} /* interface ISweepPolygon */
