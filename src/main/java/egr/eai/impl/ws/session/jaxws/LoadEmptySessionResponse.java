/*
 * Response for loadEmptySession. It has no fields, so it marshals to an empty
 * loadEmptySessionResponse element whose presence is the whole reply.
 */
package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "loadEmptySessionResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "loadEmptySessionResponse",
    namespace = "http://ws.eai.egr/"
)
public class LoadEmptySessionResponse {
}
