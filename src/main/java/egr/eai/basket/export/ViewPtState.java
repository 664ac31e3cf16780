package egr.eai.basket.export;

/** state of the viewing point.
  */
public enum ViewPtState {

    /** not set/not known */
    Undef,

    /** the viewing point comes from the article setup */
    ArtSetup,

    /** the viewing point has been set manually by the user */
    Manual,

    /* viewing point in polar coordinates; the Polar*Manual* states mark which of the polar
     * parameters were set by the user.
     */
    PolarDefault,
    PolarManualAB,
    PolarManualR,
    PolarManualABR;


    /** returns `true` if the viewing point is defined via polar coordinates with the angles
     *  set by the user, or `false` otherwise. */
    public boolean isPolarWithManualAB() {
        // PolarManualABR counts as both manual angles and manual distance, so it returns true here
        // and in isPolarWithManualR; PolarDefault returns false in both.
        return this == PolarManualAB || this == PolarManualABR;
    }


    /** returns `true` if the viewing point is defined via polar coordinates with the distance
     *  set by the user, or `false` otherwise. */
    public boolean isPolarWithManualR() {
        return this == PolarManualR || this == PolarManualABR;
    }
}
