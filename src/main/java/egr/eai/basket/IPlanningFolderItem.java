package egr.eai.basket;

/**
 * Basket item type that represents a planning folder that is still in
 * planning phase. Basket items of this type serve as placeholders for a
 * real folder and do not have the full meaning of a genuine customer
 * folder that is intended to be sent to a vendor!
 */
public interface IPlanningFolderItem {
    /** Returns the planning ID of the planning contract from which
     * this item derives. */
    public String getPlanningId();
}
