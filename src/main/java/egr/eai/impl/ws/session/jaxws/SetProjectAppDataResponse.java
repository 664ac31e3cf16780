/*
 * Response for the setProjectAppData operation. It has no fields, so the reply is an empty
 * setProjectAppDataResponse element.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "setProjectAppDataResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "setProjectAppDataResponse",
    namespace = "http://ws.eai.egr/"
)
public class SetProjectAppDataResponse {
}
