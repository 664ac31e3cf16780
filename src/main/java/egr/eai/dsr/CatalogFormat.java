/*
 * Enumerates the catalog data formats a package can report, including Unknown.
 */
package egr.eai.dsr;

public enum CatalogFormat {
    Unknown, CSV, EBASE, DBF, SQLITE3;
}
