/*
 * Binds oapGetActionDataResponse, which wraps one WSOapAction in an unqualified "return" child.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSOapAction;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "oapGetActionDataResponse", namespace="http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "oapGetActionDataResponse", namespace="http://basket.ws.eai.egr/")
public class OapGetActionDataResponse {

	/**
	 * Unlike MoveItemsResponse, this element isn't marked required. The schema therefore lets it
	 * be omitted, and an absent element unmarshals to a null return.
	 */
	@XmlElement(name = "return", namespace="")
	private WSOapAction _return;

	public WSOapAction getReturn() {
		return this._return;
	}

	public void setReturn(WSOapAction _return) {
		this._return = _return;
	}

}
