/*
 * Carries the oapGetActionData request. sessionId, itemId and actionId are mandatory and are
 * followed by optional dpr and interactor, all unqualified and in propOrder sequence. JAXB binds
 * the fields directly, and propOrder lists Java field names rather than XML names, so renaming a
 * field must be mirrored there.
 */
package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "oapGetActionData", namespace="http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "oapGetActionData", namespace="http://basket.ws.eai.egr/", propOrder = {
		"sessionId",
		"itemId",
		"actionId",
		"dpr",
		"interactor"
})
public class OapGetActionData {

	@XmlElement(name = "sessionId", namespace="", required = true)
	private String sessionId;

	@XmlElement(name = "itemId", namespace="", required = true)
	private String itemId;

	@XmlElement(name = "actionId", namespace="", required = true)
	private String actionId;

	// dpr is a Float wrapper rather than float, so an absent element stays null and can be told
	// apart from zero.
	@XmlElement(name = "dpr", namespace="")
	private Float dpr;

	@XmlElement(name = "interactor", namespace="")
	private String interactor;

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

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public Float getDpr() {
		return dpr;
	}

	public void setDpr(Float dpr) {
		this.dpr = dpr;
	}

	public String getInteractor() {
		return interactor;
	}

	public void setInteractor(String interactor) {
		this.interactor = interactor;
	}

}
