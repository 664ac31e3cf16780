/*
 * Geometry kind names, bound to the XML type OAPGeometryType through JAXB.
 */
package egr.eai.ofml.oap;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPGeometryType")
public enum GeometryType
{
    Point,
    Points,
    PolyLine,
    Rectangle
}
