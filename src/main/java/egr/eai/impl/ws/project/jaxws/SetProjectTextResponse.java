/*
 * Binds the setProjectTextResponse root element to a class with no fields, so nothing is carried
 * back.
 */
package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means only declared fields bind, and none are declared here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setProjectTextResponse", namespace = "http://project.ws.eai.egr/")
@XmlRootElement(name = "setProjectTextResponse", namespace = "http://project.ws.eai.egr/")
public class SetProjectTextResponse {

}
