/*
 * Declares the JAXB reply element for the number scheme update call; unlike the lock update reply,
 * it carries no return value.
 */
package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With no fields to bind, the marshalled element is always empty, so only its name and namespace
 * mark the reply.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateProjectNumberSchemeResponse", namespace = "http://project.ws.eai.egr/")
@XmlRootElement(name = "updateProjectNumberSchemeResponse", namespace = "http://project.ws.eai.egr/")
public class UpdateProjectNumberSchemeResponse {

    /**
     * Creates a new instance of the
     * <code>UpdateProjectNumberSchemeResponse</code> class
     */
    public UpdateProjectNumberSchemeResponse() {
    }
}
