package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for a single item. Elements go in the order sessionId, itemId, viewId.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getSubItemIds", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "itemId", "viewId"})
@XmlRootElement(name = "getSubItemIds", namespace = "http://basket.ws.eai.egr/")
public class GetSubItemIds {

    @XmlElement(required = true, namespace = "")
    private String sessionId;
    // itemId is a single string here, not a list as in the multi-item requests. It is required in
    // the schema only.
    @XmlElement(required = true, namespace = "")
    private String itemId;
    // Optional. Left null when the element is absent.
    @XmlElement(namespace = "")
    private String viewId;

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

    /**
     * Gets the value of the viewId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getViewId() {
        return viewId;
    }

    /**
     * Sets the value of the viewId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setViewId(String value) {
        this.viewId = value;
    }

}
