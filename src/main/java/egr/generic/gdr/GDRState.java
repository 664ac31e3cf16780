package egr.generic.gdr;

/**
 * Each encoder or decoder instance is in one of the following states.
 */
public enum GDRState {

    /**
     * An encoder or decoder state that allows for instance configuration.
     */
    Idle,

    /**
     * An encoder or decoder state that allows for encoding or decoding data values.
     */
    Good,

    /**
     * An encoder or decoder state on which some operation failed.
     */
    Failed,

    /**
     * An encoder or decoder state that does not allow further encoding or decoding operations.
     */
    Bad
}
