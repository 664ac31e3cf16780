package egr.eai.basket;

/**
 * Basket item type that represents an article that is still in planning phase.
 * Basket items of this type serve as placeholders for a real article/product,
 * and do not have the full meaning of genuine customer article position that
 * is intended to be sent to a vendor!
 */
public interface IPlanningArticleItem {
    /** Returns the position number that this position was assigned when the underlying planning
     * contract was submitted. */
    public String getUserPositionNumber();

    /** Returns the planning ID of the planning contract from which this
     * item derives. */
    public String getPlanningId();
}
