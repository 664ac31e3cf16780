/*
 * Scales a price by a fixed factor, then rounds it with the first rounding rule filed under the
 * formula's rounding index; FormulaTable creates instances and ArticlePriceBuilder calls apply.
 */
package egr.eai.impl.product.ppr;

import egr.eai.product.ppr.OfmlPPrDatabaseException;
import egr.eai.product.ppr.OfmlPPrInvalidDataException;
import egr.epr.ieee754.Decimal64;
import egr.generic.db.GDbRecord;

/**
 * Implements the calculation of OFML price profile scaling formulas.
 **/
final class Formula {
  // Instance variables //
  private final OFMLPriceProfile m_profile;
  private final Decimal64 m_factor;
  private final String m_roundingIdx;
  
  /**
   * CTOR
   **/
  Formula(
      final OFMLPriceProfile profile, final Decimal64 factor,
      final String roundingIdx) {
    assert profile != null;
    assert factor != null;
    assert roundingIdx != null;
    
    m_profile = profile;
    m_factor = factor;
    m_roundingIdx = roundingIdx;
  }
  
  /**
   * Apply the formula modification to a price.
   * @return The new price rounded appropriately.
   **/
  Decimal64 apply(final Decimal64 price)
      throws OfmlPPrDatabaseException {
    final Decimal64 scaledPrice = price.multiply(m_factor);
    
    // Apply rounding
    final RoundingTable table = m_profile.getRoundingTable();
    // Rules are tried in the order lookupRecords returns them; a null result means the scaled
    // price lies outside that rule, so the next one is tried.
    for (final GDbRecord record: table.lookupRecords(m_roundingIdx)) {
      final Decimal64 roundedPrice = table.extractRecord(record).apply(scaledPrice);
      if (roundedPrice != null) {
        return roundedPrice;
      }
    }
    // No rule matched, including when the index has no rules at all.
    throw new OfmlPPrInvalidDataException(table.composeMessage(
      "no matching rounding interval found for price %s and key '%s'", scaledPrice,
      m_roundingIdx));
  }
}
