/*
 * Carries a message action's text to the web service, adding it to the fields the WSOapAction base
 * constructor copies.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.MessageAction;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPMessageAction", propOrder = "text")
public final class WSOapMessageAction extends WSOapAction {
	// Ctor
	public WSOapMessageAction() {
		// An empty string keeps the required text element non-null on beans built without a source
		// action.
		this.text = "";
	}

	WSOapMessageAction(MessageAction a) {
		super(a);
		this.text = a.getText();
	}

	// Fields
	@XmlElement(required = true)
	public String text;
}
