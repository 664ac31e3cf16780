/*
 * Binds the setCurrentProjectResponse root element to an empty class, unlike the three-field
 * setCurrentProject request element.
 */
package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Having no fields, the class marshals to an element with no content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setCurrentProjectResponse", namespace = "http://project.ws.eai.egr/")
@XmlRootElement(name = "setCurrentProjectResponse", namespace = "http://project.ws.eai.egr/")
public class SetCurrentProjectResponse {

}
