/*
 * Web-service form of a translate-object action, holding one required offset vector converted from
 * the domain action.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.TranslateObjectAction;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPTranslateObjectAction")
public final class WSOapTranslateObjectAction extends WSOapAction {
	// Ctor	
	public WSOapTranslateObjectAction() {
		// A zero-argument WSVector3 keeps the required offset non-null by default.
		this.offset = new WSVector3();
	}

	WSOapTranslateObjectAction(TranslateObjectAction a) {
		super(a);
		this.offset = WSVector3.convert(a.getOffset());
	}

	// Fields
	@XmlElement(required = true)
	public WSVector3 offset;
}
