/*
 * Raster forms that PolyLineGeometry and RectangleGeometry use to select their raster data.
 */
package egr.eai.ofml.oap;

import javax.xml.bind.annotation.XmlType;

@XmlType(name="OAPRasterType")
public enum RasterType
{
    None,
    Fixed,
    List,
}
