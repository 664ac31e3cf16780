package egr.eai.fapi;

import egr.eai.types.Vector3;
import egr.generic.Flags;

import java.util.List;
import java.util.Set;

/**
 * Interface for 3D views.
 * This is subinterface of interface {@link IFApiShell}.
 */
public interface IFApiView
{
	/**
	 * Create new view.
	 *
	 * @param name View name.
	 * @param width Width value.
	 * @param height Height value.
	 */
	public void createView(String name, int width, int height) throws FApiShellException, FApiException;

	/**
	 * Destroy existing view.
	 *
	 * @param name View name.
	 */
	public void destroyView(String name) throws FApiShellException, FApiException;

	/**
	 * Get all available view names.
	 */
	public Set<String> getViews();

	/**
	 * Set 3D viewpoint position.
	 *
	 * @param name View name.
	 * @param pos Viewpoint position.
	 */
	public void setViewpoint(String name, Vector3 pos) throws FApiShellException, FApiException;

	/**
	 * Get 3D viewpoint position
	 *
	 * @param name View name.
	 */
	public Vector3 getViewpoint(String name) throws FApiShellException, FApiException;

	/**
	 * Set 3D viewpoint orientation.
	 *
	 * @param name View name.
	 * @param ref Reference point position (looking direction).
	 */
	public void setRefpoint(String name, Vector3 ref) throws FApiShellException, FApiException;

	/**
	 * Get 3D viewpoint orientation.
	 *
	 * @param name View name.
	 */
	public Vector3 getRefpoint(String name) throws FApiShellException, FApiException;

	/**
	 * Set camera zoom.
	 *
	 * @param name View name.
	 * @param factor Zoom factor.
	 */
	public void setZoom(String name, double factor) throws FApiShellException, FApiException;

	/**
	 * Get camera zoom.
	 *
	 * @param name View name.
	 */
	public double getZoom(String name) throws FApiShellException, FApiException;

	/**
	 * Set near plane of view frustum.
	 *
	 * @param name View name.
	 * @param value Distance from camera position.
	 */
	public void setNearPlane(String name, double value) throws FApiShellException, FApiException;

	/**
	 * Get near plane of view frustum.
	 *
	 * @param name View name.
	 */
	public double getNearPlane(String name) throws FApiShellException, FApiException;

	/**
	 * Set far plane of view frustum.
	 *
	 * @param name View name.
	 * @param value Distance from camera position.
	 */
	public void setFarPlane(String name, double value) throws FApiShellException, FApiException;

	/**
	 * Get far plane of view frustum.
	 *
	 * @param name View name.
	 */
	public double getFarPlane(String name) throws FApiShellException, FApiException;

	/**
	 * Set projection mode.
	 *
	 * @param name View name.
	 * @param mode Projection mode (bit set - see {@link ProjectionMode}).
	 */
	public void setProjectionMode(String name, Flags<ProjectionMode> mode) throws FApiShellException, FApiException;

	/**
	 * Get projection mode.
	 *
	 * @param name View name.
	 */
	public Flags<ProjectionMode> getProjectionMode(String name) throws FApiShellException, FApiException;

	/**
	 * Setup view for standard view setting.
	 *
	 * @param name View name.
	 * @param setup Setup name (must exist).
	 */
	public void setupCamera(String name, String setup) throws FApiShellException, FApiException;

	/**
	 * Get all standard camera setups.
	 */
	public List<String> getCameraSetups() throws FApiShellException, FApiException;

	/**
	 * Get standard camera setup.
	 *
	 * @param name Setup name.
	 */
	public CameraSetup getCameraSetup(String name) throws FApiShellException, FApiException;

	/**
	 * Delete standard camera setup.
	 *
	 * @param name Setup name.
	 */
	public void deleteCameraSetup(String name) throws FApiShellException, FApiException;

	/**
	 * Set named design object for view.
	 * Note: view can only have one design object.
	 *
	 * @param view View name.
	 * @param name Design object name (id).
	 */
	public void setObject(String view, String name) throws FApiShellException, FApiException;

	/**
	 * Set camera for view.
	 *
	 * @param view View name.
	 */
	public void fixCamera(String view) throws FApiShellException, FApiException;

	/**
	 * Update camera for view.
	 *
	 * @param view View name.
	 */
	public void updateCamera(String view) throws FApiShellException, FApiException;

	/**
	 * Set auto update flag.
	 *
	 * @param onoff Flag.
	 */
	public void autoUpdate(boolean onoff) throws FApiShellException, FApiException;

	/**
	 * Set render on flag.
	 * Returns old value of the flag.
	 *
	 * @param onoff Flag.
	 * @return Boolean Old value of autoupdate flag.
	 */
	public boolean autoUpdate2(boolean onoff) throws FApiException, FApiShellException;

	/**
	 * Returns RGBA blocks of a requested view.
	 *
	 * @param view Name of view to read.
	 * @param x0 Leftover edge offset.
	 * @param y0 Upper edge offset.
	 * @param width Width of requested rectangle.
	 * @param height Height of requested rectangle.
	 */
	public byte[] readPixels(String view, int x0, int y0, int width, int height) throws FApiShellException, FApiException;
}
