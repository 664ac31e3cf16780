package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ItemSelectionOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for splitUpCompositeArticles: session id, the items to act on, and selection
 * options, in that element order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "splitUpCompositeArticles", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemIds",
    "options"
})
@XmlRootElement(name = "splitUpCompositeArticles", namespace = "http://basket.ws.eai.egr/")
public class SplitUpCompositeArticles {

    @XmlElement(namespace = "", required = true)
    private String sessionId;
    // Each id is one repeated itemIds element; if none are sent, the field stays null rather than
    // an empty list.
    @XmlElement(namespace = "")
    private List<String> itemIds;
    // options is optional and stays null when left out.
    @XmlElement(namespace = "")
    private ItemSelectionOptions options;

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
        // Returns the held list itself, not a copy.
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
     *     {@link ItemSelectionOptions }
     *     
     */
    public ItemSelectionOptions getOptions() {
        return options;
    }

    /**
     * Sets the value of the options property.
     * 
     * @param value
     *     allowed object is
     *     {@link ItemSelectionOptions }
     *     
     */
    public void setOptions(ItemSelectionOptions value) {
        this.options = value;
    }

}
