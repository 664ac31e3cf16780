/*
 * Binds the getArticleFeatures element, made of a required session id and item id plus an optional
 * GetArticleFeaturesOptions object. JAXB keeps the children in the order sessionId, itemId,
 * options.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.GetArticleFeaturesOptions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getArticleFeatures", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemId",
    "options"
})
@XmlRootElement(name = "getArticleFeatures", namespace = "http://basket.ws.eai.egr/")
public class GetArticleFeatures {
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    @XmlElement(name = "itemId", namespace = "", required = true)
    private String itemId;
    // Optional element. When it is absent on input, the field stays null.
    @XmlElement(name = "options", namespace = "")
    private GetArticleFeaturesOptions options;
    
    public String getSessionId() {  return sessionId; }
    public void setSessionId(String sessionId) {  this.sessionId = sessionId; }
    
    public String getItemId() { return itemId; }   
    public void setItemId(String itemId) { this.itemId = itemId; }
    
    public GetArticleFeaturesOptions getOptions() {  return options; }
    // Stores the reference as given. Null removes the options element from the marshalled request.
    public void setOptions(GetArticleFeaturesOptions options) { this.options = options; }        
}
