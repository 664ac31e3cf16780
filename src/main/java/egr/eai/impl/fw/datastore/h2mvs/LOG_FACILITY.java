/*
 * Holds the package's one LogFacility, obtained at class initialization, returned by get.
 */
package egr.eai.impl.fw.datastore.h2mvs;

import egr.eai.fw.LogFacility;

final class LOG_FACILITY
{
    private static final LogFacility s_facility = LogFacility.get(LOG_FACILITY.class);

    private LOG_FACILITY() { }

    static LogFacility get() { return s_facility; }
}
