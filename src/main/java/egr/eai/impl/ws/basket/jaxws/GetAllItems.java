/*
 * Binds the getAllItems element, made of a required session id, an optional list of item ids and
 * an optional GetAllItemsOptions object. JAXB moves them between XML and the private fields in the
 * order given by propOrder.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.GetAllItemsOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllItems", namespace = "http://basket.ws.eai.egr/", propOrder = {
    "sessionId",
    "itemIds",
    "options"
})
@XmlRootElement(name = "getAllItems", namespace = "http://basket.ws.eai.egr/")
public class GetAllItems {
    @XmlElement(name = "sessionId", namespace = "", required = true)
    private String sessionId;
    // The list has no wrapper element, so three ids become three sibling itemIds elements. A null
    // or empty list writes none.
    @XmlElement(name = "itemIds", namespace = "")
    private List<String> itemIds;
    @XmlElement(name = "options", namespace = "")
    private GetAllItemsOptions options;
    
    public String getSessionId() {  return sessionId; }
    public void setSessionId(String sessionId) {  this.sessionId = sessionId; }
    
    public List<String> getItemIds() { return itemIds; }
    // Stores the given list reference rather than a copy, so the caller and this object share the
    // same list.
    public void setItemIds(List<String> itemIds) { this.itemIds = itemIds; } 
    
    public GetAllItemsOptions getOptions() {  return options; }
    public void setOptions(GetAllItemsOptions options) { this.options = options; }   
}
