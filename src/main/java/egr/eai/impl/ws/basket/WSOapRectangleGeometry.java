/*
 * Web-service form of a rectangle OAP geometry. It carries the vertices, a required raster type, a
 * two-component raster value and the raster points. The vertex and raster lists convert each
 * domain Vector3 in order.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.RasterType;
import egr.eai.ofml.oap.RectangleGeometry;
import egr.eai.types.Vector3;
import egr.generic.Immutable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPRectangleGeometry")
public final class WSOapRectangleGeometry extends WSOapGeometry {	
	// Ctor
	public WSOapRectangleGeometry() {
		// Defaults are empty lists and RasterType.None; rasterValue stays null.
		this.vertices = new ArrayList<WSVector3>();
		this.rasterType = RasterType.None;
		this.rasterPoints = new ArrayList<WSVector3>();
	}

	WSOapRectangleGeometry(RectangleGeometry g) {
		super(g);
		this.vertices = Immutable.map(g.getVertices(), (Vector3 v) -> WSVector3.convert(v));
		this.rasterType = g.getRasterType();
		// Unlike the polyline's scalar raster value, the rectangle uses a 2D vector converted by
		// WSVector2.convert.
		this.rasterValue = WSVector2.convert(g.getRasterValue());
		// Raster points keep the source order, like the vertices.
		this.rasterPoints = Immutable.map(g.getRasterPoints(), (Vector3 v) -> WSVector3.convert(v));
	}

	// Fields
	@XmlElement
	public List<WSVector3> vertices;

	@XmlAttribute(required = true)
	public RasterType rasterType;

	@XmlElement
	public WSVector2 rasterValue;

	@XmlElement
	public List<WSVector3> rasterPoints;
}
