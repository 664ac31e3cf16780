/*
 * Maps the XML element resetQuantityRelationResponse in the service namespace to a class with no
 * fields, so marshalling an instance yields only an empty element.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "resetQuantityRelationResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resetQuantityRelationResponse", namespace = "http://basket.ws.eai.egr/")
public class ResetQuantityRelationResponse {
}
