/*
 * Lists three modes for composite conditions; the enum has no behavior of its own.
 */
package egr.eai.basket.pricing;

public enum CompositeConditionMode {
    Disabled,
    DuplicateAsDefault,
    DuplicateAndOverride;
}
