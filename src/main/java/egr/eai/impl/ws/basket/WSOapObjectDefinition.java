/*
 * Wraps an OAP object definition, meaning its category and argument list, for XML output. The
 * static convert turns a null definition into null and otherwise copies both values.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.ObjectCategory;
import egr.eai.ofml.oap.ObjectDefinition;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPObjectDefinition")
public final class WSOapObjectDefinition {
	// Ctor
	public WSOapObjectDefinition() {
		this.category = ObjectCategory.Self;
		this.arguments = new ArrayList<String>();
	}

	private WSOapObjectDefinition(ObjectDefinition d) {
		this.category = d.getCategory();
		// The argument list is stored as getArguments returns it, without mapping its elements.
		this.arguments = d.getArguments();
	}

	// Fields
	@XmlAttribute(required = true)
	public ObjectCategory category;

	@XmlElement
	public List<String> arguments;

	// Methods
	static WSOapObjectDefinition convert(ObjectDefinition d) {
		return (d != null) ? new WSOapObjectDefinition(d) : null;
	}
}
