/*
 * Fieldless root element for the removeBasketViews reply; it marshals as an empty
 * removeBasketViewsResponse element.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "removeBasketViewsResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removeBasketViewsResponse", namespace = "http://basket.ws.eai.egr/")
public class RemoveBasketViewsResponse {

}
