/*
 * Binds the getArticleData element, holding a required session id and item id plus an optional
 * GetArticleDataOptions object. The children are sent in the order sessionId, itemId, options.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.GetArticleDataOptions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getArticleData", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemId",
    "options"
})
@XmlRootElement(name = "getArticleData", namespace = "http://basket.ws.eai.egr/")
public class GetArticleData {
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    @XmlElement(name = "itemId", namespace = "", required = true)
    private String itemId;
    // Optional element, so an incoming request without options arrives here as null.
    @XmlElement(name = "options", namespace = "")
    private GetArticleDataOptions  options;
    
    public String getSessionId() {  return sessionId; }
    public void setSessionId(String sessionId) {  this.sessionId = sessionId; }
    
    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }
    
    public GetArticleDataOptions getOptions() { return options; }
    // Accepts null, which simply leaves the options element out of the marshalled XML.
    public void setOptions(GetArticleDataOptions options) {  this.options = options; }
}
