/*
 * Request body for the removeBasketColumns operation: a session id and a list of column ids. JAXB
 * marshals both straight from the fields, in the order propOrder sets.
 */
package egr.eai.impl.ws.basket.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "removeBasketColumns", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removeBasketColumns", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "columnIds"
})
public class RemoveBasketColumns {

    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Not required, so this list may be absent and then stays null after unmarshalling. Each id is
    // written as its own repeated columnIds element, with no wrapper element.
    @XmlElement(name = "columnIds", namespace = "")
    private List<String> columnIds;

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
    public List<String> getColumnIds() {
        // Hands back the field itself, not a copy, so a caller's edits to the list are what gets
        // marshalled.
        return this.columnIds;
    }

    /**
     * 
     * @param columnIds
     *     the value for the columnIds property
     */
    public void setColumnIds(List<String> columnIds) {
        this.columnIds = columnIds;
    }

}
