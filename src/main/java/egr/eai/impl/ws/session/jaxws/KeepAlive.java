/*
 * Request wrapper for the keepAlive operation. It carries only the session identifier, as a
 * required, unqualified sessionId element.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "keepAlive",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "keepAlive",
    namespace = "http://ws.eai.egr/"
)
public class KeepAlive {
    /**
     * Under FIELD access, JAXB binds this private field directly. The setter below is not involved
     * when a message is unmarshalled.
     */
    @XmlElement(
        name = "sessionId",
        namespace = "",
        required = true
    )
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
