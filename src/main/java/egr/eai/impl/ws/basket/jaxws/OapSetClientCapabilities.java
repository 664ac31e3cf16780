/*
 * Carries the oapSetClientCapabilities request: a mandatory session ID followed by zero or more
 * UICapability values, in that order.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.product.oap.UICapability;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "oapSetClientCapabilities", namespace="http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "oapSetClientCapabilities", namespace="http://basket.ws.eai.egr/", propOrder = {
		"sessionId",
		"capabilities"
})
public class OapSetClientCapabilities {

	@XmlElement(name = "sessionId", namespace="", required = true)
	private String sessionId;

	// The value format comes from UICapability's own JAXB mapping. Each capability is a separate
	// capabilities element, and sending none leaves the field without entries, possibly null.
	@XmlElement(name = "capabilities", namespace="")
	private List<UICapability> capabilities;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public List<UICapability> getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(List<UICapability> capabilities) {
		this.capabilities = capabilities;
	}

}
