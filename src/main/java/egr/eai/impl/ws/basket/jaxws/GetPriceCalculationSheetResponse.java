package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSCalculationSheet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper carrying a single sheet, unlike getPriceCalculationSheetsResponse, which
 * carries a list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPriceCalculationSheetResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getPriceCalculationSheetResponse", namespace = "http://basket.ws.eai.egr/")
public class GetPriceCalculationSheetResponse {

    /**
     * Not required, so the return element may be absent and the getter may yield null. The name is
     * given because return is a keyword.
     */
    @XmlElement(name = "return", namespace = "")
    private WSCalculationSheet _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link WSCalculationSheet }
     *     
     */
    public WSCalculationSheet getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link WSCalculationSheet }
     *     
     */
    public void setReturn(WSCalculationSheet value) {
        this._return = value;
    }

}
