package egr.eai.fapi;

import egr.eai.types.Color;

/**
 * Render callbacks.
 * This class defines callback functions which are used for immediate
 * (limited) access to the rendered scene. In most cases callbacks are
 * used when user wants to dump image to some target - for example a file.
 */
public interface IRenderCallbacks
{
	/**
	 * Render break callback method.
	 * This function is periodically invoked in order to check if there is some event
	 * which aborts ongoing rendering.
	 *
	 * @return Boolean True, if caller wants to abort ongoing rendering process.
	 */
	boolean renderBreakCB() ;

	/**
	 * Line callback method.
	 * This function is invoked for the purpose of dumping pixels into target.
	 *
	 * @param line Number of time slot and/or tile.
	 * @param buffer Vector of colors (RRGGBBAA format).
	 * @param step Distance that separates two horizontally adjacent pixels.
	 */
	void lineCB(int line, Color[] buffer, int step);
}
