/*
 * Carries the pasteContainer request with the same five-element layout as Paste: session, father,
 * before, URI, then options. The only difference is that options binds to PasteContainerOptions.
 * The root element name, pasteContainer, is what tells the two requests apart on the wire.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.PasteContainerOptions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "pasteContainer", namespace="http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pasteContainer", namespace="http://basket.ws.eai.egr/", propOrder = {
		"sessionId",
		"fatherId",
		"beforeId",
		"uri",
		"options"
})
public class PasteContainer {

	@XmlElement(name = "sessionId", namespace="", required = true)
	private String sessionId;

	@XmlElement(name = "fatherId", namespace="", required = true)
	private String fatherId;

	@XmlElement(name = "beforeId", namespace="", required = true)
	private String beforeId;

	// uri is required, but it is a plain String taken as text; this class does no URI parsing or
	// validation.
	@XmlElement(name = "uri", namespace="", required = true)
	private String uri;

	// A missing options element leaves the field null, so callers of getOptions must allow for
	// that.
	@XmlElement(name = "options", namespace="")
	private PasteContainerOptions options;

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

	public PasteContainerOptions getOptions() {
		return options;
	}

	public void setOptions(PasteContainerOptions options) {
		this.options = options;
	}

}
