/*
 * Gives the JAXB base type for geometries. XmlSeeAlso makes JAXB aware of its four subclasses, and
 * the static convert picks the subclass that matches the runtime type of a source Geometry.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.Geometry;
import egr.eai.ofml.oap.PointGeometry;
import egr.eai.ofml.oap.PointListGeometry;
import egr.eai.ofml.oap.PolyLineGeometry;
import egr.eai.ofml.oap.RectangleGeometry;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPGeometry")
@XmlSeeAlso({ WSOapPointGeometry.class, WSOapPointListGeometry.class, WSOapPolyLineGeometry.class, WSOapRectangleGeometry.class })
public class WSOapGeometry {

  public WSOapGeometry() {
  }

  // The argument is ignored here; subclass constructors call this and then read their own geometry
  // data.
  protected WSOapGeometry(final Geometry geometry) {
  }

  // The instanceof checks are tried in order, and the first match wins. A geometry of a type not
  // listed becomes a plain WSOapGeometry that carries no data, and null stays null.
  static WSOapGeometry convert(final Geometry geometry) {
    if (geometry == null) {
      return (null);
    } else if (geometry instanceof PointGeometry) {
      return (new WSOapPointGeometry((PointGeometry) geometry));
    } else if (geometry instanceof PointListGeometry) {
      return (new WSOapPointListGeometry((PointListGeometry) geometry));
    } else if (geometry instanceof PolyLineGeometry) {
      return (new WSOapPolyLineGeometry((PolyLineGeometry) geometry));
    } else if (geometry instanceof RectangleGeometry) {
      return (new WSOapRectangleGeometry((RectangleGeometry) geometry));
    } else {
      return (new WSOapGeometry());
    }
  }

}
