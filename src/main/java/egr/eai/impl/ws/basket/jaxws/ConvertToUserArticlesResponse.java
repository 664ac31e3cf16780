package egr.eai.impl.ws.basket.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Java class for convertToUserArticlesResponse complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "convertToUserArticlesResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "convertToUserArticlesResponse", namespace = "http://basket.ws.eai.egr/")
public class ConvertToUserArticlesResponse {

	/**
	 * Holds the result under the element name "return". A null list and an empty list both produce
	 * no element, so a client cannot distinguish them.
	 */
	@XmlElement(name = "return", namespace = "")
	private List<String> _return;

	/**
	 * Gets the value of the return property.
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link String }
	 * 
	 * 
	 */
	public List<String> getReturn() {
		return _return;
	}

	public void setReturn(List<String> result) {
		this._return = result;
	}

}
