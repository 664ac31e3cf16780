/*
 * Binds the getAllConfigDependentMedia element, which carries only a session id and an item id as
 * unqualified children in that order.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllConfigDependentMedia", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemId"
})
@XmlRootElement(name = "getAllConfigDependentMedia", namespace = "http://basket.ws.eai.egr/")
public class GetAllConfigDependentMedia {

    // required=true marks the element as mandatory only in a schema generated from this class.
    // Plain unmarshalling of a document without it still leaves the field null.
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    @XmlElement(name = "itemId", namespace = "", required = true)
    private String itemId;
    
    public String getSessionId() {  return sessionId; }
    public void setSessionId(String sessionId) {  this.sessionId = sessionId; }
    
    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; } 
}
