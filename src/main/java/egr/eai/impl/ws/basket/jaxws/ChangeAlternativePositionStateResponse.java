package egr.eai.impl.ws.basket.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Java class for changeAlternativePositionStateResponse complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "changeAlternativePositionStateResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "changeAlternativePositionStateResponse", namespace = "http://basket.ws.eai.egr/")
public class ChangeAlternativePositionStateResponse {

	/**
	 * The field is named _return because return is a Java keyword, while the XML name stays
	 * "return". Being primitive, it is always marshalled and is false by default.
	 */
	@XmlElement(name = "return", namespace = "")
	private boolean _return;

	/**
	 * Gets the value of the return property.
	 * 
	 */
	public boolean isReturn() {
		return _return;
	}

	/**
	 * Sets the value of the return property.
	 * 
	 */
	public void setReturn(boolean value) {
		this._return = value;
	}

}
