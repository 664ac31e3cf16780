package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSOperationMode;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper-Klasse für die Web-Service-Operation {@code addToSetArticle}.
 */
@XmlRootElement(name = "addToSetArticle", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addToSetArticle", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemIds",
    "opMode"
})
public class AddToSetArticle {

    // propOrder puts sessionId first, then itemIds, then opMode. The entries there must match
    // these field names, not the XML element names.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // This optional element repeats without a wrapper, so each id is its own itemIds element. If
    // no elements are sent, the field is null rather than empty.
    @XmlElement(name = "itemIds", namespace = "")
    private List<String> itemIds;
    // opMode is optional and stays null when absent.
    @XmlElement(name = "opMode", namespace = "")
    private WSOperationMode opMode;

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
        // The field itself is returned, so changes to the list alter what gets marshalled. It is
        // null if nothing was set.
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
     * Liefert den Wert der opMode-Eigenschaft.
     *
     * @return possible object is
     *              {@link WSOperationMode }
     */
    public WSOperationMode getOpMode() {
        return opMode;
    }

    /**
     * Legt den Wert der opMode-Eigenschaft fest.
     *
     * @param value allowed object is
     *              {@link WSOperationMode }
     */
    public void setOpMode(WSOperationMode value) {
        this.opMode = value;
    }

}
