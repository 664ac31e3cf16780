package egr.eai.impl.ws.catalog.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements are ordered sessionId, then size.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setPreferredIconSize", namespace = "http://catalog.ws.eai.egr/", propOrder = { "sessionId", "size" })
@XmlRootElement(name = "setPreferredIconSize", namespace = "http://catalog.ws.eai.egr/")
public class SetPreferredIconSize {
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Primitive int, not marked required. A missing "size" element leaves 0, the same as an
    // explicit 0.
    @XmlElement(name = "size", namespace = "")
    private int size;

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

    /**
     * Gets the value of the size property.
     * 
     */
    public int getSize() {
        return size;
    }

    /**
     * Sets the value of the size property.
     * 
     */
    public void setSize(int value) {
        this.size = value;
    }

}
