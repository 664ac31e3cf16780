package egr.eai.fw;

/**
 * Listeners are registered per event class (tag). Queuing is optional for a dispatcher, so check
 * isPostEventSupported before relying on postEvent.
 */
public interface IEventDispatcher
{
    /**
     * Sends (dispatches) an event synchronously.
     * @param event event to be sent
     */
    void sendEvent(final Event event);

    /**
     * Queues an asynchronous event for later delivery.
     * @param event event to queue
     */
    void postEvent(final Event event);

    /**
     * Registers an event listener.
     * @param eventTag event tag (class) to be listened to
     * @param eventListener listener
     */
    <T extends Event> void addEventListener(Class<T> eventTag, IEventListener<? super T> eventListener);

    /**
     * Unregisters an event listener.
     * @param eventListener listener
     */
    void removeEventListener(IEventListener<? extends Event> eventListener);

    /**
     * Unregisters an event listener from the specified event tag.
     * @param eventTag event tag that was previously associated with an event listener
     * @param eventListener listener
     */
    <T extends Event>  void removeEventListener(Class<T> eventTag, IEventListener<? super T> eventListener);

    /**
     * Determines whether the dispatcher supports asynchronous events.
     * @return <code>true</code> if the dispatcher supports queuing
     *   asynchronous events.
     */
    boolean isPostEventSupported();
}
