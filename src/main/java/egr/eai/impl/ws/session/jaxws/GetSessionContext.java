/*
 * Maps the getSessionContext request element, whose only content is the context id string naming
 * the context to fetch.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "getSessionContext",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "getSessionContext",
    namespace = "http://ws.eai.egr/"
)
public class GetSessionContext {

    /**
     * The contextId child is unqualified and required in the schema. Without validation, a missing
     * element still leaves this null.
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
