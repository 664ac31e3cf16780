/*
 * Document-level break line built from a pricing procedure line and keyed by that line's key,
 * written under the element tag "docBreakLine".
 */
package egr.eai.impl.basket.pricing;

final class DocumentBreakLine extends AggregateBreakLine
{
    DocumentBreakLine(DocumentCalculation calculation, PricingProcedureLine procedureLine)
    {
        super(calculation, procedureLine, procedureLine.getKey());
    }
    
    @Override
    public DocumentCalculation getCalculation()
    {
        return getDocumentCalculation();
    }
    
    @Override
    protected String getElementTag()
    {
        return "docBreakLine";
    }
}
