package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for addProjectGroup. Its five children are written in propOrder sequence, and
 * every bound field must appear in that list.
 */
@XmlRootElement(name = "addProjectGroup", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addProjectGroup", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "id",
    "folder",
    "simpleName",
    "subgroupTitle"
})
public class AddProjectGroup {

    // Children are unqualified (namespace ""), while the root element carries the service
    // namespace.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    @XmlElement(name = "id", namespace = "", required = true)
    private String id;
    // A primitive boolean cannot be null, so an absent folder element reads as false, not as
    // missing.
    @XmlElement(name = "folder", namespace = "", required = true)
    private boolean folder;
    @XmlElement(name = "simpleName", namespace = "", required = true)
    private String simpleName;
    // This is the only field not marked required. subgroupTitle may be left out, and the field
    // then stays null.
    @XmlElement(name = "subgroupTitle", namespace = "")
    private String subgroupTitle;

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
    public String getId() {
        return this.id;
    }

    /**
     * 
     * @param id
     *     the value for the id property
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     returns boolean
     */
    public boolean isFolder() {
        return this.folder;
    }

    /**
     * 
     * @param folder
     *     the value for the folder property
     */
    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    /**
     * 
     * @return
     *     returns String
     */
    public String getSimpleName() {
        return this.simpleName;
    }

    /**
     * 
     * @param simpleName
     *     the value for the simpleName property
     */
    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    /**
     * 
     * @return
     *     returns String
     */
    public String getSubgroupTitle() {
        return this.subgroupTitle;
    }

    /**
     * 
     * @param subgroupTitle
     *     the value for the subgroupTitle property
     */
    public void setSubgroupTitle(String subgroupTitle) {
        this.subgroupTitle = subgroupTitle;
    }

}
