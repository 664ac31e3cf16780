/*
 * Maps the getSessionLog request element, which carries a session id and a reset flag in the fixed
 * order sessionId, reset. Both fields are bound directly through field access.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "getSessionLog",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "getSessionLog",
    namespace = "http://ws.eai.egr/",
    propOrder = {
        "sessionId",
        "reset"
    }
)
public class GetSessionLog {

    @XmlElement(
        name = "sessionId",
        namespace = "",
        required = true
    )
    private String sessionId;
    // A primitive boolean, so a request without a reset element reads as false. Callers therefore
    // cannot tell an omitted reset from an explicit false.
    @XmlElement(
        name = "reset",
        namespace = ""
    )
    private boolean reset;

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
     *     returns boolean
     */
    public boolean isReset() {
        return this.reset;
    }

    /**
     * 
     * @param reset
     *     the value for the reset property
     */
    public void setReset(boolean reset) {
        this.reset = reset;
    }

}
