/*
 * Base web-service type for OAP placements, listing its two subtypes so JAXB can marshal them in
 * its place. convert picks the subtype that matches the domain placement.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.AttachAreasPlacement;
import egr.eai.ofml.oap.DataDefinedPlacement;
import egr.eai.ofml.oap.Placement;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPPlacement")
@XmlSeeAlso({ WSOapAttachAreasPlacement.class, WSOapDataDefinedPlacement.class })
public class WSOapPlacement {
	// Ctor
	public WSOapPlacement() {
		// Nothing to do
	}

	// The source placement is ignored here; subclasses pass it up and copy their own fields.
	protected WSOapPlacement(Placement p) {
		// Nothing to do
	}

	// Methods
	static WSOapPlacement convert(Placement p) {
		if (p == null) return null;

		// DataDefinedPlacement is tested before AttachAreasPlacement; any other placement yields a
		// bare WSOapPlacement with no fields.
		if (p instanceof DataDefinedPlacement)
			return new WSOapDataDefinedPlacement((DataDefinedPlacement)p);

		if (p instanceof AttachAreasPlacement)
			return new WSOapAttachAreasPlacement((AttachAreasPlacement)p);

		return new WSOapPlacement();
	}
}
