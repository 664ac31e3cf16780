/*
 * Carries no data. The class maps the addProjectNumberSchemeResponse element and declares no
 * fields, so the reply holds nothing beyond the element itself.
 */
package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "addProjectNumberSchemeResponse", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addProjectNumberSchemeResponse", namespace = "http://project.ws.eai.egr/")
public class AddProjectNumberSchemeResponse {


}
