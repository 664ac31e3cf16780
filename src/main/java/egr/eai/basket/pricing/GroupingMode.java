/*
 * Lists the grouping choices reported by IGroupCallbacks and IGroupCalculation: default, equal
 * items or equal composites.
 */
package egr.eai.basket.pricing;

public enum GroupingMode {
  Default(),
  EqualItems(),
  EqualComposites()
}
