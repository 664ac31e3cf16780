/*
 * Response for setProjectSettings. It has no fields, so the reply is an empty
 * setProjectSettingsResponse element.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "setProjectSettingsResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "setProjectSettingsResponse",
    namespace = "http://ws.eai.egr/"
)
public class SetProjectSettingsResponse {
}
