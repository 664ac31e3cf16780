package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Carries no data. The class maps the addProjectGroupResponse element and declares no fields, so
 * the reply holds nothing beyond the element itself.
 */
@XmlRootElement(name = "addProjectGroupResponse", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addProjectGroupResponse", namespace = "http://project.ws.eai.egr/")
public class AddProjectGroupResponse {


}
