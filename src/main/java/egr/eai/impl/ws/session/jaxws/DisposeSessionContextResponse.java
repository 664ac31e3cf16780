package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Empty reply wrapper; disposing a context returns no value.
 */
@XmlRootElement(
    name = "disposeSessionContextResponse",
    namespace = "http://ws.eai.egr/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "disposeSessionContextResponse",
    namespace = "http://ws.eai.egr/"
)
public class DisposeSessionContextResponse {

}
