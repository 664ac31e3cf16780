/*
 * Web-service form of a point-list OAP geometry: each domain Vector3 in the source is converted to
 * a WSVector3, in the source order.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.PointListGeometry;
import egr.eai.types.Vector3;
import egr.generic.Immutable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPPointListGeometry")
public final class WSOapPointListGeometry extends WSOapGeometry {
	// Ctor
	public WSOapPointListGeometry() {
		this.points = new ArrayList<WSVector3>();
	}

	WSOapPointListGeometry(PointListGeometry g) {
		super(g);
		// Immutable.map applies the conversion to every point and yields the mapped list.
		this.points = Immutable.map(g.getPoints(), (Vector3 p) -> WSVector3.convert(p));
	}

	// Fields
	@XmlElement
	public List<WSVector3> points;
}
