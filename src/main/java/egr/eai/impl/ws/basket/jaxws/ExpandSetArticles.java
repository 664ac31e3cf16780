package egr.eai.impl.ws.basket.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Java class for expandSetArticles complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "expandSetArticles", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "itemIds" })
@XmlRootElement(name = "expandSetArticles", namespace = "http://basket.ws.eai.egr/")
public class ExpandSetArticles {

	// sessionId is required in the schema only. itemIds is unwrapped, with one element per id, and
	// remains null rather than empty when none are sent; the getter returns that reference
	// unchanged.
	@XmlElement(name = "sessionId", namespace = "", required = true)
	private String sessionId;
	@XmlElement(name = "itemIds", namespace = "")
	private List<String> itemIds;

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

}
