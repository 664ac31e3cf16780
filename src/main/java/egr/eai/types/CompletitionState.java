/*
 * Enumerates three end states: success, cancellation and failure.
 */
package egr.eai.types;

public enum CompletitionState
{
    Success,
    Canceled,
    Failed,
}
