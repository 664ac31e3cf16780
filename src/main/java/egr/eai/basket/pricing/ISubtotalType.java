/*
 * Describes a subtotal kind: name, margin flag, calculation and rounding rules, and adjustment
 * settings.
 */
package egr.eai.basket.pricing;

public interface ISubtotalType {

    String getName();

    boolean isMargin();

    CalculationRule getCalculationRule();

    RoundingRule getRoundingRule();

    String getAdjustmentConditionType();

    boolean isAdjustable();
}
