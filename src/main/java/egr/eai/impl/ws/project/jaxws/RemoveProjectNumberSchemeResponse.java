/*
 * Maps the removeProjectNumberSchemeResponse element, in the namespace used by the matching
 * request element, to a class with no properties.
 */
package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field-based access with no fields means any child content is skipped.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removeProjectNumberSchemeResponse", namespace = "http://project.ws.eai.egr/")
@XmlRootElement(name = "removeProjectNumberSchemeResponse", namespace = "http://project.ws.eai.egr/")
public class RemoveProjectNumberSchemeResponse {

}
