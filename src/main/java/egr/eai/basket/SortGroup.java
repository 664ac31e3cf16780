package egr.eai.basket;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.List;

/** A single sort group.<br>
 *  Group position 0 is reserved for the {@linkplain #DEFAULT_GROUP default group}.
 */
public final class SortGroup {

    /** Constructor.
     *  @param selector The selection criteria which decide whether an item belongs to the group.
     *  @param position The position of the group relative to the others; must not be zero.
     *  @param itemOrder The list of column sort orders within the group.
     */
    public SortGroup (List<SortGroupSelector> selector, int position, List<ColumnSortOrder> itemOrder) {
        // A null list and a null element are both reported as a null argument.
        if (selector == null || selector.contains(null)) {
            throw new NullArgumentException("selector");
        }
        // Zero is rejected so that only DEFAULT_GROUP has position 0. Negative positions are
        // allowed.
        if (position == 0) {
            throw new IllegalArgumentException("position: zero reserved for default group");
        }
        if (itemOrder == null || itemOrder.contains(null)) {
            throw new NullArgumentException("itemOrder");
        }
        m_selector = Immutable.copy(selector);
        m_groupPosition = position;
        m_itemOrder = Immutable.copy(itemOrder);
    }   // (selector, position, itemOrder)

    /** Constructor for the default group.
     */
    private SortGroup () {
        // The default group has no selectors and no item orders.
        m_selector = Immutable.emptyList();
        m_groupPosition = 0;
        m_itemOrder = Immutable.emptyList();
    }

    @Override public boolean equals (Object other) {
        if (!(other instanceof SortGroup)) {
            return false;
        }
        SortGroup castOther = (SortGroup)other;
        // Since the public constructor never produces position 0, DEFAULT_GROUP can equal no group
        // built through that constructor.
        return (m_groupPosition == castOther.m_groupPosition &&
                m_selector.equals(castOther.m_selector) &&
                m_itemOrder.equals(castOther.m_itemOrder));
    }

    /**
     * Uses the same three fields as equals, so groups that are equal share a hash code.
     */
    @Override public int hashCode () {
        int hash = 3;
        hash = 43 * hash + m_selector.hashCode();
        hash = 43 * hash + m_groupPosition;
        hash = 43 * hash + m_itemOrder.hashCode();
        return hash;
    }

    /** The criteria which items must fulfill in order to enter the group.
     *  @return The immutable list of selectors; empty for the default group.
     */
    public List<SortGroupSelector> getSelector () {
        return m_selector;
    }

    /** The group's ordering relative to other groups.
     *  @return The position. Zero is the default group.
     */
    public int getGroupPosition () {
        return m_groupPosition;
    }

    /** Intra-group order configuration.
     *  @return The immutable list of intra-group orders; empty for the default group.
     */
    public List<ColumnSortOrder> getItemOrder () {
        return m_itemOrder;
    }

    /** The selection predicate of the group.
     *  @see #getSelector getSelector
     */
    private final ImmutableList<SortGroupSelector> m_selector;

    /** The group position.
     *  @see #getGroupPosition
     */
    private final int m_groupPosition;

    /** The order over group items.
     *  @see #getItemOrder
     */
    private final ImmutableList<ColumnSortOrder> m_itemOrder;

    /** Constant for the default group. */
    public static final SortGroup DEFAULT_GROUP = new SortGroup();

}   // SortGroup
