/*
 * Binds the empty setTaxInformationResponse element in the basket namespace to this class through
 * JAXB.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The class has no fields, so instances hold no state and marshal to an empty element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setTaxInformationResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "setTaxInformationResponse", namespace = "http://basket.ws.eai.egr/")
public class SetTaxInformationResponse {

}
