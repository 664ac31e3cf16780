package egr.eai.gf.sg;

import egr.eai.types.Vector2;
import egr.eai.types.Vector3;
import egr.eai.types.Vertex;
import egr.eai.util.ORI;

import java.util.Collection;
import java.util.List;

/**
 * Mesh.
 * 
 * <p>This interface aims to hide VW-specific ideosyncrasies to consumers of a primitive. Therefore
 * information required to create or alter a primitive will be specified in a project-independent
 * manner, that is without relying on any functionality that would require knowledge about the
 * project or other aspects of the VW model tree.
 */
public interface IScene {

    /*****************
     * Container implementation.
     */
    public Collection<? extends IPrimitive> getRootPrimitives();
    public IPrimitive getPrimitiveByName(String name);

    /*****************
     * Factory.
     */

    public ITop newTop(IPrimitive father, String elemName);
    
    /**
     * Every factory method takes the parent and element name first, and the shape's defining
     * values after them.
     */
    public IBlock newBlock(IPrimitive parent, String name, Vector3 dimensions);

    public ICylinder newCylinder(IPrimitive parent, String name, double dLength, double dRadius);

    public IEllipsoid newEllipsoid(IPrimitive parent, String name, Vector3 vDimensions);

    public IFrame newFrame(IPrimitive parent, String elemName, Vector3 dimensions, double thickness);

    public IImpPolygon newImpPolygon(IPrimitive parent, String elemName, ORI geometry);

    public IPolygon newPolygon(IPrimitive parent, String elemName, List<Vector3> points);

    public ISphere getSphere(IPrimitive parent, String elemName, double radius);

    /**
     * The outer and hole dimensions are each read according to their FrameType. The hole offset is
     * two-dimensional.
     */
    public IHole newHole(IPrimitive parent, String elemName, FrameType outerShape, Vector3 outerDimensions,
            boolean outerBackPlaneGenerated, FrameType holeShape, Vector3 holeDimensions, Vector2 holeOffset);

    /**
     * Creates a rotation polygon with the specified properties.
     * 
     * @param parent The parent object.
     * @param elemName The element name.
     * @param polygonMode Polygon type: plane or surface.
     * @param rotationAxis The axis to rotate around.
     * @param definitionCurve The bounds of the surface.
     * @param angle The angle of the rotation.
     * @param uMode Replacement for {@code AFML_spline_mode}.
     * @param wMode Spline mode of the surface in height direction.
     * @param coverMode0 Starting cover.
     * @param coverMode1 End cover.
     * @return The new polygon.
     */
    public IRotationPolygon newRotationPolygon(IPrimitive parent, String elemName, PolygonMode polygonMode, Vector3 rotationAxis,
            List<Vertex> definitionCurve, double angle, SplineMode uMode, SplineMode wMode, CoverMode coverMode0, CoverMode coverMode1);

    /**
     * Unlike rotation polygons, sweep polygons take an axis and a length instead of an angle, and
     * only a U spline mode.
     */
    public ISweepPolygon newSweepPolygon(IPrimitive parent, String elemName, PolygonMode polygonMode, Vector3 axis, double length,
            List<Vertex> definitionCurve, SplineMode uMode, CoverMode coverMode0, CoverMode coverMode1);

    /**
     * gridUSize and gridWSize give the grid's extent in U and W, and the vertex list is passed
     * alongside them.
     */
    public ISurface newSurface(IPrimitive parent, String elemName, int gridUSize, int gridWSize, List<Vertex> grid, SplineMode uMode, SplineMode wMode);

    /**
     * Gets the factory for physical materials.
     * 
     * @return The material factory.
     */
    public IMaterialManager getMaterialFactory();

} /* interface IScene */
