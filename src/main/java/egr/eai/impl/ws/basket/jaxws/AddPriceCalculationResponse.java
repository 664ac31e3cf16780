package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper-Klasse für die Serviceantwort der Operation {@code addPriceCalculation}.
 */
@XmlRootElement(name = "addPriceCalculationResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addPriceCalculationResponse", namespace = "http://basket.ws.eai.egr/")
public class AddPriceCalculationResponse {

}
