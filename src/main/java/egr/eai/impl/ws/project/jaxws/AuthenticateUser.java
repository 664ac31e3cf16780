/*
 * Holds the request payload for the authenticateUser element: a session id, a message type and a
 * message text. Field access means JAXB reads and writes the private fields directly and skips the
 * accessors. The propOrder list fixes the XML order as session id, then message type, then
 * message. A caller fills the three setters before the object is marshalled.
 */
package egr.eai.impl.ws.project.jaxws;

import egr.eai.impl.ws.project.AuthMessageType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "authenticateUser", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "authenticateUser", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "messageType",
    "message"
})
public class AuthenticateUser {

    // Required only shapes the schema declaration (minOccurs 1). The setter accepts null, and
    // nothing in the class checks it.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // JAXB maps the value through whatever binding AuthMessageType declares. This class stores it
    // without any validation.
    @XmlElement(name = "messageType", namespace = "", required = true)
    private AuthMessageType messageType;
    // Like the other child elements, it is written with an empty namespace, so it appears
    // unqualified under the namespaced root.
    @XmlElement(name = "message", namespace = "", required = true)
    private String message;

    /**
     * 
     * @return
     *     returns String
     */
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * 
     * @param sessionId
     *     the value for the sessionId property
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 
     * @return
     *     returns AuthMessageType
     */
    public AuthMessageType getMessageType() {
        return this.messageType;
    }

    /**
     * 
     * @param messageType
     *     the value for the messageType property
     */
    public void setMessageType(AuthMessageType messageType) {
        this.messageType = messageType;
    }

    /**
     * 
     * @return
     *     returns String
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * 
     * @param message
     *     the value for the message property
     */
    public void setMessage(String message) {
        this.message = message;
    }

}
