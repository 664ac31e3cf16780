/*
 * Holds the request payload for the getPriceLists element: a session id and an id pattern. Field
 * access and propOrder write the session id first, then the pattern. Both elements are marked
 * required. The pattern is passed on as a plain String, and this class does not interpret it.
 */
package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getPriceLists", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPriceLists", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "idPattern"
})
public class GetPriceLists {

    // Required is a schema declaration. The setter does not reject null.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // This is a plain String. This class applies no parsing or syntax check to the pattern.
    @XmlElement(name = "idPattern", namespace = "", required = true)
    private String idPattern;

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
     *     returns String
     */
    public String getIdPattern() {
        return this.idPattern;
    }

    /**
     * 
     * @param idPattern
     *     the value for the idPattern property
     */
    public void setIdPattern(String idPattern) {
        this.idPattern = idPattern;
    }

}
