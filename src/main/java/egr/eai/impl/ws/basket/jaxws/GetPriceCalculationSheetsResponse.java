package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ItemCalculationSheet;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper with one ItemCalculationSheet per entry.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPriceCalculationSheetsResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getPriceCalculationSheetsResponse", namespace = "http://basket.ws.eai.egr/")
public class GetPriceCalculationSheetsResponse {

    /**
     * Named "return" because that keyword can't be the field name. Null and empty lists both
     * marshal to no return elements.
     */
    @XmlElement(name = "return", namespace = "")
    private List<ItemCalculationSheet> _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link List }
     *     
     */
    public List<ItemCalculationSheet> getReturn() {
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
    public void setReturn(List<ItemCalculationSheet> value) {
        this._return = value;
    }

}
