/*
 * Immutable result of an article lookup that pairs a catalog with the node key found in it and an
 * integer match weight. Both the catalog and the key must be non-null.
 */
package egr.eai.product.catalog;

import egr.generic.NullArgumentException;

public final class ArticleLookupResult {
  private final ICatalog m_catalog;
  private final ICatalogNodeKey m_nodeKey;
  /**
   * No range or sign is enforced, so any int is accepted, including zero and negative values.
   */
  private final int m_matchWeight;

  public ArticleLookupResult(final ICatalog catalog, final ICatalogNodeKey nodeKey, final int matchWeight) {
    if (catalog == null) {
      throw new NullArgumentException("catalog");
    }
    if (nodeKey == null) {
      throw new NullArgumentException("nodeKey");
    }
    m_catalog = catalog;
    m_nodeKey = nodeKey;
    m_matchWeight = matchWeight;
  }

  public ICatalog getCatalog() {
    return m_catalog;
  }

  public ICatalogNodeKey getNodeKey() {
    return m_nodeKey;
  }

  public int getMatchWeight() {
    return m_matchWeight;
  }
}
