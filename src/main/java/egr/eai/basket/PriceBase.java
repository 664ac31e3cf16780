package egr.eai.basket;

/** Indicates how a price is conceptually related to the articles described by a basket
 *  item. */
public enum PriceBase {
    /** indicates purchase price */
    PurchasePrice,
    /** indicates sales price */
    SalesPrice
}
