/*
 * Lists four tax information update actions; the constants carry no behaviour of their own.
 */
package egr.eai.basket.tax;

public enum TaxInfoUpdateAction {

    Undef,
    DoNothing,
    CompleteUpdate,
    TaxInfoUpdate;
}
