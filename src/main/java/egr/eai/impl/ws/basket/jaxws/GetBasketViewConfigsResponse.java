/*
 * Binds the getBasketViewConfigsResponse element, whose payload is a list of WSBasketViewConfig
 * objects held in one field.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSBasketViewConfig;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getBasketViewConfigsResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getBasketViewConfigsResponse", namespace = "http://basket.ws.eai.egr/")
public class GetBasketViewConfigsResponse {
    /**
     * Each view config becomes its own unqualified return element. A null list produces a response
     * element with no children.
     */
    @XmlElement(name = "return", namespace = "")
    private List<WSBasketViewConfig> _return;
    
    public List<WSBasketViewConfig> getReturn() { return _return; }   
    public void setReturn(List<WSBasketViewConfig> _return) { this._return = _return;  }
}
