/*
 * Maps the disposeSessionContext request element, whose only content is a context id string. It is
 * keyed by a context id rather than a session id, unlike the session-level requests in this
 * package.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "disposeSessionContext",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "disposeSessionContext",
    namespace = "http://ws.eai.egr/"
)
public class DisposeSessionContext {

    /**
     * The contextId child is unqualified because of the empty namespace. Being marked required
     * affects only the schema, so an absent element still unmarshals to null.
     */
    @XmlElement(
        name = "contextId",
        namespace = "",
        required = true
    )
    private String contextId;

    /**
     * 
     * @return
     *     returns String
     */
    public String getContextId() {
        return this.contextId;
    }

    /**
     * 
     * @param contextId
     *     the value for the contextId property
     */
    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

}
