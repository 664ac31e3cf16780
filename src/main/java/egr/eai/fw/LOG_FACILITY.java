/*
 * Holds the facility eai:fw, derived once from this package.
 */
package egr.eai.fw;

public final class LOG_FACILITY
{
    private static final LogFacility s_facility = LogFacility.get(LOG_FACILITY.class);

    private LOG_FACILITY() { }

    public static LogFacility get() { return s_facility; }
}
