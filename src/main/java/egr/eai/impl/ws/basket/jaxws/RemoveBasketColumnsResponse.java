/*
 * Empty root element for the removeBasketColumns reply; with no fields it marshals as a bare
 * element and carries no data.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "removeBasketColumnsResponse", namespace = "http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removeBasketColumnsResponse", namespace = "http://basket.ws.eai.egr/")
public class RemoveBasketColumnsResponse {

}
