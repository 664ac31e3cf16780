/*
 * Converts an AttachArea into a JAXB object holding its id, geometry, optional cursor position and
 * the ids of linked areas. The instance initializer gives the no-argument constructor used by JAXB
 * non-null values for the required id and geometry.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.AttachArea;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPAttachArea")
public final class WSOapAttachArea {

  @XmlAttribute(required = true)
  public String id;

  @XmlElement(required = true)
  public WSOapGeometry geometry;

  @XmlElement
  public WSVector3 cursorPosition;

  @XmlElement
  public List<String> linkedAreas;

  {
    this.id = "";
    this.geometry = new WSOapGeometry();
    this.linkedAreas = new ArrayList<>();
  }

  public WSOapAttachArea() {
  }

  private WSOapAttachArea(AttachArea attachArea) {
    this.id = attachArea.getId();
    // WSOapGeometry.convert picks the matching JAXB subclass for the concrete geometry type. It
    // returns null for a null geometry, even though the geometry element is required.
    this.geometry = WSOapGeometry.convert(attachArea.getGeometry());
    this.cursorPosition = WSVector3.convert(attachArea.getCursorPosition());
    // The list of linked area ids is stored as returned, without a copy being made here.
    this.linkedAreas = attachArea.getLinkedAreas();
  }

  /**
   * Converts an {@link AttachArea} to a {@link WSOapAttachArea}.
   * <p>
   * This method returns <code>null</code> if {@code area} is <code>null</code>.
   */
  static WSOapAttachArea convert(AttachArea area) {
    return (area == null ? null : new WSOapAttachArea(area));
  }

}
