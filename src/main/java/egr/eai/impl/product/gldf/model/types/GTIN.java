/*
 * A string element with the tag GTIN and no rules beyond those of its base.
 */
package egr.eai.impl.product.gldf.model.types;

/**
 * The Global Trade Item Number of a product or light source.
 */
public final class GTIN extends XMLStringElement {

    public static final String TAG_NAME = "GTIN";

}
