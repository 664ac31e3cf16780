/*
 * Fieldless root element for the removePriceCalculation reply; it marshals as an empty
 * removePriceCalculationResponse element with no data.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "removePriceCalculationResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removePriceCalculationResponse", namespace = "http://basket.ws.eai.egr/")
public class RemovePriceCalculationResponse {

}
