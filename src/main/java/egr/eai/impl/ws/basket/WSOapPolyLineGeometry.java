/*
 * Web-service form of a polyline OAP geometry. It carries the definition points, a required raster
 * type, an optional scalar raster value and the raster points. Both point lists are built by
 * converting each domain Vector3 in order.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.PolyLineGeometry;
import egr.eai.ofml.oap.RasterType;
import egr.eai.types.Vector3;
import egr.generic.Immutable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPPolyLineGeometry")
public final class WSOapPolyLineGeometry extends WSOapGeometry {
	// Ctor
	public WSOapPolyLineGeometry() {
		// Defaults are empty point lists and RasterType.None; rasterValue stays null here.
		this.definitionPoints = new ArrayList<WSVector3>();
		this.rasterType = RasterType.None;
		this.rasterPoints = new ArrayList<WSVector3>();
	}

	WSOapPolyLineGeometry(PolyLineGeometry g) {
		super(g);
		this.definitionPoints = Immutable.map(g.getDefinitionPoints(), (Vector3 p) -> WSVector3.convert(p));
		this.rasterType = g.getRasterType();
		// rasterValue is a nullable Double, so when it is null the element is left out of the XML.
		this.rasterValue = g.getRasterValue();
		// Raster points are converted the same way as the definition points, keeping their order.
		this.rasterPoints = Immutable.map(g.getRasterPoints(), (Vector3 p) -> WSVector3.convert(p));
	}

	// Fields
	@XmlElement
	public List<WSVector3> definitionPoints;

	@XmlAttribute(required = true)
	public RasterType rasterType;

	@XmlElement
	public Double rasterValue;

	@XmlElement
	public List<WSVector3> rasterPoints;
}
