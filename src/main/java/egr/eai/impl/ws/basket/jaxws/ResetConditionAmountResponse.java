/*
 * Fieldless root element answering resetConditionAmount; it marshals as an empty
 * resetConditionAmountResponse element.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "resetConditionAmountResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resetConditionAmountResponse", namespace = "http://basket.ws.eai.egr/")
public class ResetConditionAmountResponse {

}
