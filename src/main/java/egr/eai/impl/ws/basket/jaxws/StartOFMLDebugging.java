/*
 * Holds the six arguments of the debugging start request. JAXB binds them directly on the fields
 * and writes them in the order listed in propOrder, so reordering that list changes the XML sent.
 * Only sessionId is marked required, and every other field may be left unset by a caller.
 */
package egr.eai.impl.ws.basket.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB wrapper around the request arguments for a call of {@code StartOFMLDebugging(...)}.
 */
@XmlRootElement(name = "startOFMLDebugging", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "startOFMLDebugging", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "debugModes",
    "traceLevel",
    "detailLevel",
    "outputDevice",
    "debugClasses"
})
public class StartOFMLDebugging {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Written as one repeated debugModes element per entry with no wrapper element; the field has
    // no initializer, so it is null until set.
    @XmlElement(name = "debugModes", namespace = "")
    private List<String> debugModes;
    // A primitive, so it is always written and reads back as 0 when the element is absent;
    // detailLevel behaves the same way.
    @XmlElement(name = "traceLevel", namespace = "")
    private int traceLevel;
    @XmlElement(name = "detailLevel", namespace = "")
    private int detailLevel;
    @XmlElement(name = "outputDevice", namespace = "")
    private String outputDevice;
    // Repeated unqualified debugClasses elements, like debugModes, and the last element in
    // propOrder.
    @XmlElement(name = "debugClasses", namespace = "")
    private List<String> debugClasses;

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(final String value) {
        this.sessionId = value;
    }

    public List<String> getDebugModes() {
        return this.debugModes;
    }

    public void setDebugModes(final List<String> value) {
        this.debugModes = value;
    }

    public int getTraceLevel() {
        return this.traceLevel;
    }

    public void setTraceLevel(final int value) {
        this.traceLevel = value;
    }

    public int getDetailLevel() {
        return this.detailLevel;
    }

    public void setDetailLevel(final int value) {
        this.detailLevel = value;
    }

    public String getOutputDevice() {
        return this.outputDevice;
    }

    public void setOutputDevice(final String value) {
        this.outputDevice = value;
    }

    public List<String> getDebugClasses() {
        return this.debugClasses;
    }

    public void setDebugClasses(final List<String> value) {
        this.debugClasses = value;
    }
}
