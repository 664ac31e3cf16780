/*
 * Enumerates the update states an item can report, from undefined to invalid.
 */
package egr.eai.ofml.oi;

public enum UpdateState {
    Undefined,
    Up2Date,
    Updatable,
    Migratable,
    Invalid;
}
