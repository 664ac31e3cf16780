/*
 * Empty root element for the resetCalculationRule reply; with no fields, it marshals as a bare
 * element carrying no data.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "resetCalculationRuleResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resetCalculationRuleResponse", namespace = "http://basket.ws.eai.egr/")
public class ResetCalculationRuleResponse {

}
