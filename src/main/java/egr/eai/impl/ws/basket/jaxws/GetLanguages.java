package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper carrying only the session id. With one field, element order needs no propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getLanguages", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getLanguages", namespace = "http://basket.ws.eai.egr/")
public class GetLanguages {

    /**
     * Unqualified element. required is written to the schema as minOccurs="1" but is not checked
     * when unmarshalling.
     */
    @XmlElement(required = true, namespace = "")
    private String sessionId;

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

}
