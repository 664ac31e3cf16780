package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSBasketColumn;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper-Klasse für die Serviceantwort der Operation {@code addBasketColumns}.
 */
@XmlRootElement(name = "addBasketColumnsResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addBasketColumnsResponse", namespace = "http://basket.ws.eai.egr/")
public class AddBasketColumnsResponse {

    /**
     * The leading underscore is there because return is a Java keyword; the XML element is still
     * named return. Each result arrives as a repeated return element.
     */
    @XmlElement(name = "return", namespace = "")
    private List<WSBasketColumn> _return;

    /**
     * Liefert den Wert der return-Eigenschaft.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.</p>
     *
     * @return possible object is {@link List }
     */
    public List<WSBasketColumn> getReturn() {
        // Returns null, not an empty list, when the response held no return elements, because
        // nothing here initializes the field.
        return this._return;
    }

    /**
     * Legt den Wert der return-Eigenschaft fest.
     *
     * @param value allowed object is {@link List }.
     */
    public void setReturn(List<WSBasketColumn> value) {
        this._return = value;
    }

}
