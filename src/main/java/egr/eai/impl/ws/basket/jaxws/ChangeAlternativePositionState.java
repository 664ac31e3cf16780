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
 * Java class for changeAlternativePositionState complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "changeAlternativePositionState", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId",
		"itemIds", "options", "ppName", "altPos", "optional" })
@XmlRootElement(name = "changeAlternativePositionState", namespace = "http://basket.ws.eai.egr/")
public class ChangeAlternativePositionState {

	// JAXB reads and writes these fields directly because of field access, so the accessors are
	// bypassed. Every field must stay listed in propOrder. The empty namespace keeps child
	// elements unqualified. required=true shapes only the generated schema; JAXB does not reject a
	// missing sessionId on unmarshal.
	@XmlElement(name = "sessionId", namespace = "", required = true)
	private String sessionId;
	@XmlElement(name = "itemIds", namespace = "")
	private List<String> itemIds;
	@XmlElement(name = "options", namespace = "")
	private ItemSelectionOptions options;
	@XmlElement(name = "ppName", namespace = "", required = true)
	private String ppName;
	// This field is primitive, so an absent altPos element reads as false and cannot be told apart
	// from an explicit false.
	@XmlElement(name = "altPos", namespace = "")
	private boolean altPos;
	// Unlike altPos this is boxed, so a missing element stays null and callers must check before
	// unboxing.
	@XmlElement(name = "optional", namespace = "")
	private Boolean optional;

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
		// Returns the live list, or null when no itemIds element was sent; nothing creates it
		// lazily.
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

	/**
	 * Gets the value of the ppName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPpName() {
		return ppName;
	}

	/**
	 * Sets the value of the ppName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPpName(String value) {
		this.ppName = value;
	}

	/**
	 * Gets the value of the altPos property.
	 * 
	 */
	public boolean isAltPos() {
		return altPos;
	}

	/**
	 * Sets the value of the altPos property.
	 * 
	 */
	public void setAltPos(boolean value) {
		this.altPos = value;
	}

	/**
	 * Gets the value of the optional property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean getOptional() {
		return optional;
	}

	/**
	 * Sets the value of the optional property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setOptional(Boolean value) {
		this.optional = value;
	}

}
