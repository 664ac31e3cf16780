package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.PricingProcedure;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper holding a single PricingProcedure.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPricingProcedureResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getPricingProcedureResponse", namespace = "http://basket.ws.eai.egr/")
public class GetPricingProcedureResponse {

    /**
     * The schema declares this element mandatory, but JAXB does not check that without a schema. A
     * null value is simply left out.
     */
    @XmlElement(name = "return", namespace = "", required = true)
    private PricingProcedure _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link PricingProcedure }
     *     
     */
    public PricingProcedure getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link PricingProcedure }
     *     
     */
    public void setReturn(PricingProcedure value) {
        this._return = value;
    }

}
