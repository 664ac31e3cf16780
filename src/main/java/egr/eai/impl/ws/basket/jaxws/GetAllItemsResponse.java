/*
 * Binds the getAllItemsResponse element, whose payload is a list of BasketItem objects under
 * repeated return elements.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.BasketItem;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllItemsResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getAllItemsResponse", namespace = "http://basket.ws.eai.egr/")
public class GetAllItemsResponse {
    /**
     * required=true only shapes a generated schema. Marshalling a null or empty list still
     * produces a response with no return element.
     */
    @XmlElement(name = "return", namespace = "", required = true)
    private List<BasketItem> _return;
    
    public List<BasketItem> getReturn() { return _return; }    
    public void setReturn(List<BasketItem> _return) { this._return = _return; }
}
