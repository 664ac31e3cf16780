package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ItemSelectionOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper-Klasse für die Web-Service-Operation {@code addManualCondition}.
 */
@XmlRootElement(name = "addManualCondition", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addManualCondition", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemIds",
    "ppName",
    "condType",
    "options"
})
public class AddManualCondition {

    // propOrder fixes the element sequence as sessionId, itemIds, ppName, condType, options. Every
    // field mapped here must appear in propOrder, or creating the JAXB context fails.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // itemIds is optional and repeated without a wrapper, so two ids arrive as two itemIds
    // elements. When none are sent, the list stays null, so callers must check for null before
    // iterating.
    @XmlElement(name = "itemIds", namespace = "")
    private List<String> itemIds;
    // required on ppName and condType only affects the generated schema, so without validation
    // both can still be null after unmarshalling.
    @XmlElement(name = "ppName", namespace = "", required = true)
    private String ppName;
    @XmlElement(name = "condType", namespace = "", required = true)
    private String condType;
    // options may be omitted and then stays null.
    @XmlElement(name = "options", namespace = "")
    private ItemSelectionOptions options;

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
        // Returns null, not an empty list, when no itemIds were sent.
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
     * Liefert den Wert der options-Eigenschaft.
     *
     * @return possible object is {@link ItemSelectionOptions }
     */
    public ItemSelectionOptions getOptions() {
        return options;
    }

    /**
     * Legt den Wert der options-Eigenschaft fest.
     *
     * @param value allowed object is {@link ItemSelectionOptions }
     */
    public void setOptions(ItemSelectionOptions value) {
        this.options = value;
    }

}
