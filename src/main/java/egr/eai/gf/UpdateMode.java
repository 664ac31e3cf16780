package egr.eai.gf;

/**
 * Replacement for type 'GF_update_mode'.
 */
public enum UpdateMode {
    /**
     * Undefined is declared first, so it has ordinal 0.
     */
    Undefined, Implicit, User
}
