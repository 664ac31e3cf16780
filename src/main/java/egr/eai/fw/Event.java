package egr.eai.fw;

import java.io.Serializable;

/**
 * A base class for framework-internal events.
 */
public abstract class Event implements Serializable
{
    private static final long serialVersionUID = -2025062374955707545L;

    /**
     * Serialized with the event. Once set, nothing here clears it again.
     */
    private boolean m_consumed;

    protected Event()
    {
    }

    /**
     * Returns whether or not the event was consumed.
     * 
     * @return {@code true} when the event was consumed; {@code false} otherwise
     */
    public boolean isConsumed()
    {
        return m_consumed;
    }

    /**
     * Consumes the event.
     * 
     * If multiple entities are listening to an event, a listener can consume the event so that no other listener will consider it once
     * it is delivered to it.
     */
    public void consume()
    {
        // Permanent for this event object, since there is no way to undo a consume.
        m_consumed = true;
    }
}
