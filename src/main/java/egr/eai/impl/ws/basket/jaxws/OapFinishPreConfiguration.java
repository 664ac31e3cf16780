/*
 * Carries the oapFinishPreConfiguration request as a root element in the basket namespace. It has
 * three unqualified children, sessionId, itemId and cancel, which are always written in that order
 * because of propOrder.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "oapFinishPreConfiguration", namespace="http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "oapFinishPreConfiguration", namespace="http://basket.ws.eai.egr/", propOrder = {
		"sessionId",
		"itemId",
		"cancel"
})
public class OapFinishPreConfiguration {

	// required=true marks sessionId and itemId as mandatory in a schema generated from this class.
	// Without schema validation, a missing element just leaves the field null.
	@XmlElement(name = "sessionId", namespace="", required = true)
	private String sessionId;

	@XmlElement(name = "itemId", namespace="", required = true)
	private String itemId;

	// Because cancel is a primitive, an absent element reads as false, and marshalling always
	// writes it.
	@XmlElement(name = "cancel", namespace="")
	private boolean cancel;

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

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

}
