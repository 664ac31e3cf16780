package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ItemField;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for setItemFields: a session id followed by any number of fields, in that
 * element order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setItemFields", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "fields"
})
@XmlRootElement(name = "setItemFields", namespace = "http://basket.ws.eai.egr/")
public class SetItemFields {

    @XmlElement(namespace = "", required = true)
    private String sessionId;
    // Each ItemField is one repeated fields element; with none sent the list stays null.
    @XmlElement(namespace = "")
    private List<ItemField> fields;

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
     * Gets the value of the fields property.
     * 
     * @return
     *     possible object is
     *     {@link List }
     *     
     */
    public List<ItemField> getFields() {
        // Returns the held list itself, not a copy.
        return fields;
    }

    /**
     * Sets the value of the fields property.
     * 
     * @param value
     *     allowed object is
     *     {@link List }
     *     
     */
    public void setFields(List<ItemField> value) {
        this.fields = value;
    }

}
