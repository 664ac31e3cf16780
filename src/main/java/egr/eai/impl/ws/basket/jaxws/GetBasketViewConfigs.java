/*
 * Binds the getBasketViewConfigs element, made of a required session id and an optional list of
 * view ids, sent as sessionId then viewIds.
 */
package egr.eai.impl.ws.basket.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getBasketViewConfigs", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "viewIds"
})
@XmlRootElement(name = "getBasketViewConfigs", namespace = "http://basket.ws.eai.egr/")
public class GetBasketViewConfigs {
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // Repeated element without a wrapper, so each view id becomes a separate viewIds element. A
    // null list sends none.
    @XmlElement(name = "viewIds", namespace = "")
    private List<String> viewIds;
    
    public String getSessionId() {  return sessionId; }
    public void setSessionId(String sessionId) {  this.sessionId = sessionId; }
    
    public List<String> getViewIds() { return viewIds; }
    // Keeps the given list reference rather than copying it.
    public void setViewIds(List<String> viewIds) { this.viewIds = viewIds; } 
}
