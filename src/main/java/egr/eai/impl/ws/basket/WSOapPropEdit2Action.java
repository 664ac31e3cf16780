/*
 * Web-service form of the second property-edit action variant. It carries a title plus
 * per-property and per-class entries, each with its own state restriction. Each domain
 * PropEditProp and PropEditClass is converted by its wrapper's constructor.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.PropEdit2Action;
import egr.eai.ofml.oap.PropEditClass;
import egr.eai.ofml.oap.PropEditProp;
import egr.generic.Immutable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the XML element order as title, then properties, then propertyClasses.
 */
@XmlType(name = "OAPPropEdit2Action", propOrder = {"title", "properties", "propertyClasses"})
public final class WSOapPropEdit2Action extends WSOapAction {
	// Ctor
	public WSOapPropEdit2Action() {
		this.title = "";
		this.properties = new ArrayList<WSOapPropEditProp>();
		this.propertyClasses = new ArrayList<WSOapPropEditClass>();
	}

	WSOapPropEdit2Action(PropEdit2Action a) {
		super(a);
		this.title = a.getTitle();
		// Each entry becomes a WSOapPropEditProp, which flattens its state restriction into two
		// boolean attributes.
		this.properties = Immutable.map(a.getProperties(), (PropEditProp p) -> new WSOapPropEditProp(p));
		// Class entries are converted the same way, in source order.
		this.propertyClasses = Immutable.map(a.getPropertyClasses(), (PropEditClass p) -> new WSOapPropEditClass(p));
	}

	// Fields
	@XmlElement(required = true)
	public String title;	

	@XmlElement
	public List<WSOapPropEditProp> properties;

	@XmlElement
	public List<WSOapPropEditClass> propertyClasses;
}
