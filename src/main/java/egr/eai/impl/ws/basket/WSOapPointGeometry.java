/*
 * Web-service form of a single-point OAP geometry, holding one required position vector converted
 * from the domain point.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.PointGeometry;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPPointGeometry")
public final class WSOapPointGeometry extends WSOapGeometry {
	// Ctor
	public WSOapPointGeometry() {
		this.position = new WSVector3();
	}

	WSOapPointGeometry(PointGeometry g) {
		super(g);

		// WSVector3.convert turns the domain Vector3 into its web-service form.
		this.position = WSVector3.convert(g.getPosition());
	}

	// Fields
	@XmlElement(required = true)
	public WSVector3 position;
}
