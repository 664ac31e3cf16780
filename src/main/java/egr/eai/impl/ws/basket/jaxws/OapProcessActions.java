/*
 * Carries the oapProcessActions request: a mandatory session ID, a list of action IDs, an exec
 * flag and a mandatory WSOapActionContext, serialized in that order under the basket-namespace
 * root.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSOapActionContext;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "oapProcessActions", namespace="http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "oapProcessActions", namespace="http://basket.ws.eai.egr/", propOrder = {
		"sessionId",
		"actionIds",
		"exec",
		"context"
})
public class OapProcessActions {

	@XmlElement(name = "sessionId", namespace="", required = true)
	private String sessionId;

	// Written as sibling actionIds elements, one per entry, with no wrapper element.
	@XmlElement(name = "actionIds", namespace="")
	private List<String> actionIds;

	// When the exec element is missing, the flag defaults to false, so a client that wants it true
	// has to send it explicitly.
	@XmlElement(name = "exec", namespace="")
	private boolean exec;

	// The context's inner elements come from WSOapActionContext's own bindings; only its element
	// name and position are set here.
	@XmlElement(name = "context", namespace="", required = true)
	private WSOapActionContext context;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public List<String> getActionIds() {
		return actionIds;
	}

	public void setActionIds(List<String> actionIds) {
		this.actionIds = actionIds;
	}

	public boolean isExec() {
		return exec;
	}

	public void setExec(boolean exec) {
		this.exec = exec;
	}

	public WSOapActionContext getContext() {
		return context;
	}

	public void setContext(WSOapActionContext context) {
		this.context = context;
	}

}
