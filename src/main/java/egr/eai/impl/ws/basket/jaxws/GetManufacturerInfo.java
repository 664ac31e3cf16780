package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.GetManufacturerInfoOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper with three optional id lists. propOrder fixes the sequence sessionId, itemIds,
 * manuIds, seriesIds, options. A new field must be added there too, or the JAXB context fails to
 * build.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getManufacturerInfo", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "itemIds", "manuIds","seriesIds", "options"})
@XmlRootElement(name = "getManufacturerInfo", namespace = "http://basket.ws.eai.egr/")
public class GetManufacturerInfo {

    // required gives minOccurs="1" in the schema only. A request without it unmarshals with
    // sessionId null.
    @XmlElement(required = true, namespace = "")
    private String sessionId;
    // Each id is one repeated itemIds element, with no wrapping element. All three lists are
    // optional, so any of them may be null after unmarshalling.
    @XmlElement(namespace = "")
    private List<String> itemIds;
    @XmlElement(namespace = "")
    private List<String> manuIds;
    @XmlElement(namespace = "")
    private List<String> seriesIds;
    @XmlElement(namespace = "")
    private GetManufacturerInfoOptions options;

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
        // Returns the field itself, not a copy, so changes to the list show in what is marshalled.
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
     * Gets the value of the manuIds property.
     * 
     * @return
     *     possible object is
     *     {@link List }
     *     
     */
    public List<String> getManuIds() {
        return manuIds;
    }

    /**
     * Sets the value of the manuIds property.
     * 
     * @param value
     *     allowed object is
     *     {@link List }
     *     
     */
    public void setManuIds(List<String> value) {
        this.manuIds = value;
    }

    /**
     * Gets the value of the seriesIds property.
     * 
     * @return
     *     possible object is
     *     {@link List }
     *     
     */
    public List<String> getSeriesIds() {
        return seriesIds;
    }

    /**
     * Sets the value of the seriesIds property.
     * 
     * @param value
     *     allowed object is
     *     {@link List }
     *     
     */
    public void setSeriesIds(List<String> value) {
        this.seriesIds = value;
    }

    /**
     * Gets the value of the options property.
     * 
     * @return
     *     possible object is
     *     {@link GetManufacturerInfoOptions }
     *     
     */
    public GetManufacturerInfoOptions getOptions() {
        return options;
    }

    /**
     * Sets the value of the options property.
     * 
     * @param value
     *     allowed object is
     *     {@link GetManufacturerInfoOptions }
     *     
     */
    public void setOptions(GetManufacturerInfoOptions value) {
        this.options = value;
    }

}
