package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ItemProperties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for setItemProperties. All three elements are marked required, unlike sibling
 * requests whose lists and options may be omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setItemProperties", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemId",
    "properties"
})
@XmlRootElement(name = "setItemProperties", namespace = "http://basket.ws.eai.egr/")
public class SetItemProperties {

    // Field access binds these fields directly, so renaming one renames its element and must be
    // matched in propOrder.
    @XmlElement(namespace = "", required = true)
    private String sessionId;
    @XmlElement(namespace = "", required = true)
    private String itemId;
    // The whole ItemProperties object is sent as one nested properties element.
    @XmlElement(namespace = "", required = true)
    private ItemProperties properties;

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
     * Gets the value of the properties property.
     * 
     * @return
     *     possible object is
     *     {@link ItemProperties }
     *     
     */
    public ItemProperties getProperties() {
        return properties;
    }

    /**
     * Sets the value of the properties property.
     * 
     * @param value
     *     allowed object is
     *     {@link ItemProperties }
     *     
     */
    public void setProperties(ItemProperties value) {
        this.properties = value;
    }

}
