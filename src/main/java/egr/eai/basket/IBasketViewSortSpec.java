package egr.eai.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.types.CollatorDecomposition;
import egr.eai.types.CollatorStrength;

import java.util.List;

/**
 * Interface of a sort specification for a basket view.
 */
public interface IBasketViewSortSpec {

    /**
     * Gets the sort groups.
     */
    List<SortGroup> getSortGroups();

    /**
     * Sets the sort groups.
     *
     * @throws ReadOnlyException if the sort specification is read-only,
     *           i.e. if basket view configuration is read-only.
     * @throws ArgumentException if a column is invalid or not sortable.
     */
    void setSortGroups(List<SortGroup> sortGroups) throws ReadOnlyException, ArgumentException;

    /**
     * Checks whether a sort specification is valid.
     * Does not modify the sort specification.
     *
     * @return List of invalid sort groups.
     *         All sort groups that are not contained in this list are accepted by
     *         {@link #setSortGroups}.
     */
    List<SortGroup> checkSortGroups(List<SortGroup> sortGroups) throws ArgumentException;

    /**
     * Gets the collator strength to use for sorting.
     */
    CollatorStrength getCollatorStrength();

    /**
     * Sets the collator strength to use for sorting.
     *
     * @throws ReadOnlyException if this property is read-only.
     */
    void setCollatorStrength(CollatorStrength value) throws ReadOnlyException;

    /**
     * Gets the collator decomposition to use for sorting.
     */
    CollatorDecomposition getCollatorDecomposition();

    /**
     * Sets the collator decomposition to use for sorting.
     *
     * @throws ReadOnlyException if this property is read-only.
     */
    void setCollatorDecomposition(CollatorDecomposition value) throws ReadOnlyException;

    /**
     * Checks whether the given column is referenced in the sort orders.
     */
    boolean isColumnReferenced(ColumnId columnId);
}
