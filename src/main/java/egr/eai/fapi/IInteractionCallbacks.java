package egr.eai.fapi;

import egr.eai.types.Axis;
import egr.eai.types.Vector3;

/**
 * Interaction callbacks.
 * Using classes should implement this as {@code final} class.
 * Instance of this class should be filled by user and registered in EAI environment
 * using function {@link EAI#registerInteractionCallbacks}. This registration is needed to be done only once.
 * These callbacks allow specific host (Emet) to update some GUI properties
 * outside of the normal process flow or in other words interactively.
 */
public interface IInteractionCallbacks
{
	/**
	 * Select callback.
	 *
	 * @param name Object's name (id). Empty string means clear selection.
	 * @param flag Selection flag (always true).
	 */
	void selectCB(String name, boolean flag);

	/**
	 * Translate callback.
	 *
	 * @param translation Transformation.
	 */
	void translateCB(Vector3 translation);

	/**
	 * Rotate callback.
	 *
	 * @param theta Rotate angle.
	 * @param axe Rotate axis.
	 */
	void rotateCB(double theta, Axis axe);

	/**
	 * Link callback.
	 * This is invoked when user clicked on some hyperlink (e.g. web page)
	 * or any other link in some documet.
	 *
	 * @param link Link to be opened within the host.
	 */
	void linkCB(String link);

}
