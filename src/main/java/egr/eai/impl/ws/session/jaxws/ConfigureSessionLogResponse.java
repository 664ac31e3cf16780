/*
 * Maps the empty configureSessionLogResponse element, which has no fields, so a reply marshals to
 * an element with no children.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "configureSessionLogResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "configureSessionLogResponse",
    namespace = "http://ws.eai.egr/"
)
public class ConfigureSessionLogResponse {

}
