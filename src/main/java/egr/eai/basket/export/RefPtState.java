package egr.eai.basket.export;

/**
 * Reference point state for camera/view point setup.
 */
public enum RefPtState {
  /**
   * Undefined.
   */
  Undef,
  /**
   * Use article setup reference point.
   */
  ArtSetup,
  /**
   * Use center of bounding box.
   */
  Center,
  /**
   * Use manual reference point
   */
  Manual
}
