/*
 * Represents a property-change action for the web service: the change type, the property key and
 * the new value, all required string or enum attributes. The base WSOapAction constructor copies
 * the common action data first.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.PropChangeAction;
import egr.eai.ofml.oap.PropChangeType;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPPropChangeAction")
public final class WSOapPropChangeAction extends WSOapAction {
	// Ctor
	public WSOapPropChangeAction() {
		this.type = PropChangeType.Value;
		this.property = "";
		this.value = "";
	}

	WSOapPropChangeAction(PropChangeAction a) {
		super(a);
		this.type = a.getPropChangeType();
		// The XML attribute is named property but holds the domain action's property key.
		this.property = a.getPropertyKey();
		this.value = a.getValue();
	}

	// Fields
	@XmlAttribute(required = true)
	public PropChangeType type;

	@XmlAttribute(required = true)
	public String property;

	@XmlAttribute(required = true)
	public String value;
}
