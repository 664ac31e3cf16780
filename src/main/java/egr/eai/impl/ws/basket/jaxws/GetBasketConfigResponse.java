/*
 * Binds the getBasketConfigResponse element, whose single return child carries one WSBasketConfig
 * object.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSBasketConfig;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getBasketConfigResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "getBasketConfigResponse", namespace = "http://basket.ws.eai.egr/")
public class GetBasketConfigResponse {
    /**
     * Optional single element. A null value is left out when marshalling and stays null when the
     * element is absent on input.
     */
    @XmlElement(name = "return", namespace = "")
    private WSBasketConfig _return;
    
    public WSBasketConfig getReturn() {  return _return;  }
    public void setReturn(WSBasketConfig _return) { this._return = _return;  }
}
