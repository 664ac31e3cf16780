package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Java class for copyResponse complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "copyResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "copyResponse", namespace = "http://basket.ws.eai.egr/")
public class CopyResponse {

	/**
	 * Named _return to avoid the Java keyword. Because it is required only in the schema, a null
	 * value simply leaves the element out of the response.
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
