/*
 * Binds pasteResponse, whose result is a list of strings.
 */
package egr.eai.impl.ws.basket.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "pasteResponse", namespace="http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pasteResponse", namespace="http://basket.ws.eai.egr/")
public class PasteResponse {

	/**
	 * Each string is written as its own unqualified "return" element, so a result of three strings
	 * appears as three sibling return elements in list order.
	 */
	@XmlElement(name = "return", namespace="")
	private List<String> _return;

	public List<String> getReturn() {
		return this._return;
	}

	public void setReturn(List<String> _return) {
		this._return = _return;
	}

}
