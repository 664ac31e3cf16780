/*
 * Describes one property in a property-edit action: its key as propName plus visibleOnly and
 * editableOnly flags taken from its state restriction.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.PropEditProp;
import egr.eai.ofml.oap.StateRestriction;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPPropEditProp")
public final class WSOapPropEditProp {
	// Ctor
	public WSOapPropEditProp() {
		this.propName = "";
	}

	WSOapPropEditProp(PropEditProp p) {
		this.propName = p.getPropertyKey();
		// The state restriction is dereferenced directly, so it must not be null.
		StateRestriction r = p.getStateRestriction();
		this.visibleOnly = r.getVisibleOnly();
		this.editableOnly = r.getEditableOnly();
	}

	// Fields
	@XmlAttribute(required = false)
	public String propClass;

	@XmlAttribute(required = true)
	public String propName;

	@XmlAttribute
	public boolean visibleOnly;

	@XmlAttribute
	public boolean editableOnly;
}
