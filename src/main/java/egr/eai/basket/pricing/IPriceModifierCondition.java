/*
 * Declares no members beyond ICondition; it only marks a kind of condition.
 */
package egr.eai.basket.pricing;

public interface IPriceModifierCondition extends ICondition {
}
