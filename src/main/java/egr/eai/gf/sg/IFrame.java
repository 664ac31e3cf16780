package egr.eai.gf.sg;

import egr.eai.types.Vector3;

/**
 * Frame.
 * 
 * <p>The frame uses the values:
 * <ul>
 * <li> Length 	The frame's length (x-direction)
 * <li> Wide 	The frame's width (y-direction)
 * <li> Thickness 	frame thickness (z-direction)
 * </ul>
 */
public interface IFrame extends IPrimitive {

    public Vector3 getDimensions();
    public void setDimensions(Vector3 dim);
    
    /**
     * Thickness has its own accessors besides the dimensions vector.
     */
    public double getThickness();
    public void setThickness(double thick);
    
} /* interface IFrame */
