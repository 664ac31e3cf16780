/*
 * Binds the getAllChoiceLists XML element in the basket namespace to a plain object that JAXB can
 * marshal and unmarshal. Callers fill it through the setters and read it back through the getters.
 * JAXB itself reads and writes the three private fields directly.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.GetChoiceListOptions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB skips the accessors. propOrder fixes the child order as sessionId,
 * itemId, options, whatever order the fields are declared in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllChoiceLists", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemId",
    "options"
})
@XmlRootElement(name = "getAllChoiceLists", namespace = "http://basket.ws.eai.egr/")
public class GetAllChoiceLists {
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    @XmlElement(name = "itemId", namespace = "", required = true)
    private String itemId;
    // The options element is optional, so a request without it unmarshals with this field left
    // null.
    @XmlElement(name = "options", namespace = "")
    private GetChoiceListOptions options;
    
    public String getSessionId() {  return sessionId; }
    public void setSessionId(String sessionId) {  this.sessionId = sessionId; }
    
    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; } 
    
    public GetChoiceListOptions getOptions() {  return options; }
    public void setOptions(GetChoiceListOptions options) { this.options = options; }   
}
