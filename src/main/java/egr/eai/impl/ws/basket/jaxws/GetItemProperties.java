package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.GetItemPropertiesOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for getItemProperties. FIELD access binds the fields, not the accessors, so the
 * field names become the element names. propOrder fixes the element sequence and must list every
 * bound field, or building the JAXB context fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getItemProperties", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "itemIds", "options"})
@XmlRootElement(name = "getItemProperties", namespace = "http://basket.ws.eai.egr/")
public class GetItemProperties {

    // Child elements are unqualified (empty namespace), though the wrapper is namespaced. required
    // only writes minOccurs="1" into the schema. Without schema validation, a missing element just
    // leaves null.
    @XmlElement(required = true, namespace = "")
    private String sessionId;
    @XmlElement(namespace = "")
    private List<String> itemIds;
    @XmlElement(namespace = "")
    private GetItemPropertiesOptions options;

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
     * Gets the value of the itemIds property.
     * 
     * @return
     *     possible object is
     *     {@link List }
     *     
     */
    public List<String> getItemIds() {
        return itemIds;
    }

    /**
     * Sets the value of the itemIds property.
     * 
     * @param value
     *     allowed object is
     *     {@link List }
     *     
     */
    public void setItemIds(List<String> value) {
        this.itemIds = value;
    }

    /**
     * Gets the value of the options property.
     * 
     * @return
     *     possible object is
     *     {@link GetItemPropertiesOptions }
     *     
     */
    public GetItemPropertiesOptions getOptions() {
        return options;
    }

    /**
     * Sets the value of the options property.
     * 
     * @param value
     *     allowed object is
     *     {@link GetItemPropertiesOptions }
     *     
     */
    public void setOptions(GetItemPropertiesOptions value) {
        this.options = value;
    }

}
