/*
 * Binds the empty setAddressDataResponse root element, in the same namespace as setAddressData, to
 * a class carrying no values.
 */
package egr.eai.impl.ws.project.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * No fields are declared, so JAXB marshals a bare element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setAddressDataResponse", namespace = "http://project.ws.eai.egr/")
@XmlRootElement(name = "setAddressDataResponse", namespace = "http://project.ws.eai.egr/")
public class SetAddressDataResponse {

}
