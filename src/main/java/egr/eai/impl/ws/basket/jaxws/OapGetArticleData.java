/*
 * Carries the oapGetArticleData request: a session ID and an item ID as mandatory unqualified
 * children under a basket-namespace root. propOrder writes sessionId first.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "oapGetArticleData", namespace="http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "oapGetArticleData", namespace="http://basket.ws.eai.egr/", propOrder = {
		"sessionId",
		"itemId"
})
public class OapGetArticleData {

	// Both fields are plain strings with no format check here, so any value, including an empty
	// one, passes through to whatever reads them.
	@XmlElement(name = "sessionId", namespace="", required = true)
	private String sessionId;

	@XmlElement(name = "itemId", namespace="", required = true)
	private String itemId;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

}
