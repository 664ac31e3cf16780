/*
 * Binds the getBasketColumns element, made of a required session id and an optional list of column
 * ids, sent in that order.
 */
package egr.eai.impl.ws.basket.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getBasketColumns", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "columnIds"
})
@XmlRootElement(name = "getBasketColumns", namespace = "http://basket.ws.eai.egr/")
public class GetBasketColumns {
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Each column id becomes its own columnIds element. A null or empty list sends none, which the
    // request still allows because the element is optional.
    @XmlElement(name = "columnIds", namespace = "")
    private List<String> columnIds;
    
    public String getSessionId() {  return sessionId; }
    public void setSessionId(String sessionId) {  this.sessionId = sessionId; }
    
    public List<String> getColumnIds() { return columnIds; }
    // Stores the list reference directly, so later changes by the caller are visible here.
    public void setColumnIds(List<String> columnIds) { this.columnIds = columnIds; } 
}
