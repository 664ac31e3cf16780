/*
 * Declares five price calculation rule constants, starting with Undefined.
 */
package egr.eai.impl.product.ocd;

enum PriceCalcRule {
    Undefined,
    None,
    BasedOnBasePrice,
    BasedOnAccumulatedPrice,
    TaxIncluded
}
