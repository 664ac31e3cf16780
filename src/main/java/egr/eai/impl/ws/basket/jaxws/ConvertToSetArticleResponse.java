package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Java class for convertToSetArticleResponse complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "convertToSetArticleResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "convertToSetArticleResponse", namespace = "http://basket.ws.eai.egr/")
public class ConvertToSetArticleResponse {

	/**
	 * required=true marks the element mandatory in the schema, yet a null value still marshals by
	 * leaving it out. The name avoids the reserved word return.
	 */
	@XmlElement(name = "return", namespace = "", required = true)
	private String _return;

	/**
	 * Gets the value of the return property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getReturn() {
		return _return;
	}

	public void setReturn(String value) {
		this._return = value;
	}

}
