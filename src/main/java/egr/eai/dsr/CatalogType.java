/*
 * Enumerates the catalog types a package reports through getCatalogType, including None and
 * Unknown.
 */
package egr.eai.dsr;

public enum CatalogType {
	Unknown, None, XCF, OAS;
}
