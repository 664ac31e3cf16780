package egr.eai.gf.sg;

import egr.eai.types.Vector2;
import egr.eai.types.Vector3;

/**
 * Frame with hole cut out.
 * 
 */
public interface IHole extends IPrimitive {

    /**
     * Frame outer shape: circular or rectangular
     */
    public FrameType getOuterShape();

    /**
     * Frame outer dimensions:
     *
     * <li> Diameter - the frame's diameter if frame type is circularFrame.
     * <li> Thickness - the frame's thickness
     *
     * <li> Length // the frame's length if frame type is rectangularFrame (x-direction)
     * <li> Width // the frame's width if frame type is rectangularFrame (y-direction)
     * <li> Thickness // frame thickness (z-direction)
     */
    public Vector3 getOuterDimensions();

    /**
     * Reports whether a back plane is generated for the outer shape.
     */
    public boolean isOuterBackPlaneGenerated();

    public FrameType getHoleShape();

    /**
     * Read according to getHoleShape, just as the outer dimensions follow getOuterShape. The hole
     * offset is two-dimensional, unlike both dimension vectors.
     */
    public Vector3 getHoleDimensions();

    public Vector2 getHoleOffset();

}
