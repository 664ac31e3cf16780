package egr.eai.fapi;

import egr.eai.exceptions.EAIException;
import egr.eai.types.Size;
import egr.eai.types.Vector2;
import egr.eai.types.VectorXZ;
import egr.generic.Triple;

/**
 * Interface for manipulation parameters.
 * This interface is not intended to be used directly,
 * but rather to be used via derived interfaces.
 */
public interface IFApiManipParams2D
{
	/**
	 * Set planning area.
	 *
	 * @param size Area size.
	 */
	void setPlanningArea(Size size) throws EAIException;

	/**
	 * Get planning area.
	 *
	 * @return Size Area size.
	 */
	Size getPlanningArea() throws EAIException;

	/**
	 * Set grid visibility.
	 *
	 * @param flag True if horizontal grid is visible.
	 */
	void setGridOn(boolean flag) throws EAIException;

	/**
	 * Get grid visibility.
	 *
	 * @return Boolean True if horizontal grid is visible.
	 */
	boolean isGridOn() throws EAIException;

	/**
	 * Set grid spacing.
	 *
	 * @param spc Grid steps.
	 */
	void setGridSpacing(Size spc) throws EAIException;

	/**
	 * Get grid spacing.
	 *
	 * @return Size Grid steps.
	 */
	Size getGridSpacing() throws EAIException;

	/**
	 * Set grid snap option.
	 *
	 * @param flag True if horizontal grid snap is active.
	 */
	void setGridSnapOn(boolean flag) throws EAIException;

	/**
	 * Get state of grid snap option.
	 *
	 * @return Boolean True if horizontal grid snap is active.
	 */
	boolean isGridSnapOn() throws EAIException;

	/**
	 * Set horizontal grid snap spacing.
	 *
	 * @param spc Grid snap steps.
	 */
	void setGridSnapSpacing(Size spc) throws EAIException;

	/**
	 * Get horizontal grid snap steps.
	 *
	 * @return Size Grid snap steps.
	 */
	Size getGridSnapSpacing() throws EAIException;

	/**
	 * Set grid snap offset.
	 *
	 * @param origin 2D grid offset.
	 */
	void setGridSnapOrigin(Vector2 origin) throws EAIException;

	/**
	 * Get horizontal grid snap offset.
	 *
	 * @return Vector2 2D grid snap offset.
	 */
	Vector2 getGridSnapOrigin() throws EAIException;

	/**
	 * Set grid snap angle.
	 *
	 * @param theta Horizontal grid angle.
	 */
	void setGridSnapAngle(double theta) throws EAIException;

	/**
	 * Get horizontal grid snap angle.
	 *
	 * @return Double Horizontal grid angle.
	 */
	double getGridSnapAngle() throws EAIException;

	/**
	 * Set user horizontal coordinates.
	 *
	 * @param flag User coordinates flag (true or false).
	 * @param vec2 Offset.
	 * @param theta Angle.
	 */
	void setUserCoordinates(boolean flag, VectorXZ vec2, double theta) throws EAIException;

	/**
	 * Get user coordinates state and parameters.
	 *
	 * @return Triple<?> Triple (flag, offset, angle).
	 */
	Triple<Boolean, VectorXZ, Double> getUserCoordinates() throws EAIException;

	/**
	 * Set object snap.
	 *
	 * @param flag True if object snap is active.
	 */
	void setObjectSnapOn(boolean flag) throws EAIException;

	/**
	 * Get object snap state.
	 *
	 * @return Boolean True if object snap is on.
	 */
	boolean isObjectSnapOn() throws EAIException;

	/**
	 * Set active snap modes.
	 *
	 * @param flags New modes.
	 */
	void setObjectSnapModes(int flags) throws EAIException;

	/**
	 * Get active snap modes.
	 *
	 * @return Int Active modes.
	 */
	int getObjectSnapModes() throws EAIException;

	/**
	 * Set crosshair size.
	 *
	 * @param n Size.
	 */
	void setCrosshairSize(int n) throws EAIException;

	/**
	 * Get crosshair size.
	 *
	 * @return Int Current size.
	 */
	int getCrosshairSize() throws EAIException;

	/**
	 * Set snap radius.
	 *
	 * @param n Snap radius.
	 */
	void setSnapRadius(int n) throws EAIException;

	/**
	 * Get snap radius.
	 *
	 * @return Int Current radius.
	 */
	int getSnapRadius() throws EAIException;

	/**
	 * Set pick radius.
	 *
	 * @param n Pick radius.
	 */
	void setPickRadius(int n) throws EAIException;

	/**
	 * Get pick radius.
	 *
	 * @return Int Current radius.
	 */
	int getPickRadius() throws EAIException;

