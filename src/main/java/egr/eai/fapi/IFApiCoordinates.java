package egr.eai.fapi;

import egr.eai.types.Vector3;

/**
 * Coordinate conversion operations.
 * 
 * 
 */
public interface IFApiCoordinates 
{
    /**
     * This method converts a position or vector from world to local coordinates.
     * 
     * @param frame The ID of the reference object
     * @param pos A point in world coordinates
     * @return Coordinates relative to the reference object
     * @throws FApiException
     * @throws FApiShellException
     */
    Vector3 world2Local( final String frame, final Vector3 pos ) throws FApiException, FApiShellException;

    /**
     * This method converts a position or vector from local to world
     * coordinates.
     * 
     * @param frame The ID of the reference object
     * @param pos A point in local coordinates
     * @return World coordinates
     * @throws FApiException
     * @throws FApiShellException
     */
    Vector3 local2World( final String frame, final Vector3 pos ) throws FApiException, FApiShellException;
    
    /**
     * This function computes the three-dimensional distance between two points.
     * 
     * @param vector1 The first point
     * @param vector2 The second point
     * @return The distance
     * @throws FApiException
     * @throws FApiShellException
     */
    double getDistance( final Vector3 vector1, final Vector3 vector2 ) throws FApiException, FApiShellException;
}
