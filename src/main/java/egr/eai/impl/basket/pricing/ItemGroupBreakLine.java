/*
 * Ties a calculation break line to an item group calculation: the base class receives the document
 * calculation and the procedure line's own key, while this class keeps the group and returns it
 * from getCalculation.
 */
package egr.eai.impl.basket.pricing;

/**
 * Calculation break line of an item group calculation.
 */

final class ItemGroupBreakLine extends AggregateBreakLine
{
  //=========================================================================//
  // INSTANCE DATA                                                           //
  //=========================================================================//

  private final ItemGroupCalculation m_groupCalc;

  //=========================================================================//
  // CONSTRUCTORS                                                            //
  //=========================================================================//

  ItemGroupBreakLine(ItemGroupCalculation groupCalc, PricingProcedureLine procLine)
  {
    // The key comes from the procedure line itself, so callers supply no separate line key.
    super(groupCalc.getDocumentCalculation(), procLine, procLine.getKey());
    m_groupCalc = groupCalc;
  }

  //=========================================================================//
  // IMPLEMENTATION - general information                                    //
  //=========================================================================//

  @Override
  public ItemGroupCalculation getCalculation()
  {
    // Returns the group given at construction, not the document calculation passed to the base
    // class.
    return m_groupCalc;
  }

  //=========================================================================//
  // IMPLEMENTATION - implementation of AggregateBreakLine                   //
  //=========================================================================//

  @Override
  /*override*/ protected String getElementTag()
  {
    // This is a throw statement rather than an assert, so any request for the tag fails even when
    // assertions are disabled.
    throw new AssertionError();     // never written to XML
  }
}
