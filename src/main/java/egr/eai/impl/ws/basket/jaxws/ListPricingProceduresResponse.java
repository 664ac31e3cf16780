/*
 * Reply wrapper for listPricingProcedures, holding a list of PricingProcedureDescription entries
 * under <return>. JAXB binds the field directly rather than through the getter and setter.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.PricingProcedureDescription;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "listPricingProceduresResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "listPricingProceduresResponse", namespace = "http://basket.ws.eai.egr/")
public class ListPricingProceduresResponse {

    /**
     * Each description is written as its own repeated unqualified <return> element. Because the
     * element is optional, the field may be null when none are present.
     */
    @XmlElement(name = "return", namespace = "")
    private java.util.List<PricingProcedureDescription> _return;

    /**
     * 
     * @return
     *     returns List<PricingProcedureDescription>
     */
    public java.util.List<PricingProcedureDescription> getReturn() {
        // Returns the stored list reference itself, not a copy.
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(java.util.List<PricingProcedureDescription> _return) {
        this._return = _return;
    }

}
