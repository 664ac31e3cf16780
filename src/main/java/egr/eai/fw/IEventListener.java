/*
 * Callback that a dispatcher calls with an event of type T.
 */
package egr.eai.fw;

@FunctionalInterface
public interface IEventListener<T extends Event> {
    void handleEvent(final T e);
}
