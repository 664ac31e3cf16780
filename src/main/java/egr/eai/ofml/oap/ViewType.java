package egr.eai.ofml.oap;

import javax.xml.bind.annotation.XmlType;

/**
 * Defines how an inventory is displayed by an application: as a list
 * or as an image tile view.
 */
@XmlType(name="OAPViewType")
public enum ViewType {
  /**
   * JAXB writes the constant names as the XML values, so renaming one changes the accepted values.
   */
  List, Tile;
}
