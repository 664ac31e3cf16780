/*
 * Maps the empty resetTaxRateResponse element in the service namespace to a class with no fields
 * or content.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "resetTaxRateResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resetTaxRateResponse", namespace = "http://basket.ws.eai.egr/")
public class ResetTaxRateResponse {
}
