/*
 * Numbers that identify the licensing service over ONC RPC: the program number and version, the
 * procedure number for each remote call, and a timeout duration.
 */
package egr.licensing.service;

import java.time.Duration;

public final class Constants {
    private Constants() {
        // Constructor visibility
    }

    // General constants
    public static final int LICSRV_PROGRAM = 0x3d8c4405;
    public static final int LICSRV_VERSION = 1;

    // Procedure numbers
    public static final int LICSRV_PING               = 0x0;
    /**
     * Procedure numbers run from 0 to 7 with no gaps; client and server must agree on each value
     * for a call to reach the right handler.
     */
    public static final int LICSRV_GET_CLIENT_ID      = 0x1;
    public static final int LICSRV_LOGIN              = 0x2;
    public static final int LICSRV_LOCK_FEATURE       = 0x3;
    public static final int LICSRV_RELEASE_FEATURE    = 0x4;
    public static final int LICSRV_GET_FEATURES       = 0x5;
    public static final int LICSRV_KEEP_ALIVE         = 0x6;
    public static final int LICSRV_STOP_SERVER        = 0x7;

    // Misc constants
    public static final Duration EXPIRATION_TIMEOUT = Duration.ofMinutes(5);
}
