package egr.eai.basket;

/** Options controlling the movement of basket items. */
public final class MoveItemsOptions {

    /** Indicates whether the structure of the relocated subtrees must be
     *  preserved (false) or flattened (true). */
    public boolean flat;

    /** Indicates that the items must not be modified. */
    public boolean doNotModify;

}   // MoveItemsOptions
