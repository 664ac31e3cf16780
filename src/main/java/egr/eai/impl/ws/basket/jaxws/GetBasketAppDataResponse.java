/*
 * Binds the getBasketAppDataResponse element, whose payload is a list of strings returned under
 * repeated return elements.
 */
package egr.eai.impl.ws.basket.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getBasketAppDataResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getBasketAppDataResponse", namespace = "http://basket.ws.eai.egr/")
public class GetBasketAppDataResponse {
    /**
     * nillable=true writes a null list entry as a return element marked xsi:nil, so null entries
     * keep their position instead of being dropped.
     */
    @XmlElement(name = "return", namespace = "", nillable = true)
    private List<String> _return;
    
    public List<String> getReturn() { return _return; }    
    public void setReturn(List<String> value) {  this._return = value;   }
}
