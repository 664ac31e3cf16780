/*
 * Holds the request payload for the deleteProjects element: a session id, a list of URIs and an
 * options object. JAXB uses field access, and propOrder fixes the XML sequence as session id,
 * uris, then options. Only the session id is marked required. The URI list and the options may be
 * left null, and they are then simply omitted from the marshalled XML.
 */
package egr.eai.impl.ws.project.jaxws;

import egr.eai.impl.ws.project.WSDeleteProjectsOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "deleteProjects", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deleteProjects", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "uris",
    "options"
})
public class DeleteProjects {

    // Required only marks the element as mandatory in the schema. The setter does not check for
    // null.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Each entry becomes a separate repeated uris element, with no enclosing wrapper. Null and
    // empty lists produce no elements at all.
    @XmlElement(name = "uris", namespace = "")
    private List<String> uris;
    // This element is optional. Its inner structure comes from the JAXB mapping of
    // WSDeleteProjectsOptions, not from this class.
    @XmlElement(name = "options", namespace = "")
    private WSDeleteProjectsOptions options;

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
    public List<String> getUris() {
        return this.uris;
    }

    /**
     * 
     * @param uris
     *     the value for the uris property
     */
    public void setUris(List<String> uris) {
        this.uris = uris;
    }

    /**
     * 
     * @return
     *     returns WSDeleteProjectsOptions
     */
    public WSDeleteProjectsOptions getOptions() {
        return this.options;
    }

    /**
     * 
     * @param options
     *     the value for the options property
     */
    public void setOptions(WSDeleteProjectsOptions options) {
        this.options = options;
    }

}
