/*
 * Reply wrapper for listTaxSchemes, carrying a list of WSTaxSchemeDescription entries under
 * <return>. JAXB binds the field directly.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSTaxSchemeDescription;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "listTaxSchemesResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "listTaxSchemesResponse", namespace = "http://basket.ws.eai.egr/")
public class ListTaxSchemesResponse {

    /**
     * One unqualified <return> element appears per description. The element is optional, so an
     * empty result may leave this field null after unmarshalling.
     */
    @XmlElement(name = "return", namespace = "")
    private java.util.List<WSTaxSchemeDescription> _return;

    /**
     * 
     * @return
     *     returns List<WSTaxSchemeDescription>
     */
    public java.util.List<WSTaxSchemeDescription> getReturn() {
        // Hands back the same list instance that is held here, so changes through it alter this
        // response.
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(java.util.List<WSTaxSchemeDescription> _return) {
        this._return = _return;
    }

}
