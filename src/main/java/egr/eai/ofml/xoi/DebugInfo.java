/*
 * Mutable holder of debug options that starts with no debug modes, trace level 0, detail level 1
 * and output "stderr". Each setter checks its argument and throws before assigning, so a rejected
 * value leaves the previous one in place.
 */
package egr.eai.ofml.xoi;

import egr.generic.NullArgumentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  Contains all debug-specific attributes.
 */
public final class DebugInfo {

    /**
     * Never null; the getter hands out this list itself, which is either the shared empty list or
     * an unmodifiable copy.
     */
    private List<DebugMode> m_debugModes = Collections.emptyList();
    private int m_traceLevel;
    private int m_detailLevel = 1;
    private String m_outputDevice =  "stderr";

    public List<DebugMode> getDebugModes() {
        return m_debugModes;
    }

    /**
     * Null and empty both reset to the shared empty list; otherwise the caller's list is copied,
     * so later changes to it do not show here.
     */
    public void setDebugModes(List<DebugMode> value) {
        if (value == null || value.isEmpty())
            m_debugModes = Collections.emptyList();
        else
            m_debugModes = Collections.unmodifiableList(new ArrayList<>(value));
    }

    public int getFunctionTraceLevel() {
        return m_traceLevel;
    }

    /**
     * Zero is accepted here, whereas the detail level below must be at least 1.
     */
    public void setFunctionTraceLevel(int traceLevel) {
        if (traceLevel < 0)
            throw new IllegalArgumentException("traceLevel: must be >= 0");
        m_traceLevel = traceLevel;
    }

    public int getDetailLevel() {
        return m_detailLevel;
    }

    public void setDetailLevel(int detailLevel) {
        if (detailLevel <= 0)
            throw new IllegalArgumentException("detailLevel: must be > 0");
        m_detailLevel = detailLevel;
    }

    public String getOutputDevice() {
        return m_outputDevice;
    }

    public void setOutputDevice(String outputDevice) {
        if (outputDevice == null)
            throw new NullArgumentException("outputDevice");
        // Exact, case-sensitive match on one of three names; for example "STDERR" or "log" throws.
        switch (outputDevice) {
            case "stderr", "dialog", "file" -> m_outputDevice = outputDevice;
            default -> throw new IllegalArgumentException("outputDevice: must be one of 'stderr', 'dialog', 'file'");
        }
    }
}
