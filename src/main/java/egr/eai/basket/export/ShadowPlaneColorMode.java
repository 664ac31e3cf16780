package egr.eai.basket.export;

/** Color modes for a shadow plane */
public enum ShadowPlaneColorMode {
    /**
     * The values match the RenderMode color modes for Color and GrayScale.
     */
    Color("0"),
    GrayScale("1");

    /** parameter value passed on for this color mode */
    public final String fapiParam;

    private ShadowPlaneColorMode(String fapiParam) {
        this.fapiParam = fapiParam;
    }
}
