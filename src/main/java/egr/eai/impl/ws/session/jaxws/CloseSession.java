package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "closeSession",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "closeSession",
    namespace = "http://ws.eai.egr/"
)
public class CloseSession {

    /**
     * The empty namespace leaves the sessionId child unqualified under the namespaced root. The
     * required flag only makes the schema element mandatory, so without schema validation a
     * missing element leaves this field null.
     */
    @XmlElement(
        name = "sessionId",
        namespace = "",
        required = true
    )
    private String sessionId;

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

}
