/*
 * Holds the request payload for the closeProjects element: a session id and a list of project
 * keys. Field access and propOrder make JAXB write the session id first, followed by the keys. The
 * matching response element carries no data.
 */
package egr.eai.impl.ws.project.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "closeProjects", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "closeProjects", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "projectKeys"
})
public class CloseProjects {

    // Required affects only the schema. The setter stores null without complaint.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // With no wrapper element, each key is written as its own repeated projectKeys element. A null
    // list and an empty list both marshal to zero such elements. The setter keeps the caller's
    // list reference as given.
    @XmlElement(name = "projectKeys", namespace = "")
    private List<String> projectKeys;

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
     *     returns List<String>
     */
    public List<String> getProjectKeys() {
        return this.projectKeys;
    }

    /**
     * 
     * @param projectKeys
     *     the value for the projectKeys property
     */
    public void setProjectKeys(List<String> projectKeys) {
        this.projectKeys = projectKeys;
    }

}
