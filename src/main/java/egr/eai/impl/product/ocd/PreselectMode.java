/*
 * Declares four preselect mode constants, starting with Undefined.
 */
package egr.eai.impl.product.ocd;

enum PreselectMode {
    Undefined,
    KeepValues,
    SelectDefault,
    SelectDefaultOrFirst
}
