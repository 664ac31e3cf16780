/*
 * Request wrapper for loadEmptySession. Its only content is the required, unqualified sessionId
 * element naming the session the call applies to.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "loadEmptySession",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "loadEmptySession",
    namespace = "http://ws.eai.egr/"
)
public class LoadEmptySession {
    /**
     * The required flag shapes the generated schema only. Incoming messages are not rejected by
     * JAXB for lacking it.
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
