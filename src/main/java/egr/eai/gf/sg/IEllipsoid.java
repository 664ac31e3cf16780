/*
 * Gives read and write access to an ellipsoid primitive's dimensions vector.
 */
package egr.eai.gf.sg;

import egr.eai.types.Vector3;

/**
 * Ellipsoid.
 * 
 */
public interface IEllipsoid extends IPrimitive {

    public Vector3 getDimensions();
    public void setDimensions(Vector3 value);
    
} /* interface IEllipsoid */
