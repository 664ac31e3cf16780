/*
 * Response wrapper for getCatalogItem. It holds exactly one required CatalogItem.
 */
package egr.eai.impl.ws.catalog.jaxws;

import egr.eai.impl.ws.catalog.CatalogItem;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getCatalogItemResponse", namespace = "http://catalog.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCatalogItemResponse", namespace = "http://catalog.ws.eai.egr/")
public class GetCatalogItemResponse {

	/**
	 * "return" is a Java keyword, so the field is named _return while the XML element keeps the
	 * name return.
	 */
	@XmlElement(name = "return", namespace = "", required = true)
	private CatalogItem _return;

	public CatalogItem getReturn() {
		return _return;
	}

	public void setReturn(CatalogItem _return) {
		this._return = _return;
	}
}
