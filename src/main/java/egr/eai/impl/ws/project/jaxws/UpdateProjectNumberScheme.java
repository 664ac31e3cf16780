package egr.eai.impl.ws.project.jaxws;

import egr.eai.impl.ws.project.WSNumberScheme;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for the updateProjectNumberScheme operation. JAXB reads and writes the fields
 * directly, so the accessors are not used by the binding. The propOrder puts sessionId before
 * numberScheme. Both children are required and unqualified, while the root element is in the
 * project namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateProjectNumberScheme", namespace = "http://project.ws.eai.egr/",
         propOrder = { "sessionId", "numberScheme" })
@XmlRootElement(name = "updateProjectNumberScheme", namespace = "http://project.ws.eai.egr/")
public class UpdateProjectNumberScheme {

    /**
     * Session Id
     */
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;

    /**
     * New serial number scheme
     */
    @XmlElement(name = "numberScheme", namespace = "", required = true)
    private WSNumberScheme numberScheme;

    /**
     * Creates a new empty instance of the <code>UpdateProjectNumberScheme</code>
     * class
     */
    public UpdateProjectNumberScheme() {
    }

    /**
     * Retrieves the session Id
     * 
     * @return The session Id
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sets the Session Id
     * 
     * @param id
     */
    public void setSessionId(String id) {
        sessionId = id;
    }

    /**
     * Retrieves the new serial number scheme options
     * 
     * @return The new serial number scheme options
     */
    public WSNumberScheme getNumberScheme() {
        return numberScheme;
    }

    /**
     * Sets the new serial number scheme options
     * 
     * @param scheme
     */
    public void setNumberScheme(WSNumberScheme scheme) {
        numberScheme = scheme;
    }
}
