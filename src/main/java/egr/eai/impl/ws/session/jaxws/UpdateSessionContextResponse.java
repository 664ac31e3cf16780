package egr.eai.impl.ws.session.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

//updateSessionContextResponse
@XmlRootElement(name = "updateSessionContextResponse", namespace = "http://ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateSessionContextResponse", namespace = "http://ws.eai.egr/")
public class UpdateSessionContextResponse {
}
