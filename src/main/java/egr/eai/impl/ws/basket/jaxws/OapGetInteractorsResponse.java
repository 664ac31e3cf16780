/*
 * Binds oapGetInteractorsResponse, which returns a list of WSOapInteractor values.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSOapInteractor;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "oapGetInteractorsResponse", namespace="http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "oapGetInteractorsResponse", namespace="http://basket.ws.eai.egr/")
public class OapGetInteractorsResponse {

	/**
	 * Each list entry is marshalled as its own unqualified "return" element. An empty list and a
	 * null list therefore both produce a response with no children, and a reader can't tell them
	 * apart.
	 */
	@XmlElement(name = "return", namespace="")
	private List<WSOapInteractor> _return;

	public List<WSOapInteractor> getReturn() {
		return this._return;
	}

	public void setReturn(List<WSOapInteractor> _return) {
		this._return = _return;
	}

}
