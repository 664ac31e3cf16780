/*
 * Request body for removeFromSetArticle: a required session id, an optional list of item ids and
 * an optional WSOperationMode. JAXB maps the fields directly and writes them in propOrder
 * sequence.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSOperationMode;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "removeFromSetArticle", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removeFromSetArticle", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemIds",
    "opMode"
})
public class RemoveFromSetArticle {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Each id becomes a repeated itemIds element. When none arrive, the list is left null, not
    // empty.
    @XmlElement(name = "itemIds", namespace = "")
    private List<String> itemIds;
    // Not required, so a missing opMode element leaves this null; readers of getOpMode must allow
    // for that.
    @XmlElement(name = "opMode", namespace = "")
    private WSOperationMode opMode;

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
    public List<String> getItemIds() {
        // Returns the live list, not a copy.
        return this.itemIds;
    }

    /**
     * 
     * @param itemIds
     *     the value for the itemIds property
     */
    public void setItemIds(List<String> itemIds) {
        this.itemIds = itemIds;
    }

    /**
     * 
     * @return
     *     returns WSOperationMode
     */
    public WSOperationMode getOpMode() {
        return this.opMode;
    }

    /**
     * 
     * @param opMode
     *     the value for the opMode property
     */
    public void setOpMode(WSOperationMode opMode) {
        this.opMode = opMode;
    }

}
