/*
 * Maps the empty setCalculationRuleResponse element in the service namespace to a class that has
 * no fields.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "setCalculationRuleResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setCalculationRuleResponse", namespace = "http://basket.ws.eai.egr/")
public class SetCalculationRuleResponse {
}
