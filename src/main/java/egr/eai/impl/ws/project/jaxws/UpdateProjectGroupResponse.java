/*
 * Binds the updateProjectGroupResponse root element to an empty class in the namespace shared with
 * the updateProjectGroup request.
 */
package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * No declared fields means the marshalled element has no child content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateProjectGroupResponse", namespace = "http://project.ws.eai.egr/")
@XmlRootElement(name = "updateProjectGroupResponse", namespace = "http://project.ws.eai.egr/")
public class UpdateProjectGroupResponse {

}
