package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for a single item. propOrder places sessionId before itemId.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getTaxInformation", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "itemId"})
@XmlRootElement(name = "getTaxInformation", namespace = "http://basket.ws.eai.egr/")
public class GetTaxInformation {

    // Both fields are required in the schema only. Without validation, JAXB accepts their absence
    // and leaves them null, so callers must check.
    @XmlElement(required = true, namespace = "")
    private String sessionId;
    @XmlElement(required = true, namespace = "")
    private String itemId;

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
     * Gets the value of the itemId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getItemId() {
        return itemId;
    }

    /**
     * Sets the value of the itemId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setItemId(String value) {
        this.itemId = value;
    }

}
