package egr.eai.fapi;

import egr.eai.types.Vector3;

/**
 * Interface for picking.
 * This is subinterface of interface {@link IFApiShell}.
 */
public interface IFApiPick
{
	/**
	 * Find object under specified view coordinates.
	 *
	 * @param view Name of view to test (can be empty "").
	 * @param x View x-coordinate.
	 * @param y View y-coordinate.
	 * @return String Pair (object name, pick point).
	 */
	public String ndc2Object(String view, double x, double y);

	/**
	 * Find objects under specified view coordinates.
	 *
	 * @param view Name of view to test (can be empty "").
	 * @param x Center x-coordinate.
	 * @param y Center y-coordinate.
	 * @param n Crosshair size (0=1 pixel, 1=3 pixels, 2=5 pixels, 3=7 pixels).
	 * @return String 2D list of picked objects, where each element ({name, pt}) is a pair
	 */
	public String ndc2Objects2D(String view, double x, double y, double n);

	/**
	 * Find 3D position under specified view coordinates.
	 *
	 * @param view Name of view to test (can be empty "").
	 * @param x View x-coordinate.
	 * @param y View y-coordinate.
	 * @return Vector3 Position.
	 */
	public Vector3 ndc2LocalPos(String view, double x, double y);
    
}
