/*
 * Maps the empty setBasketColumnPropertiesResponse element in the service namespace to a class
 * with no fields or content.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "setBasketColumnPropertiesResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setBasketColumnPropertiesResponse", namespace = "http://basket.ws.eai.egr/")
public class SetBasketColumnPropertiesResponse {
}
