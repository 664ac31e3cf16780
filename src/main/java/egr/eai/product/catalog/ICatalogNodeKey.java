/*
 * Comparable identifier of a catalog node. equals, hashCode, toString and compareTo are redeclared
 * for implementations to define.
 */
package egr.eai.product.catalog;

public interface ICatalogNodeKey extends Comparable<ICatalogNodeKey> {
  @Override
  boolean equals(Object other);

  @Override
  int hashCode();

  @Override
  String toString();

  @Override
  int compareTo(ICatalogNodeKey other);
}
