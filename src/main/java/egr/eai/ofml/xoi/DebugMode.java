package egr.eai.ofml.xoi;

/**
 *  Contains the debug mode flags.
 */
public enum DebugMode {
    /**
     * DebugSettings validates mode names against these same eleven strings.
     */
    Semantics, Collision, TableErr, ExplWarn, Func,
    Func2, Warn, Info, Time, Time2, Progress
}
