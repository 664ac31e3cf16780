/*
 * Web-service form of a select-object action, which adds no fields beyond those of WSOapAction.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.Action;
import egr.eai.ofml.oap.SelectObjectAction;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPSelectObjectAction")
public final class WSOapSelectObjectAction extends WSOapAction {
	// Ctor
	public WSOapSelectObjectAction() {
		// Nothing to do
	}

	WSOapSelectObjectAction(SelectObjectAction o) {
		// The cast through Object lets this compile whatever the declared type relation; at run
		// time o must be an Action, or a ClassCastException is thrown.
		super((Action) (Object) o);
	}
}
