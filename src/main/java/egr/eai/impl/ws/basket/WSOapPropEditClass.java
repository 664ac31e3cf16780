/*
 * Describes one property class in a property-edit action, with the state restriction for that
 * class flattened into visibleOnly and editableOnly attributes.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.PropEditClass;
import egr.eai.ofml.oap.StateRestriction;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPPropEditClass")
public final class WSOapPropEditClass {
	// Ctor
	public WSOapPropEditClass() {
		this.propClass = "";
	}

	WSOapPropEditClass(PropEditClass pec) {
		this.propClass = pec.getPropertyClass();
		// The restriction must be non-null, since both of its getters are called without a check.
		StateRestriction r = pec.getStateRestriction();
		this.visibleOnly = r.getVisibleOnly();
		this.editableOnly = r.getEditableOnly();
	}

	// Fields
	@XmlAttribute(required = true)
	public String propClass;

	@XmlAttribute
	public boolean visibleOnly;

	@XmlAttribute
	public boolean editableOnly;
}
