package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Empty response wrapper. closeProjects sends back no value, only this element.
 */
@XmlRootElement(name = "closeProjectsResponse", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "closeProjectsResponse", namespace = "http://project.ws.eai.egr/")
public class CloseProjectsResponse {


}
