/*
 * Maps the closeSessionResponse element, which has no fields, so it marshals to an empty element
 * and only signals that the call returned.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "closeSessionResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "closeSessionResponse",
    namespace = "http://ws.eai.egr/"
)
public class CloseSessionResponse {

}
