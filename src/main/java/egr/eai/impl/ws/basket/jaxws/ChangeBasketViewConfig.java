package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSBasketViewConfig;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Java class for changeBasketViewConfig complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "changeBasketViewConfig", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId",
		"viewConfig" })
@XmlRootElement(name = "changeBasketViewConfig", namespace = "http://basket.ws.eai.egr/")
public class ChangeBasketViewConfig {

	// Marked required in the schema only. JAXB leaves sessionId or viewConfig null when the
	// element is absent, so neither can be assumed set. Renaming a field means updating propOrder
	// too, or building the JAXB context fails.
	@XmlElement(name = "sessionId", namespace = "", required = true)
	private String sessionId;
	@XmlElement(name = "viewConfig", namespace = "", required = true)
	private WSBasketViewConfig viewConfig;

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
	 * Gets the value of the viewConfig property.
	 * 
	 * @return possible object is {@link WSBasketViewConfig }
	 * 
	 */
	public WSBasketViewConfig getViewConfig() {
		return viewConfig;
	}

	/**
	 * Sets the value of the viewConfig property.
	 * 
	 * @param value
	 *            allowed object is {@link WSBasketViewConfig }
	 * 
	 */
	public void setViewConfig(WSBasketViewConfig value) {
		this.viewConfig = value;
	}

}
