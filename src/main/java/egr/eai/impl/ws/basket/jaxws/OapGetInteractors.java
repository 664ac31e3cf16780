/*
 * Carries the oapGetInteractors request: mandatory sessionId and itemId, then an optional list of
 * interactor IDs and an optional dpr, serialized in that order.
 */
package egr.eai.impl.ws.basket.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "oapGetInteractors", namespace="http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "oapGetInteractors", namespace="http://basket.ws.eai.egr/", propOrder = {
		"sessionId",
		"itemId",
		"interactorIds",
		"dpr"
})
public class OapGetInteractors {

	@XmlElement(name = "sessionId", namespace="", required = true)
	private String sessionId;

	@XmlElement(name = "itemId", namespace="", required = true)
	private String itemId;

	// There is no @XmlElementWrapper, so each list entry becomes its own interactorIds element
	// directly under the root; for example, two IDs give two sibling interactorIds elements. If
	// none are sent, the field may stay null rather than become an empty list.
	@XmlElement(name = "interactorIds", namespace="")
	private List<String> interactorIds;

	// Null when absent, as with dpr in OapGetActionData.
	@XmlElement(name = "dpr", namespace="")
	private Float dpr;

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

	public List<String> getInteractorIds() {
		return interactorIds;
	}

	public void setInteractorIds(List<String> interactorIds) {
		this.interactorIds = interactorIds;
	}

	public Float getDpr() {
		return dpr;
	}

	public void setDpr(Float dpr) {
		this.dpr = dpr;
	}

}
