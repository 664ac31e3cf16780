/*
 * Request wrapper for the getTopFolderId operation, pairing a session id with an optional view id.
 * propOrder fixes the XML sequence as sessionId then viewId, and JAXB binds the fields directly.
 * The answer comes back in GetTopFolderIdResponse as one string.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getTopFolderId", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getTopFolderId", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "viewId" })
public class GetTopFolderId {

    // Marked required, so the generated schema demands it. As in the other basket requests shown,
    // sessionId always comes first in the element sequence.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private java.lang.String sessionId;
    // Carries no required flag, so the element may be omitted. viewId then stays null after
    // unmarshalling.
    @XmlElement(name = "viewId", namespace = "")
    private java.lang.String viewId;

    /**
     * 
     * @return
     *     returns String
     */
    public java.lang.String getSessionId() {
        return this.sessionId;
    }

    /**
     * 
     * @param sessionId
     *     the value for the sessionId property
     */
    public void setSessionId(java.lang.String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 
     * @return
     *     returns String
     */
    public java.lang.String getViewId() {
        return this.viewId;
    }

    /**
     * 
     * @param viewId
     *     the value for the viewId property
     */
    public void setViewId(java.lang.String viewId) {
        this.viewId = viewId;
    }

}
