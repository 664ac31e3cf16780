/*
 * Web-service form of the first property-edit action variant. It carries a title, plain lists of
 * property and class names, and one state restriction for the whole action, expressed as
 * visibleOnly and editableOnly flags.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.PropEditAction;
import egr.eai.ofml.oap.StateRestriction;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPPropEditAction")
public final class WSOapPropEditAction extends WSOapAction {
	// Ctor
	public WSOapPropEditAction() {
		this.title = "";
		this.properties = new ArrayList<String>();
		this.propertyClasses = new ArrayList<String>();
	}

	WSOapPropEditAction(PropEditAction a) {
		super(a);
		this.title = a.getTitle();
		// Both name lists are stored as the action returns them, with no per-element conversion.
		this.properties = a.getProperties();
		this.propertyClasses = a.getClasses();
		// The action's StateRestriction is read once and split into the two flags;
		// getStateRestriction must not return null here.
		StateRestriction r = a.getStateRestriction();
		this.visibleOnly = r.getVisibleOnly();
		this.editableOnly = r.getEditableOnly();
	}

	// Fields
	@XmlElement(required = true)
	public String title;

	@XmlElement
	public List<String> properties;

	@XmlElement
	public List<String> propertyClasses;

	/**
	 * The no-arg constructor leaves both flags at false.
	 */
	@XmlAttribute
	public boolean visibleOnly;

	@XmlAttribute
	public boolean editableOnly;
}
