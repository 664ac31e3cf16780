/*
 * Binds the empty setImagesResponse element in the basket namespace to this class through JAXB.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The class declares no fields, so field access binds nothing and the element has no children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setImagesResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "setImagesResponse", namespace = "http://basket.ws.eai.egr/")
public class SetImagesResponse {

}
