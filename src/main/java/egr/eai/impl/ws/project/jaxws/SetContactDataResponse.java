/*
 * Maps the setContactDataResponse element to a stateless class in the namespace shared with the
 * setContactData request element.
 */
package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access with zero fields leaves the element without child elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setContactDataResponse", namespace = "http://project.ws.eai.egr/")
@XmlRootElement(name = "setContactDataResponse", namespace = "http://project.ws.eai.egr/")
public class SetContactDataResponse {

}
