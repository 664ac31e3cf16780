/*
 * Binds the empty setItemPropertiesResponse element in the basket namespace to this class through
 * JAXB.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The class has no fields, so any child content in the incoming element has no field to bind to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setItemPropertiesResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "setItemPropertiesResponse", namespace = "http://basket.ws.eai.egr/")
public class SetItemPropertiesResponse {

}
