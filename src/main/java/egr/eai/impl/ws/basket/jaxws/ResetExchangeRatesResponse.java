/*
 * Empty root element for the resetExchangeRates reply; it has no fields and carries no data back.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "resetExchangeRatesResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resetExchangeRatesResponse", namespace = "http://basket.ws.eai.egr/")
public class ResetExchangeRatesResponse {

}
