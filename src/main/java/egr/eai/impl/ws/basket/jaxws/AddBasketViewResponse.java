package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSBasketViewConfig;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper-Klasse für die Serviceantwort der Operation {@code addBasketView}.
 */
@XmlRootElement(name = "addBasketViewResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addBasketViewResponse", namespace = "http://basket.ws.eai.egr/")
public class AddBasketViewResponse {

    /**
     * The field is named _return because return is reserved in Java, while the unqualified XML
     * element stays return. An absent element yields null. With field access, JAXB reads this
     * field directly, so the getter and setter play no part in marshalling.
     */
    @XmlElement(name = "return", namespace = "")
    private WSBasketViewConfig _return;

    /**
     * Liefert den Wert der return-Eigenschaft.
     *
     * @return possible object is {@link WSBasketViewConfig }
     */
    public WSBasketViewConfig getReturn() {
        return _return;
    }

    /**
     * Legt den Wert der return-Eigenschaft fest.
     *
     * @param value allowed object is {@link WSBasketViewConfig }
     */
    public void setReturn(WSBasketViewConfig value) {
        this._return = value;
    }

}
