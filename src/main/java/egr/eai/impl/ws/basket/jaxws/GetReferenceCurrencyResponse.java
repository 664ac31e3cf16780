package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper returning the currency as a plain string.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getReferenceCurrencyResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getReferenceCurrencyResponse", namespace = "http://basket.ws.eai.egr/")
public class GetReferenceCurrencyResponse {

    /**
     * Declared required in the schema, but not enforced without validation, so getReturn can yield
     * null.
     */
    @XmlElement(name = "return", namespace = "", required = true)
    private String _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReturn() {
        return _return;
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
        this._return = value;
    }

}
