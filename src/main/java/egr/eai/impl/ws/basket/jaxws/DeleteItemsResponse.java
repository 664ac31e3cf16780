package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Java class for deleteItemsResponse complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deleteItemsResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "deleteItemsResponse", namespace = "http://basket.ws.eai.egr/")
public class DeleteItemsResponse {

}
