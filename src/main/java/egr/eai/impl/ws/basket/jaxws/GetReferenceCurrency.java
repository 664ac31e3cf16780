package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper. propOrder puts sessionId before active.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getReferenceCurrency", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "active"})
@XmlRootElement(name = "getReferenceCurrency", namespace = "http://basket.ws.eai.egr/")
public class GetReferenceCurrency {

    @XmlElement(required = true, namespace = "")
    private String sessionId;
    // Boolean rather than boolean, so an absent element stays null, distinct from false. Unboxing
    // the getter result without a null check throws NullPointerException.
    @XmlElement(namespace = "")
    private Boolean active;

    /**
     * Gets the value of the sessionId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sets the value of the sessionId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSessionId(String value) {
        this.sessionId = value;
    }

    /**
     * Gets the value of the active property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean getActive() {
        return active;
    }

    /**
     * Sets the value of the active property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setActive(Boolean value) {
        this.active = value;
    }

}
