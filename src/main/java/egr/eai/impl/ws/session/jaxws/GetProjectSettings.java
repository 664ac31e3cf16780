/*
 * Maps the getProjectSettings request element, whose only content is the session id string whose
 * settings are asked for.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "getProjectSettings",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "getProjectSettings",
    namespace = "http://ws.eai.egr/"
)
public class GetProjectSettings {

    /**
     * The sessionId child is unqualified because of the empty namespace. It is required only in
     * the schema, so if it is absent the field stays null.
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
