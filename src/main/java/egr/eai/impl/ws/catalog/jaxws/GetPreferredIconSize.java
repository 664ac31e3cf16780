/*
 * JAXB wrapper for the getPreferredIconSize request message, whose only content is the caller's
 * session identifier.
 */
package egr.eai.impl.ws.catalog.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB read and write the private field directly, so the accessors below play
 * no part in marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPreferredIconSize", namespace = "http://catalog.ws.eai.egr/")
@XmlRootElement(name = "getPreferredIconSize", namespace = "http://catalog.ws.eai.egr/")
public class GetPreferredIconSize {
    /**
     * required = true marks this element as mandatory in the generated schema, and the empty
     * namespace leaves it unqualified.
     */
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;

    /**
     * Gets the value of the sessionId property.
     * 
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sets the value of the sessionId property.
     * 
     */
    public void setSessionId(String value) {
        this.sessionId = value;
    }

}
