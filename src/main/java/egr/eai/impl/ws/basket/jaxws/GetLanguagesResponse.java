package egr.eai.impl.ws.basket.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper holding the language list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getLanguagesResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getLanguagesResponse", namespace = "http://basket.ws.eai.egr/")
public class GetLanguagesResponse {

    /**
     * The element is named "return" explicitly because the keyword can't name the field. A null
     * list and an empty list both marshal to no elements, so they look the same on the wire.
     */
    @XmlElement(name = "return", namespace = "")
    private List<String> _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link List }
     *     
     */
    public List<String> getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link List }
     *     
     */
    public void setReturn(List<String> value) {
        this._return = value;
    }

}
