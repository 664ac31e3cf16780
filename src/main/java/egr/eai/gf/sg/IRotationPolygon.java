/*
 * Exposes, read-only, the parameters a rotation polygon is built from, matching
 * IScene.newRotationPolygon's arguments: axis, definition curve, angle, U and W spline modes, and
 * start and end cover modes.
 */
package egr.eai.gf.sg;

import egr.eai.types.Vector3;
import egr.eai.types.Vertex;

import java.util.List;

/**
 * Rotation polygon.
 * 
 */
public interface IRotationPolygon extends IPrimitive {

    /**
     * Polygon type: plane or surface
     */
    public PolygonMode getPolygonMode();

    public Vector3 getRotationAxis();

    public List<Vertex> getDefinitionCurve();

    public double getAngle();

    public SplineMode getUMode();

    public SplineMode getWMode();

    public CoverMode getCoverMode0();

    public CoverMode getCoverMode1();

} /* interface IRotationPolygon */
