/*
 * Response wrapper for getCatalogPath. Each string in the list appears as a repeated, unqualified
 * return element.
 */
package egr.eai.impl.ws.catalog.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getCatalogPathResponse", namespace = "http://catalog.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCatalogPathResponse", namespace = "http://catalog.ws.eai.egr/")
public class GetCatalogPathResponse {

	/**
	 * The element is optional, so _return can be null when the response has no entries.
	 */
	@XmlElement(name = "return", namespace = "")
	private List<String> _return;

	public List<String> getReturn() {
		return _return;
	}

	public void setReturn(List<String> _return) {
		this._return = _return;
	}
}
