package egr.eai.impl.ws.project.jaxws;

import egr.eai.project.store.LockingMode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for the updateProjectLock operation. JAXB binds the fields directly, so the
 * accessors play no part in marshalling. The propOrder keeps sessionId before lockMode on the
 * wire. The empty element namespace leaves both children unqualified, while the root sits in the
 * project namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateProjectLock", namespace = "http://project.ws.eai.egr/",
         propOrder = { "sessionId", "lockMode" })
@XmlRootElement(name = "updateProjectLock", namespace = "http://project.ws.eai.egr/")
public class UpdateProjectLock {

    /**
     * Session id
     */
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;

    /**
     * New locking mode
     */
    @XmlElement(name = "lockMode", namespace = "", required = true)
    private LockingMode lockMode;

    /**
     * Creates a new empty object
     */
    public UpdateProjectLock() {
    }

    /**
     * Retrieves the session id
     * 
     * @return The session id
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sets the session id
     * 
     * @param id
     */
    public void setSessionId(String id) {
        sessionId = id;
    }

    /**
     * Retrieves the new locking mode
     * 
     * @return The new locking mode
     */
    public LockingMode getLockMode() {
        return lockMode;
    }

    /**
     * Sets the new locking mode
     * 
     * @param m
     */
    public void setLockMode(LockingMode m) {
        lockMode = m;
    }
}
