/*
 * Maps the getLocale request element, which carries a session id and an optional withTimeZone
 * flag. The propOrder fixes the child order as sessionId, then withTimeZone. Both fields are bound
 * directly through field access.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "getLocale",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "getLocale",
    namespace = "http://ws.eai.egr/",
    propOrder = {
        "sessionId",
        "withTimeZone"
    }
)
public class GetLocale {

    @XmlElement(
        name = "sessionId",
        namespace = "",
        required = true
    )
    private String sessionId;
    // This uses the Boolean wrapper rather than a primitive, so a request that omits withTimeZone
    // unmarshals to null. That keeps an omitted flag distinct from an explicit false, unlike the
    // primitive flags in ConfigureSessionLog and GetSessionLog.
    @XmlElement(
        name = "withTimeZone",
        namespace = ""
    )
    private Boolean withTimeZone;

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
     *     returns Boolean
     */
    public Boolean getWithTimeZone() {
        return this.withTimeZone;
    }

    /**
     * 
     * @param withTimeZone
     *     the value for the withTimeZone property
     */
    public void setWithTimeZone(Boolean withTimeZone) {
        this.withTimeZone = withTimeZone;
    }

}
