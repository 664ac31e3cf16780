/*
 * Wraps the reply to getTaxScheme, a single WSTaxScheme under an unqualified <return> element.
 * JAXB binds the field directly, so the accessors are for Java code only.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSTaxScheme;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getTaxSchemeResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getTaxSchemeResponse", namespace = "http://basket.ws.eai.egr/")
public class GetTaxSchemeResponse {

    /**
     * required = true makes schema generation emit minOccurs="1". Unmarshalling does not reject a
     * missing element unless schema validation is on, so this field can still end up null.
     */
    @XmlElement(name = "return", namespace = "", required = true)
    private WSTaxScheme _return;

    /**
     * 
     * @return
     *     returns WSTaxScheme
     */
    public WSTaxScheme getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(WSTaxScheme _return) {
        this._return = _return;
    }

}
