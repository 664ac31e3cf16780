/*
 * Request body for the removeBasketViews operation: a session id and a list of view ids. JAXB
 * binds both directly from the fields in propOrder sequence.
 */
package egr.eai.impl.ws.basket.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "removeBasketViews", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removeBasketViews", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "viewIds"
})
public class RemoveBasketViews {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Optional; if no viewIds elements arrive, the field stays null rather than an empty list.
    // Each id becomes its own repeated viewIds element.
    @XmlElement(name = "viewIds", namespace = "")
    private List<String> viewIds;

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
    public List<String> getViewIds() {
        // Returns the stored list reference itself, so edits by the caller change what is sent.
        return this.viewIds;
    }

    /**
     * 
     * @param viewIds
     *     the value for the viewIds property
     */
    public void setViewIds(List<String> viewIds) {
        this.viewIds = viewIds;
    }

}
