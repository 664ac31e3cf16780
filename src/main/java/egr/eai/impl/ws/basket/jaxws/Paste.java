/*
 * Carries the paste request: a session ID, a father ID, a before ID and a URI, all mandatory, then
 * optional PasteOptions, written in that propOrder sequence under a basket-namespace root. The
 * accessors are plain pass-throughs with no checks, so values reach the service exactly as
 * unmarshalled.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.PasteOptions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "paste", namespace="http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "paste", namespace="http://basket.ws.eai.egr/", propOrder = {
		"sessionId",
		"fatherId",
		"beforeId",
		"uri",
		"options"
})
public class Paste {

	@XmlElement(name = "sessionId", namespace="", required = true)
	private String sessionId;

	@XmlElement(name = "fatherId", namespace="", required = true)
	private String fatherId;

	// beforeId is required in the schema like fatherId, so a client has to send the element. The
	// class itself accepts any string, including an empty one.
	@XmlElement(name = "beforeId", namespace="", required = true)
	private String beforeId;

	@XmlElement(name = "uri", namespace="", required = true)
	private String uri;

	// Optional: when absent, options stays null.
	@XmlElement(name = "options", namespace="")
	private PasteOptions options;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getFatherId() {
		return fatherId;
	}

	public void setFatherId(String fatherId) {
		this.fatherId = fatherId;
	}

	public String getBeforeId() {
		return beforeId;
	}

	public void setBeforeId(String beforeId) {
		this.beforeId = beforeId;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public PasteOptions getOptions() {
		return options;
	}

	public void setOptions(PasteOptions options) {
		this.options = options;
	}

}
