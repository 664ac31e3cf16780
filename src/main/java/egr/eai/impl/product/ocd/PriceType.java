/*
 * Selects which PriceItem amount is read, set or added; Undefined selects none.
 */
package egr.eai.impl.product.ocd;

enum PriceType
{
  Undefined,
  GrossSales,
  NetSales,
  Sales,
  Purchase
}
