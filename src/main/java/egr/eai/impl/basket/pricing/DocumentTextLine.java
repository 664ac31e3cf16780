/*
 * Text line of a document calculation; it only fixes the calculation type and the XML element tag.
 */
package egr.eai.impl.basket.pricing;

final class DocumentTextLine extends AggregateTextLine {

    DocumentTextLine (DocumentCalculation calc, PricingProcedureLine pl) {
        super(calc, pl, pl.getKey());
    }

    
    @Override
    public DocumentCalculation getCalculation () {
        return getDocumentCalculation();
    }

    
    @Override
    protected String getElementTag () { return "docTextLine"; }

}
