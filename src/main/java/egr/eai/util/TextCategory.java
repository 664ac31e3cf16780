/*
 * Three fixed categories of text, with no behavior attached.
 */
package egr.eai.util;

public enum TextCategory {
    Application,
    ProductData,
    Catalog
}
