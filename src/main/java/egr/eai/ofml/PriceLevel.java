package egr.eai.ofml;

/**
 * Level of a price.
 */
public enum PriceLevel
{
    /**
     * Declaration order fixes ordinal() and the natural ordering. Reordering changes both.
     */
    Undefined, Base, Extra, Discount, Total
}
