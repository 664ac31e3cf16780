/*
 * Binds the empty setItemAppDataResponse element in the basket namespace to this class through
 * JAXB.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The class has no fields, so an unmarshalled instance holds no data and marshals to an empty
 * element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setItemAppDataResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "setItemAppDataResponse", namespace = "http://basket.ws.eai.egr/")
public class SetItemAppDataResponse {

}
