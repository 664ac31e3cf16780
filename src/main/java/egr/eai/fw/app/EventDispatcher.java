/*
 * Delivers events to listeners registered per event class, either at once through sendEvent or
 * later through postEvent, which queues the event until processEvents drains the queue. Each
 * delivery walks from the event's runtime class up its superclass chain to Event, so a listener
 * registered for a base class also receives events of every subclass. A dispatcher built for the
 * application registers an idle callout with it when an event is queued, and that callout drains
 * the queue. A dispatcher built for a session never schedules itself, so its posted events wait
 * for an explicit processEvents call. The public methods that touch the queue or listeners
 * synchronize on the instance.
 */
package egr.eai.fw.app;

import egr.eai.fw.Event;
import egr.eai.fw.IApplication;
import egr.eai.fw.IEventDispatcher;
import egr.eai.fw.IEventListener;
import egr.eai.fw.IIdleCallout;
import egr.eai.fw.ILogHandler;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.util.Logger;
import egr.generic.NullArgumentException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * @see IEventDispatcher.
 */
public class EventDispatcher implements IEventDispatcher
{
    //
    // Members
    //

    private final IApplication m_app;
    /**
     * Null for an application dispatcher; for a session dispatcher, log() takes its log handler
     * from here.
     */
    private final ISession m_session;

    /**
     * Posted events in FIFO order, filled by postEvent and emptied by processEvents under the
     * instance lock.
     */
    private final ArrayDeque<Event> m_eventQueue;
    /**
     * Keyed by the exact class a listener was registered for; each list keeps registration order
     * and may hold one listener several times, and an entry is dropped once its list empties.
     */
    private final Map<Class<? extends Event>, ArrayList<IEventListener<?>>> m_listeners;

    /**
     * Null marks a session dispatcher, which posts without scheduling any processing.
     */
    private final IIdleCallout m_idleCalloutHandler;
    /**
     * Keeps at most one callout registered with the application until that callout runs.
     */
    private boolean m_idleCalloutPending;

    //
    // Ctors
    //

    public EventDispatcher(IApplication app)
    {
        if (app == null)
            throw new NullArgumentException("app");
        m_app = app;
        m_session = null;

        m_eventQueue = new ArrayDeque<>();
        m_listeners = new HashMap<>();
        // The flag is cleared before draining, so an event posted while the queue drains registers
        // a fresh callout.
        m_idleCalloutHandler = () -> {
            m_idleCalloutPending = false;
            processEvents();
            return false;
        };
    }

    public EventDispatcher(ISession session)
    {
        if (session == null)
            throw new NullArgumentException("session");
        m_app = session.getApplication();
        m_session = session;

        m_eventQueue = new ArrayDeque<>();
        m_listeners = new HashMap<>();
        m_idleCalloutHandler = null;
    }

    //
    // IEventDispatcher impl
    //

    synchronized public void sendEvent(Event event)
    {
        if (event == null)
            throw new NullArgumentException("event");
        // Bypasses the queue, so this event reaches listeners before any events still waiting
        // there.
        sendEventUnlocked(event);
    }

    /* (non-Javadoc)
     * @see egr.eai.fw.IEventDispatcher#postEvent(egr.eai.fw.Event)
     */
    @Override
    synchronized public void postEvent(Event event)
    {
        if (event == null)
            throw new IllegalArgumentException("event");
        m_eventQueue.add(event);
        // For an application dispatcher the first post after a drain registers the callout, and
        // later posts only enqueue until it runs.
        if (m_idleCalloutHandler != null && !m_idleCalloutPending)
        {
            m_idleCalloutPending = true;
            m_app.registerIdleCallout(m_idleCalloutHandler);
        }
    }

