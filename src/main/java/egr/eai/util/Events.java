package egr.eai.util;

import egr.eai.fw.Event;
import egr.eai.fw.IApplication;
import egr.eai.fw.IEventDispatcher;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.generic.NullArgumentException;

/**
 * Provides convenience methods for sending and posting events.
 * 
 */
public final class Events {
    
    /**
     *  Prevents instantiation. 
     */
    private Events() {
    }

    /**
     * Sends a notification event synchronously via the event dispatcher of the
     * application context.
     * 
     *  @param  app     the application context; must not be <code>null</code>.
     *  @param  event   the event to send; must not be <code>null</code>.
     */
    public static void send(IApplication app, Event event) {
        send(app, event, false);
    }
    
    /**
     * Posts a notification event asynchronously via the event dispatcher of the
     * application context.
     * 
     *  @param  app     the application context; must not be <code>null</code>.
     *  @param  event   the event to post; must not be <code>null</code>.
     */
    public static void post(IApplication app, Event event) {
        send(app, event, true);
    }
    
    /**
     * Sends a notification event synchronously via the event dispatcher of the
     * session context.
     * 
     *  @param  session the session context; must not be <code>null</code>.
     *  @param  event   the event to send; must not be <code>null</code>.
     */
    public static void send(ISession session, Event event) {
        send(session, event, false);
    }
    
    /**
     * Posts a notification event asynchronously via the event dispatcher of the
     * session context.
     * 
     *  @param  session the session context; must not be <code>null</code>.
     *  @param  event   the event to post; must not be <code>null</code>.
     */
    public static void post(ISession session, Event event) {
        send(session, event, true);
    }
    
    /**
     * Loggers are looked up on each call rather than stored, since the class holds no state.
     */
    private static ILogger log(IApplication app) {
        return Logger.get(app, LOG_FACILITY.get());
    }

    private static ILogger log(ISession session) {
        return Logger.get(session, LOG_FACILITY.get());
    }

    /**
     * Null arguments throw. A missing dispatcher, or a RuntimeException from dispatching, is only
     * logged at debug level, so callers never learn whether the event went out. Errors still
     * propagate.
     */
    private static void send(IApplication app, Event event, boolean post) {
        
        // validate method parameters
        if(app == null) {
            throw new NullArgumentException("app");
        }
        if(event == null) {
            throw new NullArgumentException("event");
        }
        
        // fetch application event dispatcher
        IEventDispatcher eventDispatcher = app.getEventDispatcher();
        if(eventDispatcher == null) {
            log(app).debug("cannot send/post event (application has no event dispatcher)");
            return;
        }
        
        // dispatch the given event
        try {
            // Only exceptions thrown by the dispatcher call itself are caught here. The public
            // send and post variants differ solely in this flag.
            if (post)
                eventDispatcher.postEvent(event);
            else
                eventDispatcher.sendEvent(event);
        }
        catch(RuntimeException ex) {
            log(app).debug(ex, "failed to %s event %s", (post ? "post" : "send"), event);
        }
    }

    /**
     * Mirrors the application variant but uses the session's dispatcher and logger.
     */
    private static void send(ISession session, Event event, boolean post) {
        
        // validate method parameters
        if(session == null) {
            throw new NullArgumentException("session");
        }
        if(event == null) {
            throw new NullArgumentException("event");
        }
        
        // fetch session event dispatcher
        IEventDispatcher eventDispatcher = session.getEventDispatcher();
        if(eventDispatcher == null) {
            log(session).debug("cannot send/post event (application has no event dispatcher)");
            return;
        }
        
        // dispatch the given event
        try {
            if (post)
                eventDispatcher.postEvent(event);
            else
                eventDispatcher.sendEvent(event);
        }
        catch(RuntimeException ex) {
            log(session).debug(ex, "failed to %s event %s", 
                    (post ? "post" : "send"), event);
        }
    }
}
