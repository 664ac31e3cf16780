/*
 * Five named description modes; the enum declares no behavior of its own.
 */
package egr.eai.impl.product.ocd;

enum PropDescrMode
{
  Identifier,
  Description,
  IdentDescr_1,
  IdentDescr_N,
  All
}
