package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for the addPriceList operation. The root element name and namespace together
 * form the wire name, so changing either breaks existing callers.
 */
@XmlRootElement(name = "addPriceList", namespace = "http://project.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addPriceList", namespace = "http://project.ws.eai.egr/", propOrder = {
    "sessionId",
    "id",
    "startup",
    "displayName"
})
public class AddPriceList {

    // Children use namespace "" and so are unqualified, unlike the root. The required flag only
    // sets minOccurs in the generated schema, so a missing element still unmarshals to null.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    @XmlElement(name = "id", namespace = "", required = true)
    private String id;
    @XmlElement(name = "startup", namespace = "", required = true)
    private String startup;
    @XmlElement(name = "displayName", namespace = "", required = true)
    private String displayName;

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
     *     returns String
     */
    public String getStartup() {
        return this.startup;
    }

    /**
     * 
     * @param startup
     *     the value for the startup property
     */
    public void setStartup(String startup) {
        this.startup = startup;
    }

    /**
     * 
     * @return
     *     returns String
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * 
     * @param displayName
     *     the value for the displayName property
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

}
