/*
 * Binds the moveItemsResponse root element in the basket namespace to one WSMoveItemsResult,
 * carried as an unqualified child named "return".
 */
package egr.eai.impl.ws.basket.jaxws;

import egr.eai.impl.ws.basket.WSMoveItemsResult;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "moveItemsResponse", namespace="http://basket.ws.eai.egr/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "moveItemsResponse", namespace="http://basket.ws.eai.egr/")
public class MoveItemsResponse {

	/**
	 * The field has a leading underscore because return is a Java keyword. The XML name stays
	 * "return", and required=true makes it mandatory in a generated schema.
	 */
	@XmlElement(name = "return", namespace="", required = true)
	private WSMoveItemsResult _return;

	public WSMoveItemsResult getReturn() {
		return _return;
	}

	public void setReturn(WSMoveItemsResult _return) {
		this._return = _return;
	}

}
