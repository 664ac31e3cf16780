/*
 * Request wrapper whose sole argument is the session id, marshalled as an unqualified sessionId
 * child of the namespaced root element.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB wrapper around the request arguments for a call of {@code StopOFMLDebugging(...)}.
 */
@XmlRootElement(name = "stopOFMLDebugging", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stopOFMLDebugging", namespace = "http://basket.ws.eai.egr/")
public class StopOFMLDebugging {

    /**
     * Marked required, so the schema JAXB generates demands the element; the field itself starts
     * null until set.
     */
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(final String value) {
        this.sessionId = value;
    }
}
