package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ItemSelectionOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for setItemConditionDescription. Elements are written in propOrder sequence, so
 * a new field must be added there as well, or JAXB refuses the class when building its context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setItemConditionDescription", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemIds",
    "ppName",
    "condType",
    "counter",
    "lang",
    "description",
    "options"
})
@XmlRootElement(name = "setItemConditionDescription", namespace = "http://basket.ws.eai.egr/")
public class SetItemConditionDescription {

    // namespace "" makes every child element unqualified, while the wrapper itself sits in the
    // basket namespace.
    @XmlElement(namespace = "", required = true)
    private String sessionId;
    // Optional repeated element; an absent list stays null rather than empty.
    @XmlElement(namespace = "")
    private List<String> itemIds;
    // ppName, condType and description are marked required in the schema alongside sessionId.
    @XmlElement(namespace = "", required = true)
    private String ppName;
    @XmlElement(namespace = "", required = true)
    private String condType;
    // A primitive int cannot be null. A missing counter element reads as 0, and 0 is always
    // written out, so absent and zero look the same.
    @XmlElement(namespace = "")
    private int counter;
    // lang is optional and stays null when left out.
    @XmlElement(namespace = "")
    private String lang;
    @XmlElement(namespace = "", required = true)
    private String description;
    // options is optional; with no element sent it stays null.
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
     * Gets the value of the ppName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPpName() {
        return ppName;
    }

    /**
     * Sets the value of the ppName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPpName(String value) {
        this.ppName = value;
    }

    /**
     * Gets the value of the condType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCondType() {
        return condType;
    }

    /**
     * Sets the value of the condType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCondType(String value) {
        this.condType = value;
    }

    /**
     * Gets the value of the counter property.
     * 
     */
    public int getCounter() {
        return counter;
    }

    /**
     * Sets the value of the counter property.
     * 
     */
    public void setCounter(int value) {
        this.counter = value;
    }

    /**
     * Gets the value of the lang property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLang() {
        return lang;
    }

    /**
     * Sets the value of the lang property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLang(String value) {
        this.lang = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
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
