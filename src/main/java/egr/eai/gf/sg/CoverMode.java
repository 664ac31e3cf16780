package egr.eai.gf.sg;

/**
 * Cover modes of rotation and sweep polygons: halfspace(0, 1) or cylinder(0, 1).
 */
public enum CoverMode {
    /**
     * Chosen separately for the start (cover mode 0) and end (cover mode 1) of rotation and sweep
     * polygons.
     */
    Open, Closed
} /* enum CoverMode */
