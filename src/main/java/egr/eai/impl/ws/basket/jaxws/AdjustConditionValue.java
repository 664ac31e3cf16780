package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.CondGroupSelectionOptions;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper-Klasse für die Web-Service-Operation {@code adjustConditionValue}.
 */
@XmlRootElement(name = "adjustConditionValue", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "adjustConditionValue", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemIds",
    "ppName",
    "condType",
    "counter",
    "value",
    "currency",
    "options"
})
public class AdjustConditionValue {

    // On the wire, the sequence is sessionId, itemIds, ppName, condType, counter, value, currency,
    // options, as propOrder fixes it. A field added here must also be added there, or the JAXB
    // context cannot be built.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // itemIds elements repeat without a wrapper element. If none are sent, the list stays null.
    @XmlElement(name = "itemIds", namespace = "")
    private List<String> itemIds;
    @XmlElement(name = "ppName", namespace = "", required = true)
    private String ppName;
    @XmlElement(name = "condType", namespace = "", required = true)
    private String condType;
    // counter is a primitive int with no required flag, so a missing counter element unmarshals as
    // 0, and absent and 0 look the same.
    @XmlElement(name = "counter", namespace = "")
    private int counter;
    // BigDecimal keeps the exact decimal value and its scale, so 19.90 stays 19.90 instead of
    // becoming a binary approximation. Without schema validation, required does not stop a message
    // that lacks it from unmarshalling to null.
    @XmlElement(name = "value", namespace = "", required = true)
    private BigDecimal value;
    // currency is a free string. Nothing here checks its format or ties it to value.
    @XmlElement(name = "currency", namespace = "", required = true)
    private String currency;
    // options is optional and null when absent.
    @XmlElement(name = "options", namespace = "")
    private CondGroupSelectionOptions options;

    /**
     * Liefert den Wert der sessionId-Eigenschaft.
     *
     * @return possible object is {@link String }
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Legt den Wert der sessionId-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     */
    public void setSessionId(String value) {
        this.sessionId = value;
    }

    /**
     * Gets the value of the itemIds property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.</p>
     *
     * @return possible object is {@link List }
     */
    public List<String> getItemIds() {
        return this.itemIds;
    }

    /**
     * Legt den Wert der itemIds-Eigenschaft fest.
     *
     * @param value allowed object is {@link List }.
     */
    public void setItemIds(List<String> value) {
        this.itemIds = value;
    }

    /**
     * Liefert den Wert der ppName-Eigenschaft.
     *
     * @return possible object is {@link String }
     */
    public String getPpName() {
        return ppName;
    }

    /**
     * Legt den Wert der ppName-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     */
    public void setPpName(String value) {
        this.ppName = value;
    }

    /**
     * Liefert den Wert der condType-Eigenschaft.
     *
     * @return possible object is {@link String }
     */
    public String getCondType() {
        return condType;
    }

    /**
     * Legt den Wert der condType-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     */
    public void setCondType(String value) {
        this.condType = value;
    }

    /**
     * Liefert den Wert der counter-Eigenschaft.
     *
     */
    public int getCounter() {
        // Returns 0 both for an explicit 0 and for a missing element.
        return counter;
    }

    /**
     * Legt den Wert der counter-Eigenschaft fest.
     *
     */
    public void setCounter(int value) {
        this.counter = value;
    }

    /**
     * Liefert den Wert der value-Eigenschaft.
     *
     * @return possible object is {@link BigDecimal }
     */
    public BigDecimal getValue() {
        return value;
    }

    /**
     * Legt den Wert der value-Eigenschaft fest.
     *
     * @param value allowed object is {@link BigDecimal }
     */
    public void setValue(BigDecimal value) {
        this.value = value;
    }

    /**
     * Liefert den Wert der currency-Eigenschaft.
     *
     * @return possible object is {@link String }
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Legt den Wert der currency-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     */
    public void setCurrency(String value) {
        this.currency = value;
    }

    /**
     * Liefert den Wert der options-Eigenschaft.
     *
     * @return possible object is {@link CondGroupSelectionOptions }
     */
    public CondGroupSelectionOptions getOptions() {
        return options;
    }

    /**
     * Legt den Wert der options-Eigenschaft fest.
     *
     * @param value allowed object is {@link CondGroupSelectionOptions }
     */
    public void setOptions(CondGroupSelectionOptions value) {
        this.options = value;
    }

}
