/*
 * Binds the getAllChoiceListsResponse element, whose only payload is the list of ChoiceList
 * objects held in the private field.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ChoiceList;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllChoiceListsResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getAllChoiceListsResponse", namespace = "http://basket.ws.eai.egr/")
public class GetAllChoiceListsResponse {
   
    /**
     * Each list entry becomes its own unqualified return element. A null list writes no return
     * element at all.
     */
    @XmlElement(name = "return", namespace = "")
    private List<ChoiceList> _return;
    
    public List<ChoiceList> getReturn() { return _return; }    
    /**
     * Stores the caller's list reference as is, so later changes to that list show up when the
     * object is marshalled.
     */
    public void setReturn(List<ChoiceList> _return) { this._return = _return; }
}
