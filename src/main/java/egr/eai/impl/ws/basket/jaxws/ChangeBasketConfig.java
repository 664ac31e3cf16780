package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSBasketConfig;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Java class for changeBasketConfig complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "changeBasketConfig", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId",
		"basketConfig" })
@XmlRootElement(name = "changeBasketConfig", namespace = "http://basket.ws.eai.egr/")
public class ChangeBasketConfig {

	// Both elements are marked required, but that only affects the schema. An unmarshalled request
	// can still hold null in either field, so the handler has to check them. Element order on the
	// wire follows propOrder, which must name every field.
	@XmlElement(name = "sessionId", namespace = "", required = true)
	private String sessionId;
	@XmlElement(name = "basketConfig", namespace = "", required = true)
	private WSBasketConfig basketConfig;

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
	 * Gets the value of the basketConfig property.
	 * 
	 * @return possible object is {@link WSBasketConfig }
	 * 
	 */
	public WSBasketConfig getBasketConfig() {
		return basketConfig;
	}

	/**
	 * Sets the value of the basketConfig property.
	 * 
	 * @param value
	 *            allowed object is {@link WSBasketConfig }
	 * 
	 */
	public void setBasketConfig(WSBasketConfig value) {
		this.basketConfig = value;
	}

}
