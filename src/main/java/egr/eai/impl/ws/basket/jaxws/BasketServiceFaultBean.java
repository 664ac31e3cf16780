package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.PartCompositionFailure;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Der JAXB-Datentyp für ServiceFaults des BasketWS (BasketServiceFault).
 */
@XmlRootElement(name = "BasketServiceFault", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BasketServiceFault", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "message",
    "partCompositionFailures"
})
public class BasketServiceFaultBean {

    // These fields have no @XmlElement, but field access still maps them. Their element names come
    // from the field names, so renaming a field changes the fault's XML.
    private String message;
    // Each failure is a repeated partCompositionFailures element, placed after message by
    // propOrder. With no failures, the list stays null.
    private List<PartCompositionFailure> partCompositionFailures;

    /**
     * Liefert den Wert der message-Eigenschaft.
     *
     * @return possible object is {@link String }
     */
    public String getMessage() {
        return message;
    }

    /**
     * Legt den Wert der message-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     */
    public void setMessage(String value) {
        this.message = value;
    }

    /**
     * Gets the value of the partCompositionFailures property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.</p>
     *
     * @return possible object is {@link List }
     */
    public List<PartCompositionFailure> getPartCompositionFailures() {
        // Returns null rather than an empty list when no failures were set.
        return this.partCompositionFailures;
    }

    /**
     * Legt den Wert der partCompositionFailures-Eigenschaft fest.
     *
     * @param value allowed object is {@link List }.
     */
    public void setPartCompositionFailures(List<PartCompositionFailure> value) {
        this.partCompositionFailures = value;
    }

}
