/*
 * Maps the hasOpenSession request element, which has no fields and therefore sends no session id
 * or any other input.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "hasOpenSession",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "hasOpenSession",
    namespace = "http://ws.eai.egr/"
)
public class HasOpenSession {

}
