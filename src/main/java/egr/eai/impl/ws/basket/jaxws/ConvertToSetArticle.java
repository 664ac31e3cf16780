package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSOperationMode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Java class for convertToSetArticle complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "convertToSetArticle", namespace = "http://basket.ws.eai.egr/", propOrder = { "sessionId",
		"folderId", "opMode" })
@XmlRootElement(name = "convertToSetArticle", namespace = "http://basket.ws.eai.egr/")
public class ConvertToSetArticle {

	// sessionId and folderId are required only in the generated schema. JAXB does not check them
	// on unmarshal, so either can be null here.
	@XmlElement(name = "sessionId", namespace = "", required = true)
	private String sessionId;
	@XmlElement(name = "folderId", namespace = "", required = true)
	private String folderId;
	// Optional with no default, so opMode is null when the element is absent and any fallback must
	// be chosen by the caller. Its position on the wire is fixed by propOrder.
	@XmlElement(name = "opMode", namespace = "")
	private WSOperationMode opMode;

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
	 * Gets the value of the folderId property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getFolderId() {
		return folderId;
	}

	/**
	 * Sets the value of the folderId property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setFolderId(String value) {
		this.folderId = value;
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

}
