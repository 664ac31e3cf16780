package egr.eai.fapi;

/**
 * View callbacks.
 * This is subinterface of interface {@link ISystemCallbacks}.
 */
public interface IViewCallbacks
{
	/**
	 * Camera callback method.
	 *
	 * @param name Name of view.
	 */
	void cameraCB(String name) ;

	/**
	 * Rendering callback method.
	 *
	 * @param name Name of view to render.
	 * @return Boolean True, if rendering should be performed.
	 */
	boolean renderCB(String name);

	/**
	 * OpenGL update callback method.
	 */
	void updateCB() ;

	/**
	 * Mouse event callback method.
	 *
	 * @param name Name of view.
	 * @param code MFC-like Supplemental code.
	 * @param x X-coordinate of point where action occured.
	 * @param y Y-coordinate of point where action occured.
	 */
	void mouseEventCB(String name, int code, double x, double y);
}
