/*
 * Binds oapProcessActionsResponse, which returns a list of WSOapActionResult entries.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSOapActionResult;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "oapProcessActionsResponse", namespace="http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "oapProcessActionsResponse", namespace="http://basket.ws.eai.egr/")
public class OapProcessActionsResponse {

	/**
	 * Marshalled as repeated unqualified "return" elements in list order. Unmarshalling appends
	 * them in document order, so the reader sees the same order.
	 */
	@XmlElement(name = "return", namespace="")
	private List<WSOapActionResult> _return;

	public List<WSOapActionResult> getReturn() {
		return this._return;
	}

	public void setReturn(List<WSOapActionResult> _return) {
		this._return = _return;
	}

}