    @SuppressWarnings("unchecked")
    synchronized public <T extends Event> void addEventListener(Class<T> eventClass, IEventListener<? super T> listener)
    {
        if (eventClass == null)
            throw new NullArgumentException("clazz");
        if (listener == null)
            throw new NullArgumentException("listener");

        // No duplicate check: adding the same listener twice makes it run twice for each event.
        final ArrayList<IEventListener<?>> listeners = m_listeners.get(eventClass);
        if (listeners == null)
        {
            final ArrayList<IEventListener<?>> newListeners = new ArrayList<>();
            m_listeners.put(eventClass, newListeners);
            newListeners.add(listener);
        }
        else
        {
            listeners.add((IEventListener<Event>)listener);
        }
    }

    synchronized public void removeEventListener(IEventListener<? extends Event> listener)
    {
        if (listener == null)
            throw new NullArgumentException("listener");

        // The iterator's remove drops emptied entries during the walk without a
        // ConcurrentModificationException.
        for (Iterator<Map.Entry<Class<? extends Event>, ArrayList<IEventListener<?>>>> it = m_listeners.entrySet().iterator(); it.hasNext();)
        {
            final ArrayList<IEventListener<?>> listeners = it.next().getValue();
            // ArrayList.remove(Object) removes only the first match, so the loop repeats until
            // every copy is gone.
            while (listeners.remove(listener))
            {
                continue;
            }
            if (listeners.isEmpty())
                it.remove();
        }
    }

    synchronized public <T extends Event> void removeEventListener(Class<T> clazz, IEventListener<? super T> listener)
    {
        if (clazz == null)
            throw new NullArgumentException("clazz");
        if (listener == null)
            throw new NullArgumentException("listener");

        // Only the list for this exact class changes; registrations of the listener under other
        // classes stay.
        final ArrayList<IEventListener<?>> listeners = m_listeners.get(clazz);
        if (listeners != null)
        {
            while (listeners.remove(listener))
            {
                continue;
            }
            if (listeners.isEmpty())
                m_listeners.remove(clazz);
        }
    }

    /* (non-Javadoc)
     * @see egr.eai.fw.IEventDispatcher#isPostEventSupported()
     */
    @Override
    public boolean isPostEventSupported()
    {
        // A session dispatcher always reports support; an application one depends on whether the
        // application supports idle callouts.
        return m_idleCalloutHandler == null || m_app.isIdleCalloutSupported();
    }

    //
    // Public methods
    //

    synchronized public void processEvents()
    {
        // Events that listeners post during the loop join the same queue and are delivered before
        // it returns.
        for (;;)
        {
            final Event event = m_eventQueue.poll();
            if (event == null)
                break;
            sendEventUnlocked(event);
        }
    }

    //
    // Private methods
    //

    private ILogger log()
    {
        // The session's handler takes precedence, so session events log through the session.
        ILogHandler handler = null;
        if (m_session != null)
            handler = m_session.getLogHandler();
        else
            handler = m_app.getLogHandler();

        return Logger.get(m_app, handler, LOG_FACILITY.get());
    }

    private void sendEventUnlocked(Event event)
    {
        // Example: for C extends B extends Event, listeners for C run, then for B, then for Event;
        // the loop stops once Event itself has been served.
        Class<? extends Event> clazz = event.getClass();
        for (;;)
        {
            sendEvent(clazz, event);
            if (clazz == Event.class)
                break;
            @SuppressWarnings("unchecked")
            final Class<? extends Event> superClazz = (Class<? extends Event>)clazz.getSuperclass();
            clazz = superClazz;
        }
    }

    private void sendEvent(Class<? extends Event> eventClass, Event event)
    {
        assert eventClass.isAssignableFrom(event.getClass());
        // Exact-class lookup; the superclass walk is done by the caller.
        final ArrayList<IEventListener<?>> listeners = m_listeners.get(eventClass);
        if (listeners == null)
            return;

        for (IEventListener<?> listener : listeners)
        {
            try
            {
                @SuppressWarnings("unchecked")
                final IEventListener<Event> l = (IEventListener<Event>)listener;
                l.handleEvent(event);
            }
            // CODE REVIEW: Should we catch this exception at this level
            //              or maybe lets application abort here?
            catch (RuntimeException ex)
            {
                // A RuntimeException is logged at debug level and the remaining listeners still
                // run.
                log().debug(ex);
            }
        }
    }
}
