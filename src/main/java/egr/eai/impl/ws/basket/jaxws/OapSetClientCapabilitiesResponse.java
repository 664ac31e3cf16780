/*
 * Binds the empty oapSetClientCapabilitiesResponse root element. With no fields it marshals to a
 * childless element, so the reply carries no data beyond its arrival.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "oapSetClientCapabilitiesResponse", namespace="http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "oapSetClientCapabilitiesResponse", namespace="http://basket.ws.eai.egr/")
public class OapSetClientCapabilitiesResponse {

}
