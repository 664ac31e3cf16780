/*
 * Request wrapper for the getLanguages operation. Its only content is a required, unqualified
 * sessionId element, so no propOrder is declared.
 */
package egr.eai.impl.ws.catalog.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getLanguages", namespace = "http://catalog.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getLanguages", namespace = "http://catalog.ws.eai.egr/")
public class GetLanguages {

	@XmlElement(name = "sessionId", namespace = "", required = true)
	private String sessionId;

	public String getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(String id) {
		sessionId = id;
	}

}
