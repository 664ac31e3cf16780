/*
 * Request wrapper for moveItems, sending a session id, a MoveItemsDirection and a list of item ids
 * in the order fixed by propOrder. JAXB binds the fields directly.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.MoveItemsDirection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "moveItems", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "moveItems", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "direction", "itemIds" })
public class MoveItems {

    // Required in the schema. A missing element unmarshals to null unless validation is enabled.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private java.lang.String sessionId;
    // Also required by the schema. Without validation, an absent element leaves direction null.
    @XmlElement(name = "direction", namespace = "", required = true)
    private MoveItemsDirection direction;
    // Each id is written as a repeated unqualified <itemIds> element. The element is optional, so
    // the list may be null when no ids are sent.
    @XmlElement(name = "itemIds", namespace = "")
    private java.util.List<java.lang.String> itemIds;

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
     *     returns MoveItemsDirection
     */
    public MoveItemsDirection getDirection() {
        return this.direction;
    }

    /**
     * 
     * @param direction
     *     the value for the direction property
     */
    public void setDirection(MoveItemsDirection direction) {
        this.direction = direction;
    }

    /**
     * 
     * @return
     *     returns List<String>
     */
    public java.util.List<java.lang.String> getItemIds() {
        // Returns the held list instance, not a copy.
        return this.itemIds;
    }

    /**
     * 
     * @param itemIds
     *     the value for the itemIds property
     */
    public void setItemIds(java.util.List<java.lang.String> itemIds) {
        // Keeps the caller's list as given. Later edits to it change what is marshalled.
        this.itemIds = itemIds;
    }

}
