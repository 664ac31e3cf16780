package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.GetMultiArticleFeaturesOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper with the same layout as getItemProperties but its own options type. propOrder
 * must name every bound field, in wire order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getMultiArticleFeatures", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "itemIds", "options"})
@XmlRootElement(name = "getMultiArticleFeatures", namespace = "http://basket.ws.eai.egr/")
public class GetMultiArticleFeatures {

    // Unqualified like every child element here. required only shapes the schema, so null is still
    // possible after unmarshalling.
    @XmlElement(required = true, namespace = "")
    private String sessionId;
    // Optional. Absent and empty both give no itemIds elements.
    @XmlElement(namespace = "")
    private List<String> itemIds;
    @XmlElement(namespace = "")
    private GetMultiArticleFeaturesOptions options;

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
     *     {@link GetMultiArticleFeaturesOptions }
     *     
     */
    public GetMultiArticleFeaturesOptions getOptions() {
        return options;
    }

    /**
     * Sets the value of the options property.
     * 
     * @param value
     *     allowed object is
     *     {@link GetMultiArticleFeaturesOptions }
     *     
     */
    public void setOptions(GetMultiArticleFeaturesOptions value) {
        this.options = value;
    }

}
