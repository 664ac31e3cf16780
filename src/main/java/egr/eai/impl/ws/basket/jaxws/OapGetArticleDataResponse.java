/*
 * Binds oapGetArticleDataResponse, which holds one WSOapArticleData as the unqualified child
 * "return". JAXB fills the field directly on unmarshal and bypasses setReturn.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSOapArticleData;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "oapGetArticleDataResponse", namespace="http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "oapGetArticleDataResponse", namespace="http://basket.ws.eai.egr/")
public class OapGetArticleDataResponse {

	/**
	 * The element is optional in the schema and may be missing, in which case getReturn yields
	 * null and callers have to check for it.
	 */
	@XmlElement(name = "return", namespace="")
	private WSOapArticleData _return;

	public WSOapArticleData getReturn() {
		return _return;
	}

	public void setReturn(WSOapArticleData _return) {
		this._return = _return;
	}

}
