package egr.eai.basket.export;

import egr.eai.fapi.ProjectionMode;
import egr.eai.types.Vector3;
import egr.generic.Flags;

/**
 * Common camera setup parameters.
 */
public interface ICameraSetupParams {
  /**
   * Projection mode, it's the requested mode, not the actual used mode.
   * @return projection mode
   */
  Flags<ProjectionMode> getProjectionMode();

  /**
   * Reference of point state, only values for which camera setup attributes are available.
   * @return non-<C>null</C> refPtState
   */
  RefPtState getRefPointState();

  /**
   * View point state, only values for which camera setup attributes are available.
   * @return non-<C>null</C> viewPtState
   */
  ViewPtState getViewPointState();

  /**
   * Reference point, center of the view.
   * @return non-<C>null</C> reference point
   */
  Vector3 getRefPoint();

  /**
   * View point, location of the camera.
   * @return non-<C>null</C> view point
   */
  Vector3 getViewPoint();

  /**
   * Zoom angle of persepctive view camera.
   * @return zoom angle
   */
  double getZoom();

  /**
   * Azimuth in degree, angle of camera in relation to zero-point in xz-plane in positive direction towards +z axis.
   * Note that this is different than {@link #getRefPoint}--{@link #getViewPoint} which do not undergo camera
   * adjustment. If {@link #mustAdjustViewPointHeight} returns <C>true</C>, it is expected that this attribute and
   * {@link #getElevation} are used for camera computations. Otherwise, those two attributes are implicitly computed
   * from {@link #getRefPoint}, {@link #getViewPoint} and {@link #getRadius}.
   * @return azimuth in degree
   * @see #mustAdjustViewPointHeight
   */
  double getAzimuth();

  /**
   * Elevation in degree, angle of camera in relation to zero-point in xz-plane towards +y axis.
   * Note that this is different than {@link #getRefPoint}--{@link #getViewPoint} which do not undergo camera
   * adjustment. If {@link #mustAdjustViewPointHeight} returns <C>true</C>, it is expected that this attribute and
   * {@link #getAzimuth} are used for camera computations. Otherwise, those two attributes are implicitly computed
   * from {@link #getRefPoint}, {@link #getViewPoint} and {@link #getRadius}.
   * @return elevation in degree
   * @see #mustAdjustViewPointHeight
   */
  double getElevation();

  /**
   * View radius, distance between reference and view point.
   * @return view radius
   * @see #mustAdjustViewPointHeight
   */
  double getRadius();

  /**
   * Check if camera view point must be adjusted.
   * @return <C>true</C> if view point must be adjusted
   */
  boolean mustAdjustViewPointHeight();

  /**
   * Zero-point--view point distance.
   * @return view point distance from zero-point in positive direction towards +y axis
   * @see #mustAdjustViewPointHeight
   */
  double getPreferredViewPointHeight();
}
