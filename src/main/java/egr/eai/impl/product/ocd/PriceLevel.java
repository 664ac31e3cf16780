/*
 * Price item levels: Discount items are negated and get discount labels.
 */
package egr.eai.impl.product.ocd;

enum PriceLevel
{
  Undefined,
  Base,
  ExtraCharge,
  Tax_1,
  Tax_2,
  Discount
}
