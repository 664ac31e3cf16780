/*
 * Request wrapper for newSessionContext. It carries a required sessionId and an optional
 * WSSessionContextData, in that order, as set by propOrder. JAXB binds both through the fields
 * because the access type is FIELD.
 */
package egr.eai.impl.ws.session.jaxws;

import egr.eai.impl.ws.session.WSSessionContextData;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "newSessionContext",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "newSessionContext",
    namespace = "http://ws.eai.egr/",
    propOrder = {"sessionId", "contextData"}
)
public class NewSessionContext {
    // Required in the generated schema, though JAXB does not enforce this while unmarshalling.
    @XmlElement(
        name = "sessionId",
        namespace = "",
        required = true
    )
    private String sessionId;

    // Optional context payload, bound as a nested unqualified contextData element. It is null when
    // the element is absent.
    @XmlElement(
        name = "contextData",
        namespace = ""
    )
    private WSSessionContextData contextData;


    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public WSSessionContextData getContextData() {
        return contextData;
    }

    public void setContextData(WSSessionContextData contextData) {
        this.contextData = contextData;
    }
}
