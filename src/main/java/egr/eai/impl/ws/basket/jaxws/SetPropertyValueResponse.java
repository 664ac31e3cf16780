package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Reply wrapper. Unlike the empty replies of the other setters, this one carries a string result.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setPropertyValueResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "setPropertyValueResponse", namespace = "http://basket.ws.eai.egr/")
public class SetPropertyValueResponse {

    /**
     * return is a Java keyword, so the field is named returnValue, and the name attribute keeps
     * the element called return.
     */
    @XmlElement(name = "return", namespace = "", required = true)
    private String returnValue;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReturn() {
        return returnValue;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReturn(String value) {
        this.returnValue = value;
    }

}
