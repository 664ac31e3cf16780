/*
 * Binds setItemConditionDescriptionResponse in the basket namespace to this class through JAXB.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The class has no fields, so this element carries no content in either direction of binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setItemConditionDescriptionResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "setItemConditionDescriptionResponse", namespace = "http://basket.ws.eai.egr/")
public class SetItemConditionDescriptionResponse {

}
