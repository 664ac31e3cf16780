/*
 * Response for the setSessionProperty operation. It has no fields, so it marshals to an empty
 * setSessionPropertyResponse element.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "setSessionPropertyResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "setSessionPropertyResponse",
    namespace = "http://ws.eai.egr/"
)
public class SetSessionPropertyResponse {
}
