package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.ItemSelectionOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Java class for computeArticleImageGroups complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "computeArticleImageGroups", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId",
		"itemIds", "options" })
@XmlRootElement(name = "computeArticleImageGroups", namespace = "http://basket.ws.eai.egr/")
public class ComputeArticleImageGroups {

	@XmlElement(name = "sessionId", namespace = "", required = true)
	private String sessionId;
	// Repeated itemIds elements fill this list. When none are sent it remains null, not an empty
	// list.
	@XmlElement(name = "itemIds", namespace = "")
	private List<String> itemIds;
	// Both itemIds and options may be omitted, so a request can carry either, both or neither;
	// this class enforces no choice between them.
	@XmlElement(name = "options", namespace = "")
	private ItemSelectionOptions options;

	/**
	 * Gets the value of the sessionId property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Sets the value of the sessionId property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSessionId(String value) {
		this.sessionId = value;
	}

	/**
	 * Gets the value of the itemIds property.
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link String }
	 * 
	 * 
	 */
	public List<String> getItemIds() {
		// Returns the stored list itself, so changes made through it alter this request.
		return itemIds;
	}

	/**
	 * Sets the value of the itemIds property.
	 * 
	 */
	public void setItemIds(List<String> itemIds) {
		this.itemIds = itemIds;
	}

	/**
	 * Gets the value of the options property.
	 * 
	 * @return possible object is {@link ItemSelectionOptions }
	 * 
	 */
	public ItemSelectionOptions getOptions() {
		return options;
	}

	/**
	 * Sets the value of the options property.
	 * 
	 * @param value
	 *            allowed object is {@link ItemSelectionOptions }
	 * 
	 */
	public void setOptions(ItemSelectionOptions value) {
		this.options = value;
	}

}