	/**
	 * Set ortho mode.
	 *
	 * @param flag Orthogonal mode (true or false).
	 * @param x X center (used if user coordinates are off).
	 * @param y Y center (used if user coordinates are off).
	 */
	void setOrtho(boolean flag, double x, double y) throws EAIException;

	/**
	 * Get current ortho mode.
	 *
	 * @return Triple<?> Current state (flag, center x, center y).
	 */
	Triple<Boolean, Double, Double> getOrtho() throws EAIException;

	/**
	 * Set external snap mode.
	 *
	 * @param n Mode (0=disable, 1=enable).
	 */
	void setExtSnapMode(int n) throws EAIException;

	/**
	 * Get current external snap mode.
	 *
	 * @return Int Current external snap mode.
	 */
	int getExtSnapMode() throws EAIException;

	/**
	 * Turn 3D user coordinate system (UCS) on or off.
	 * Most commands referring to position or direction are affected by the UCS setting.
	 * If UCS is off then the known world coordinate easting/climbing/northing system
	 * is in effect.
	 *
	 * @param flag UCS state (true or false).
	 */
	void setUserCoordinateSystemOn(boolean flag) throws EAIException;

	/**
	 * Get UCS state.
	 *
	 * @return Boolean True if UCS is on.
	 */
	boolean isUserCoordinateSystemOn() throws EAIException;

	/**
	 * Set default parameters for wall creation.
	 *
	 * @param type Wall type (0=invisible, 1=thin, 2=brick, 3=mixed, 4=roof, 5=loft).
	 * @param pos Position (-0.5 .. +0.5).
	 * @param thickness Wall thickness.
	 */
	void setWallParams(int type, double pos, double thickness) throws EAIException;

	/**
	 * Configure dimensioning.
	 *
	 * @param flag2d Turn 2D dimensioning on and off.
	 * @param pt2d Current 2D start point.
	 * @param theta Current 2D angle.
	 */
	void setDimensioningParams(boolean flag2d, VectorXZ pt2d, double theta) throws EAIException;

	/**
	 * Set magnetic measuring: start point and angle (radians).
	 * Value Dimensioning2 implies feedback lines drawn from external (magnetic)
	 * objects to the present point. This behaviour is consistent with all other built in
	 * activities. But some agents expect older semantic: just ONE feedback line from a magnetic
	 * object to the present point. So it recommended to use 'None' to disable this behaviour.
	 *
	 * @param tp2d Current 2D start point.
	 * @param theta Current 2D angle.
	 */
	void setDimensioning2Params(VectorXZ tp2d, double theta) throws EAIException;

	/**
	 * Configure camera zooming.
	 *
	 * @param tp2d Current 2D start point.
	 */
	void setCameraZoomParams(VectorXZ tp2d) throws EAIException;

	/**
	 * Configure regular poly activity.
	 *
	 * @param sides Number of sides.
	 * @param mode Mode: 1 => inside, 2 => around, other => edged.
	 */
	void setRegPolygonParams(int sides, int mode) throws EAIException;

	/**
	 * Configure circular wall activity.
	 *
	 * @param pos Position (-0.5 .. +0.5).
	 * @param ptcur Current center point.
	 * @param thickness Wall thickness.
	 */
	void setCircularWallParams(double pos, VectorXZ ptcur, double thickness) throws EAIException;

	/**
	 * Set move mode parameters.
	 *
	 * @param dx Point x-coordinate.
	 * @param dy Point z-coordinate.
	 */
	void setMoveParams(double dx, double dy) throws EAIException;

	/**
	 * Format feedback angle for measuring.
	 * Use this function when communicating angles with the manipulation
	 * parameters object. Internal representation of feedback angle depends on UCS state.
	 * In the user coordinates the reference direction is from absolute 0 to 180, and
	 * secondary reference is 90. An angle is always to right and counterclockwise.
	 * In the world coordinates the reference direction is from south to north, and
	 * secondary reference is west. An angle is always to the right and clockwise.
	 * Angle is always strictly smaller than PI... and always within [0 .. +PI).
	 */
	double getDimensioningAngle() throws EAIException;

	/**
	 * Get snap angle.
	 */
	double getSnapAngle() throws EAIException;

	/**
	 * Format current snap primitive as Easymap primitive(s).
	 */
	String getSnapPrimitive() throws EAIException;

	/**
	 * Format current snap primitive and tuple as Easymap info.
	 */
	String getSnapInfo() throws EAIException;

	/**
	 * Get current state of the template for interactive move.
	 *
	 * @return Triple<?> Current state (is template visible, center offset, angle).
	 */
	Triple<Boolean, VectorXZ, Double> getITemplateState() throws EAIException;

}
