package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSArticleImageGroup;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Java class for computeArticleImageGroupsResponse complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "computeArticleImageGroupsResponse", namespace = "http://basket.ws.eai.egr/")
@XmlRootElement(name = "computeArticleImageGroupsResponse", namespace = "http://basket.ws.eai.egr/")
public class ComputeArticleImageGroupsResponse {

	/**
	 * Named _return because return is reserved in Java. A null list and an empty list both write
	 * no element, so the client sees the same thing for either.
	 */
	@XmlElement(name = "return", namespace = "")
	private List<WSArticleImageGroup> _return;

	/**
	 * Gets the value of the return property.
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link WSArticleImageGroup }
	 * 
	 * 
	 */
	public List<WSArticleImageGroup> getReturn() {
		return _return;
	}

	public void setReturn(List<WSArticleImageGroup> result) {
		_return = result;
	}

}
