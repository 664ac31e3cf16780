/*
 * Catalog item kinds, each of which doubles as a single bit flag so that sets of kinds fit in one
 * Flags value.
 */
package egr.eai.product.catalog;

import egr.generic.Flag;
import egr.generic.Flags;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CatalogItemType")
public enum CatalogItemType implements Flag<CatalogItemType> {
  Undefined,
  CatalogView,
  Folder,
  Article,
  Information,
  Graphics,
  MethodCall,
  MetaPlanning,
  Container;

  /**
   * One bit per ordinal: Undefined is 1, Folder is 4 and Container is 256. Reordering or inserting
   * constants changes these values.
   */
  private final int m_value = 1 << ordinal();
  private final Flags<CatalogItemType> m_flags = new Flags<>(this);

  @Override
  public int value() {
    return m_value;
  }

  @Override
  public Flags<CatalogItemType> flags() {
    return m_flags;
  }
}
