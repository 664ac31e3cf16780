/*
 * Maps the empty resetTaxConfigurationResponse element in the service namespace to a class with no
 * fields, so its XML form has no content.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "resetTaxConfigurationResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resetTaxConfigurationResponse", namespace = "http://basket.ws.eai.egr/")
public class ResetTaxConfigurationResponse {
}
