package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Java class for changeBasketViewConfigResponse complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "changeBasketViewConfigResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "changeBasketViewConfigResponse", namespace = "http://basket.ws.eai.egr/")
public class ChangeBasketViewConfigResponse {

}
