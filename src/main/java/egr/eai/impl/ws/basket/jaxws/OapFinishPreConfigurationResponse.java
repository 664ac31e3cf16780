/*
 * Binds the empty oapFinishPreConfigurationResponse root element. It has no fields, so it marshals
 * to a childless element and carries no data beyond its own arrival.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "oapFinishPreConfigurationResponse", namespace="http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "oapFinishPreConfigurationResponse", namespace="http://basket.ws.eai.egr/")
public class OapFinishPreConfigurationResponse {

}
