/*
 * Text row of an item group, exposing the group's calculation; like the other aggregate lines, it
 * has no element tag.
 */
package egr.eai.impl.basket.pricing;

final class ItemGroupTextLine extends AggregateTextLine {

    private final ItemGroupCalculation m_groupCalc;

    ItemGroupTextLine(ItemGroupCalculation groupCalc, PricingProcedureLine tmpl) {
        super(groupCalc.getDocumentCalculation(), tmpl, tmpl.getKey());
        m_groupCalc = groupCalc;
    }

    @Override
    public ItemGroupCalculation getCalculation() {
        return m_groupCalc;
    }

    @Override
    protected String getElementTag() {
        throw new AssertionError();
    }
}
