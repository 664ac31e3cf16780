/*
 * Lists the item kinds stored by the catalog and maps each to its public CatalogItemType.
 * Declaration order matters, because getCatalogItemTypes decodes bit positions and fromOrdinal
 * indexes by position, both against values().
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.CatalogItemType;
import egr.generic.Flags;

enum ItemType {

  Article(CatalogItemType.Article),
  Info(CatalogItemType.Information),
  Graphics(CatalogItemType.Graphics),
  MethodCall(CatalogItemType.MethodCall),
  MetaPlanning(CatalogItemType.MetaPlanning),
  Container(CatalogItemType.Container),
  ;


  private final CatalogItemType m_catItemType;

  ItemType(CatalogItemType catalogItemType) {
    m_catItemType = catalogItemType;
  }


  CatalogItemType getCatalogItemType() {
    return m_catItemType;
  }


  static Flags<CatalogItemType> getCatalogItemTypes(int typeSet) {
    Flags<CatalogItemType> cits = Flags.empty();
    // Bit n selects the n-th constant: e.g. typeSet 5 (bits 1 and 4) yields Article and Graphics,
    // and bits past the last constant are ignored.
    for (int bit = 1, itemIdx = 0; itemIdx < s_values.length; bit <<= 1, itemIdx++) {
      if ((typeSet & bit) != 0) {
        cits = cits.set(s_values[itemIdx].getCatalogItemType());
      }
    }
    return cits;
  }

  static ItemType fromOrdinal(int ordinal) {
    try {
      // Out-of-range ordinals, negatives included, return null instead of throwing.
      return s_values[ordinal];
    } catch (ArrayIndexOutOfBoundsException e) {
      return null;
    }
  }


  private static final ItemType[] s_values = ItemType.values();
}
