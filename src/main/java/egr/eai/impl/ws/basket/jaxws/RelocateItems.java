/*
 * Carries the relocateItems request: mandatory session, father and before IDs, a list of item IDs
 * and optional RelocateItemsOptions, written in that order. It shares the father and before
 * positioning elements with Paste and PasteContainer but names existing items by ID instead of by
 * a URI.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.RelocateItemsOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "relocateItems", namespace="http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "relocateItems", namespace="http://basket.ws.eai.egr/", propOrder = {
		"sessionId",
		"fatherId",
		"beforeId",
		"itemIds",
		"options"
})
public class RelocateItems {

	@XmlElement(name = "sessionId", namespace="", required = true)
	private String sessionId;

	@XmlElement(name = "fatherId", namespace="", required = true)
	private String fatherId;

	@XmlElement(name = "beforeId", namespace="", required = true)
	private String beforeId;

	// The list is not marked required, so a request may carry no itemIds elements at all.
	// Otherwise each ID appears as a separate sibling element, in the order the list holds them.
	@XmlElement(name = "itemIds", namespace="")
	private List<String> itemIds;

	// May be omitted, which leaves the field null.
	@XmlElement(name = "options", namespace="")
	private RelocateItemsOptions options;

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

	public List<String> getItemIds() {
		return itemIds;
	}

	public void setItemIds(List<String> itemIds) {
		this.itemIds = itemIds;
	}

	public RelocateItemsOptions getOptions() {
		return options;
	}

	public void setOptions(RelocateItemsOptions options) {
		this.options = options;
	}

}
