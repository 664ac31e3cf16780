/*
 * Binds the getBasketColumnsResponse element, whose payload is a list of WSBasketColumn objects.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSBasketColumn;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getBasketColumnsResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getBasketColumnsResponse", namespace = "http://basket.ws.eai.egr/")
public class GetBasketColumnsResponse {
    /**
     * Each column is written as a repeated unqualified return element. A null list yields an empty
     * response element.
     */
    @XmlElement(name = "return", namespace = "")
    private List<WSBasketColumn> _return;
    public List<WSBasketColumn> getReturn() { return _return; }    
    public void setReturn(List<WSBasketColumn> _return) { this._return = _return; }
}
