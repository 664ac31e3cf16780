/*
 * Binds pasteContainerResponse, which returns one PasteContainerResult in an unqualified "return"
 * child.
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.PasteContainerResult;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "pasteContainerResponse", namespace="http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pasteContainerResponse", namespace="http://basket.ws.eai.egr/")
public class PasteContainerResponse {

	/**
	 * PasteResponse returns a list of strings, but this reply carries a single structured result.
	 * The element is optional, so an absent one unmarshals to null.
	 */
	@XmlElement(name = "return", namespace="")
	private PasteContainerResult _return;

	public PasteContainerResult getReturn() {
		return this._return;
	}

	public void setReturn(PasteContainerResult _return) {
		this._return = _return;
	}

}
