package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.GetPriceCalculationSheetOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for one calculation sheet. Its fields match getPriceCalculationSheets, which
 * also uses GetPriceCalculationSheetOptions, so a change to that options type affects both
 * operations. propOrder fixes the element sequence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPriceCalculationSheet", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "itemIds", "ppName", "options"})
@XmlRootElement(name = "getPriceCalculationSheet", namespace = "http://basket.ws.eai.egr/")
public class GetPriceCalculationSheet {

    @XmlElement(required = true, namespace = "")
    private String sessionId;
    @XmlElement(namespace = "")
    private List<String> itemIds;
    // Unlike itemIds and options, ppName is marked required. The schema gets minOccurs="1", but
    // unmarshalling without validation still accepts its absence and leaves null.
    @XmlElement(required = true, namespace = "")
    private String ppName;
    @XmlElement(namespace = "")
    private GetPriceCalculationSheetOptions options;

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
        // Returns the live list, not a copy.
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
     * Gets the value of the options property.
     * 
     * @return
     *     possible object is
     *     {@link GetPriceCalculationSheetOptions }
     *     
     */
    public GetPriceCalculationSheetOptions getOptions() {
        return options;
    }

    /**
     * Sets the value of the options property.
     * 
     * @param value
     *     allowed object is
     *     {@link GetPriceCalculationSheetOptions }
     *     
     */
    public void setOptions(GetPriceCalculationSheetOptions value) {
        this.options = value;
    }

}
