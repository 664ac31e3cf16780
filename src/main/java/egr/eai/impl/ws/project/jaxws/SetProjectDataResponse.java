/*
 * Maps the setProjectDataResponse element, in the namespace of the setProjectData request element,
 * to a class holding no data.
 */
package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field-based binding over zero fields produces an empty element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setProjectDataResponse", namespace = "http://project.ws.eai.egr/")
@XmlRootElement(name = "setProjectDataResponse", namespace = "http://project.ws.eai.egr/")
public class SetProjectDataResponse {

}
