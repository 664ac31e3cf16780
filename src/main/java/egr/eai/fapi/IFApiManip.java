package egr.eai.fapi;

import egr.eai.types.Axis;
import egr.eai.types.Vector3;

/**
 * Interface for manipulation.
 * This is subinterface of interface {@link IFApiShell}.
 */
public interface IFApiManip
{
	/**
	 * Rotate selection around some axis.
	 *
	 * @param theta Rotation angle in degrees.
	 * @param axis Rotation axis (one of {@link Axis} constants).
	 */
	public void rotate(double theta, Axis axis) throws FApiException, FApiShellException;

	/** Translate selection by some amount.
	 *
	 * @param translation Translation to apply.
	 */
	public void translate(Vector3 translation) throws FApiException, FApiShellException;
    
}
