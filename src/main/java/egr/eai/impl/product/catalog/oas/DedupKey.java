/*
 * Identifies a catalog node for search deduplication by catalog id, catalog package id and node
 * key. Keys are equal only when all three parts are equal, and the hash folds the three part
 * hashes together with multiplier 15.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.ICatalogNodeKey;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;

record DedupKey(CatalogId catId, PackageId catPkgId, ICatalogNodeKey nodeKey) {
  public boolean equals(Object other) {
    if (other instanceof DedupKey otherKey) {
      return (catId.equals(otherKey.catId) && catPkgId.equals(otherKey.catPkgId) &&
              nodeKey.equals(otherKey.nodeKey));
    } else {
      return false;
    }
  }

  public int hashCode() {
    return ((catId.hashCode() * 15 + catPkgId.hashCode()) * 15 + nodeKey.hashCode());
  }
}
