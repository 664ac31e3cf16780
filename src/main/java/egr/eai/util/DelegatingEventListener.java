package egr.eai.util;

import egr.eai.fw.Event;
import egr.eai.fw.IApplication;
import egr.eai.fw.IEventDispatcher;
import egr.eai.fw.IEventListener;
import egr.eai.fw.ISession;
import egr.generic.Algorithm;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;

import java.util.List;

/**
 * An event listener class the delegates event handling to a target listener and offers registration
 * convenience methods. The following shows an example class using this class to delegate event 
 * handling a method in the same class.
 * 
 *  <pre>
 *   private DelegatingEventListener&lt;MyEvent&gt; m_listener =
 *           new DelegatingEventListener&lt;&gt;(this::onMyEvent, MyEvent.class);
 *  </pre>
 * 
 *  @param  <EventType> the type of event object to process.
 * 
 *  @see    IEventDispatcher
 *  @see    Events
 */
public final class DelegatingEventListener<EventType extends Event> implements IEventListener<EventType> {

    private final IEventListener<EventType> m_target;
    private final List<Class<? extends EventType>> m_eventTypes;
    /**
     * This field is non-null exactly while the listener is registered. It marks that state and
     * records the dispatcher that dispose must remove from.
     */
    private IEventDispatcher m_eventDisp;

    /**
     *  Creates a new delegating event listener matching the specified event type.
     * 
     *  @param  target      the target event listener.
     *  @param  eventType   the type of event to respond to.
     */
    public DelegatingEventListener(IEventListener<EventType> target,
             Class<? extends EventType> eventType) {
        
        // validate method parameters
        if(target == null) {
            throw new NullArgumentException("target");
        }
        if(eventType == null) {
            throw new NullArgumentException("eventType");
        }

        // update state
        m_target = target;
        m_eventTypes = Immutable.singletonList(eventType);
    }

    /**
     *  Creates a new delegating event listener matching the specified event types.
     * 
     *  @param  target      the target event listener.
     *  @param  eventTypes  the types of event to respond to.
     */
    @SafeVarargs
    public DelegatingEventListener(IEventListener<EventType> target,
            Class<? extends EventType> ... eventTypes) {
        
        // validate method parameters
        if(target == null) {
            throw new NullArgumentException("target");
        }
        // An empty array is accepted, in which case the listener registers for no event type.
        if(Algorithm.gFind(eventTypes, null) != -1) {
            throw new IllegalArgumentException("eventTypes: must not contain null");
        }

        // NOTE: the array is wrapped, not copied
        m_target = target;
        // Because the array is shared, changing it later changes which types register and dispose
        // iterate over.
        m_eventTypes = Immutable.wrap(eventTypes);
    }

    /**
     *  Creates a new delegating event listener matching the specified event types.
     * 
     *  @param  target      the target event listener.
     *  @param  eventTypes  the types of event to respond to.
     */
    public DelegatingEventListener(IEventListener<EventType> target,
             List<Class<? extends EventType>> eventTypes) {

        // validate method parameters
        if(target == null) {
            throw new NullArgumentException("target");
        }
        // A null list throws NullPointerException here. So do lists that reject null queries, such
        // as those from List.of.
        if(eventTypes.contains(null)) {
            throw new IllegalArgumentException("eventTypes: must not contain null");
        }
        
        // update state
        m_target = target;
        m_eventTypes = Immutable.copy(eventTypes);
    }

    /**
     * Registers and activates this event listener with the specified application. 
     * Call {@link #dispose} to unregister it. 
     * 
     * @param   app the application with which to register.
     * 
     * @return this instance (for convenience).
     *
     * @throws  IllegalStateException if this method is called more than once.
     * @throws  NullArgumentException if the provided parameter is <code>null</code>.
     */
    public DelegatingEventListener<EventType> register(IApplication app) {
        if(app == null) {
            throw new NullArgumentException("app");
        }
        // Only one dispatcher is allowed at a time, so moving to another application or session
        // requires dispose first.
        if(m_eventDisp != null) {
            throw new IllegalStateException("already registered");
        }
        // The dispatcher is recorded before any type is added, so a later dispose iterates over
        // every type.
        m_eventDisp = app.getEventDispatcher();
        for(Class<? extends EventType> c : m_eventTypes) {
            m_eventDisp.addEventListener(c, this);
        }
        return this;
    }

    /**
     * Registers and activates this event listener with the specified session. 
     * Call {@link #dispose} to unregister it. 
     * 
     * @param   session the session with which to register.
     * 
     * @return this instance (for convenience).
     *
     * @throws  IllegalStateException if this method is called more than once.
     * @throws  NullArgumentException if the provided parameter is <code>null</code>.
     */
    public DelegatingEventListener<EventType> register(ISession session) {
        if(session == null) {
            throw new NullArgumentException("session");
        }
        if(m_eventDisp != null) {
            throw new IllegalStateException("already registered");
        }
        m_eventDisp = session.getEventDispatcher();
        for(Class<? extends EventType> c : m_eventTypes) {
            m_eventDisp.addEventListener(c, this);
        }
        return this;
    }

    /**
     * Handles the event delegating it to the target provided as the first argument to the 
     * constructor.
     * 
     * @param event the event passed to the listener.
     */
    @Override
    public void handleEvent(EventType event) {
        // Forwards every event unchanged. Filtering by type comes only from the per-type
        // registrations.
        m_target.handleEvent(event);
    }

    /**
     * Unregisters this listener from the event dispatcher it was registered with, if any.
     */
    public void dispose() {
        // Calling dispose when not registered, or calling it twice, does nothing.
        if(m_eventDisp != null) {
            for(Class<? extends EventType> c : m_eventTypes) {
                m_eventDisp.removeEventListener(c, this);
            }
            // Clearing the field is what allows register to be called again after dispose.
            m_eventDisp = null;
        }
    }
}
