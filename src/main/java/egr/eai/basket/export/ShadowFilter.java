package egr.eai.basket.export;

/** shadow filter settings: the shadow mode and the filter parameter, `null` where not set. */
public enum ShadowFilter {

    /**
     * None leaves both fields null; Gauss2, Lightmap and DOF set a shadow mode but no filter
     * parameter.
     */
    None(null, null),
    Gauss("3", "0"),
    Linear("3", "1"),
    Invers("3", "2"),

    Gauss2("4", null),
    Lightmap("5", null),
    DOF("6", null);

    public final String shadowMode;
    public final String filterParam;

    private ShadowFilter(String shadowMode, String filterParam) {
        this.shadowMode= shadowMode;
        this.filterParam= filterParam;
    }
}
