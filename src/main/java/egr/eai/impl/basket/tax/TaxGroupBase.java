/*
 * Holds a tax group's id, default type and category ids, and an immutable list of ordered taxes.
 * addTax builds a new list for every insertion. It allows at most one tax per type id and keeps
 * the list in descending order of getOrder.
 */
package egr.eai.impl.basket.tax;

import egr.eai.basket.tax.ITaxGroup;
import egr.eai.basket.tax.OrderedTax;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Strings;

import java.util.List;

abstract
class
TaxGroupBase
        implements ITaxGroup
{
    private final String m_id;
    private ImmutableList<OrderedTax> m_taxes;
    private final String m_defaultTypeId;
    private final String m_defaultCategoryId;

    protected TaxGroupBase(String id, String defaultTypeId,
                           String defaultCategoryId)
    {
        assert !Strings.gIsNullOrEmpty(id);
        assert defaultTypeId != null;
        assert defaultCategoryId != null;
        // The default type and default category are either both empty or both set.
        assert defaultTypeId
                       .isEmpty() == defaultCategoryId.isEmpty();

        m_id = id;
        m_taxes = Immutable.emptyList();
        m_defaultTypeId = defaultTypeId;
        m_defaultCategoryId = defaultCategoryId;
    }

    /**
     * Copies another group, taking a snapshot of its tax list.
     */
    protected TaxGroupBase(ITaxGroup group)
    {
        m_id = group.getId();
        m_taxes = Immutable.copy(group.getTaxes());
        m_defaultTypeId = group.getDefaultTypeId();
        m_defaultCategoryId = group.getDefaultCategoryId();
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    @Override
    public List<OrderedTax> getTaxes()
    {
        return m_taxes;
    }

    @Override
    public String getDefaultTypeId()
    {
        return m_defaultTypeId;
    }

    @Override
    public String getDefaultCategoryId()
    {
        return m_defaultCategoryId;
    }

    /**
     * Returns false, leaving the list unchanged, when a tax of the same type is already present.
     * Otherwise it inserts before the first tax with a lower order, after any taxes with an equal
     * order. Example: orders [5, 3] plus a tax of order 4 give [5, 4, 3]; adding another tax of
     * order 3 then places it last.
     */
    final boolean addTax(OrderedTax tax)
    {
        for (OrderedTax t : m_taxes)
        {
            if (t.getTypeId().equals(tax.getTypeId()))
            {
                return false;
            }
        }

        {
            int i, last;
            OrderedTax[] taxes = new OrderedTax[(last = m_taxes.size()) + 1];

            // The array has one spare slot, so toArray fills the first `last` slots in place and
            // the spare slot stays free for the new tax.
            taxes = m_taxes.toArray(taxes);

            for (i = 0; i < last; ++i)
            {
                if (taxes[i].getOrder() < tax.getOrder())
                {
                    break;
                }
            }

            if (i < last)
            {
                System.arraycopy(taxes, i, taxes, i + 1, last - i);
            }

            taxes[i] = tax;
            m_taxes = Immutable.wrap(taxes);
        }

        return true;
    }
}
