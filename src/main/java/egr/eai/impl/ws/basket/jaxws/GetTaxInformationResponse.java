/*
 * Holds the reply to the getTaxInformation operation as a JAXB root element in the basket
 * namespace, carrying a list of TaxInfo entries. JAXB reads and writes the _return field directly,
 * so the getter and setter serve Java callers only.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getTaxInformationResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getTaxInformationResponse", namespace = "http://basket.ws.eai.egr/")
public class GetTaxInformationResponse {

    /**
     * Each TaxInfo becomes its own repeated unqualified <return> element. The element is optional,
     * so the list may be null when no entries arrive.
     */
    @XmlElement(name = "return", namespace = "")
    private java.util.List<egr.eai.basket.tax.TaxInfo> _return;

    /**
     * 
     * @return
     *     returns List<TaxInfo>
     */
    public java.util.List<egr.eai.basket.tax.TaxInfo> getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(java.util.List<egr.eai.basket.tax.TaxInfo> _return) {
        this._return = _return;
    }

}
