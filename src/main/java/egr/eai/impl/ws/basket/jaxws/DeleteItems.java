package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.DeleteItemsOptions;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Java class for deleteItems complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deleteItems", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "itemIds",
		"options" })
@XmlRootElement(name = "deleteItems", namespace = "http://basket.ws.eai.egr/")
public class DeleteItems {

	// Only sessionId is marked required, and JAXB uses that only when generating the schema, not
	// while reading a request.
	@XmlElement(name = "sessionId", namespace = "", required = true)
	private String sessionId;
	// Stays null when no itemIds elements arrive. The getter returns this list by reference, so
	// edits through it change the request.
	@XmlElement(name = "itemIds", namespace = "")
	private List<String> itemIds;
	// May be null when omitted; nothing here supplies defaults.
	@XmlElement(name = "options", namespace = "")
	private DeleteItemsOptions options;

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
	 * @return possible object is {@link DeleteItemsOptions }
	 * 
	 */
	public DeleteItemsOptions getOptions() {
		return options;
	}

	/**
	 * Sets the value of the options property.
	 * 
	 * @param value
	 *            allowed object is {@link DeleteItemsOptions }
	 * 
	 */
	public void setOptions(DeleteItemsOptions value) {
		this.options = value;
	}

}
