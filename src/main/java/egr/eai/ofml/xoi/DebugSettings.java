/*
 * Validates and stores debug options, checking every argument before any field is assigned, so a
 * failed check yields no object. Null arguments or null elements throw NullArgumentException,
 * while out-of-range values throw ArgumentException naming the argument. The collections are held
 * as immutable sets, which the getters return directly.
 */
package egr.eai.ofml.xoi;

import egr.eai.exceptions.ArgumentException;
import egr.eai.ofml.Symbol;
import egr.eai.util.IDCheck;
import egr.generic.Immutable;
import egr.generic.ImmutableSet;
import egr.generic.NullArgumentException;

import java.util.Collection;
import java.util.Set;

/**
 *  Contains all debug-specific attributes.
 */
public final class DebugSettings {

    public DebugSettings(
        Collection<Symbol> debugModes,
        int traceLevel,
        int detailLevel,
        String outputDevice,
        Collection<String> debugClasses,
        boolean excludeClasses
    ) throws ArgumentException {
        // The null checks all run before the value checks, so a null element is reported as
        // NullArgumentException even if other arguments are also invalid.
        if (debugModes == null || debugModes.stream().anyMatch(i -> i == null))
            throw new NullArgumentException("debugModes");
        if (outputDevice == null)
            throw new NullArgumentException("outputDevice");
        if (debugClasses == null || debugClasses.stream().anyMatch(i -> i == null))
            throw new NullArgumentException("debugClasses");

        // Each mode is matched by its toString() text against s_validDebugModes, so a Symbol
        // passes only if that text is exactly one of the listed names.
        for (Symbol i: debugModes) {
            if (!s_validDebugModes.contains(i.toString()))
                throw new ArgumentException("debugModes", "invalid debug mode '%s'", i);
        }
        // Trace level 0 is allowed; the detail level must be 1 or more.
        if (traceLevel < 0) {
            throw new ArgumentException("traceLevel", "must be non-negative");
        }
        if (detailLevel <= 0) {
            throw new ArgumentException("detailLevel", "must be greater than zero");
        }
        // Only "log" or "file" pass; "stderr" and "dialog", which DebugInfo accepts, throw here.
        if (!s_validOutputDevices.contains(outputDevice))
            throw new ArgumentException("outputDevice", "'%s' is not a valid output device", outputDevice);
        // Each class name must pass IDCheck.isValidCobraIdentifier; an empty collection passes
        // with no check.
        for (String i: debugClasses) {
            if (!IDCheck.isValidCobraIdentifier(i))
                throw new ArgumentException("debugClasses", "'%s' is not a valid OFML identifier", i);
        }

        // Stored as sets, so the order of the input is not kept, and duplicates are held once.
        m_debugModes = Immutable.asSet(debugModes);
        m_traceLevel = traceLevel;
        m_detailLevel = detailLevel;
        m_outputDevice = outputDevice;
        m_debugClasses = Immutable.asSet(debugClasses);
        m_excludeClasses = excludeClasses;
    }

    private final ImmutableSet<Symbol> m_debugModes;
    private final int m_traceLevel;
    private final int m_detailLevel;
    private final String m_outputDevice;
    private final ImmutableSet<String> m_debugClasses;
    private final boolean m_excludeClasses;

    public Set<Symbol> getDebugModes() {
        return m_debugModes;
    }

    public int getTraceLevel() {
        return m_traceLevel;
    }

    public int getDetailLevel() {
        return m_detailLevel;
    }

    public String getOutputDevice() {
        return m_outputDevice;
    }

    public Set<String> getDebugClasses() {
        return m_debugClasses;
    }

    public boolean getExcludeClasses() {
        return m_excludeClasses;
    }

    /**
     * Holds the same names as the DebugMode constants, in the same order.
     */
    private static final Set<String> s_validDebugModes = Immutable.asSet(new String[] {
        "Semantics", "Collision", "TableErr", "ExplWarn", "Func",
        "Func2", "Warn", "Info", "Time", "Time2", "Progress"
    });

    private static final Set<String> s_validOutputDevices = Immutable.asSet(new String[] {
        "log", "file"
    });
}
