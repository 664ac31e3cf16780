/*
 * Binds the removeProjectGroupResponse root element to an empty class, so unmarshalling it yields
 * an object with nothing to read.
 */
package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With no fields to bind, the marshalled element is always empty.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removeProjectGroupResponse", namespace = "http://project.ws.eai.egr/")
@XmlRootElement(name = "removeProjectGroupResponse", namespace = "http://project.ws.eai.egr/")
public class RemoveProjectGroupResponse {

}
