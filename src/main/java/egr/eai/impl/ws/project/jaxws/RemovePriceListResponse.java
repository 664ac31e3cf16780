/*
 * Maps the removePriceListResponse element, in the same namespace as the removePriceList request
 * element, to a class that holds no state.
 */
package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access over zero fields makes JAXB read and write the element with no child content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removePriceListResponse", namespace = "http://project.ws.eai.egr/")
@XmlRootElement(name = "removePriceListResponse", namespace = "http://project.ws.eai.egr/")
public class RemovePriceListResponse {

}
