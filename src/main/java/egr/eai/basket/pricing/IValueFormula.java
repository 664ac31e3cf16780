/*
 * Exposes a value formula only as its code string, through getCode.
 */
package egr.eai.basket.pricing;

public interface IValueFormula {

    String getCode();
}
