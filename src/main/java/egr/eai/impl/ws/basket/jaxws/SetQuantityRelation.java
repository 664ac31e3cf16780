package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ItemSelectionOptions;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for setQuantityRelation. It shares sessionId, itemIds, ppName, condType, counter
 * and options with setItemConditionDescription, but carries quantity and unit in place of lang and
 * description.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setQuantityRelation", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemIds",
    "ppName",
    "condType",
    "counter",
    "quantity",
    "unit",
    "options"
})
@XmlRootElement(name = "setQuantityRelation", namespace = "http://basket.ws.eai.egr/")
public class SetQuantityRelation {

    @XmlElement(namespace = "", required = true)
    private String sessionId;
    // Optional repeated element; with none sent the field stays null, not an empty list.
    @XmlElement(namespace = "")
    private List<String> itemIds;
    @XmlElement(namespace = "", required = true)
    private String ppName;
    @XmlElement(namespace = "", required = true)
    private String condType;
    // counter is a primitive int, so a missing element arrives as 0 and the value is always
    // marshalled.
    @XmlElement(namespace = "")
    private int counter;
    // BigDecimal keeps the quantity exact as a decimal, so 0.1 stays 0.1 instead of a binary
    // approximation.
    @XmlElement(namespace = "", required = true)
    private BigDecimal quantity;
    // quantity and unit are both marked required.
    @XmlElement(namespace = "", required = true)
    private String unit;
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
     * Gets the value of the quantity property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getQuantity() {
        return quantity;
    }

    /**
     * Sets the value of the quantity property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }

    /**
     * Gets the value of the unit property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUnit() {
        return unit;
    }

    /**
     * Sets the value of the unit property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUnit(String value) {
        this.unit = value;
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
