package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.CopyOptions;
import egr.eai.impl.ws.basket.WSOperationMode;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Java class for copy complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "copy", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId", "itemIds", "opMode",
		"uri", "options" })
@XmlRootElement(name = "copy", namespace = "http://basket.ws.eai.egr/")
public class Copy {

	// Field order on the wire follows propOrder: sessionId, itemIds, opMode, uri, options.
	// Renaming or adding a field without updating propOrder breaks building the JAXB context.
	@XmlElement(name = "sessionId", namespace = "", required = true)
	private String sessionId;
	// Optional repeated element that stays null when absent.
	@XmlElement(name = "itemIds", namespace = "")
	private List<String> itemIds;
	// opMode and options are optional and have no defaults here, so both may be null.
	@XmlElement(name = "opMode", namespace = "")
	private WSOperationMode opMode;
	// Required in the schema alone, so an unmarshalled request may still have a null uri.
	@XmlElement(name = "uri", namespace = "", required = true)
	private String uri;
	@XmlElement(name = "options", namespace = "")
	private CopyOptions options;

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
	 * Gets the value of the opMode property.
	 * 
	 * @return possible object is {@link WSOperationMode }
	 * 
	 */
	public WSOperationMode getOpMode() {
		return opMode;
	}

	/**
	 * Sets the value of the opMode property.
	 * 
	 * @param value
	 *            allowed object is {@link WSOperationMode }
	 * 
	 */
	public void setOpMode(WSOperationMode value) {
		this.opMode = value;
	}

	/**
	 * Gets the value of the uri property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * Sets the value of the uri property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setUri(String value) {
		this.uri = value;
	}

	/**
	 * Gets the value of the options property.
	 * 
	 * @return possible object is {@link CopyOptions }
	 * 
	 */
	public CopyOptions getOptions() {
		return options;
	}

	/**
	 * Sets the value of the options property.
	 * 
	 * @param value
	 *            allowed object is {@link CopyOptions }
	 * 
	 */
	public void setOptions(CopyOptions value) {
		this.options = value;
	}

}
