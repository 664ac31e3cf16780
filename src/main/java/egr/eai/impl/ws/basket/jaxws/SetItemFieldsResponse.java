/*
 * Binds the empty setItemFieldsResponse element in the basket namespace to this class through
 * JAXB.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The class has no fields, so marshalling an instance writes only the empty root element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setItemFieldsResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "setItemFieldsResponse", namespace = "http://basket.ws.eai.egr/")
public class SetItemFieldsResponse {

}
