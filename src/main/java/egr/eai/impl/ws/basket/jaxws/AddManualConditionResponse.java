package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper-Klasse für die Serviceantwort der Operation {@code addManualCondition}.
 */
@XmlRootElement(name = "addManualConditionResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addManualConditionResponse", namespace = "http://basket.ws.eai.egr/")
public class AddManualConditionResponse {

    /**
     * This is a primitive int, so a missing return element unmarshals as 0, and an absent value
     * cannot be told apart from a real 0. The underscore is there because return is a Java
     * keyword.
     */
    @XmlElement(name = "return", namespace = "")
    private int _return;

    /**
     * Liefert den Wert der return-Eigenschaft.
     *
     */
    public int getReturn() {
        return _return;
    }

    /**
     * Legt den Wert der return-Eigenschaft fest.
     *
     */
    public void setReturn(int value) {
        this._return = value;
    }

}
