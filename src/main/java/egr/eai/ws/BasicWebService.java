/*
 * Base class for the web-service endpoints. The constructor requires an application, a throttle
 * and a session manager. Subclasses supply the context path, the log facility, the fault factory
 * and, optionally, a handler chain. A request's session id comes in as a string, is parsed to a
 * UUID, is locked through the session manager and is then wrapped in a CallContext. A failure at
 * any of these steps becomes the subclass's own fault type. The logging helpers look up a logger
 * by application, session or call context, paired with the subclass's facility.
 */
package egr.eai.ws;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.IThroughputThrottle;
import egr.eai.fw.LogFacility;
import egr.eai.server.CallContextBase;
import egr.eai.server.ISessionManager;
import egr.eai.server.LockedSession;
import egr.eai.server.SessionResumeException;
import egr.eai.server.UnknownSessionException;
import egr.eai.util.Logger;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.xml.ws.Endpoint;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;

@SuppressWarnings("squid:S2154")
public abstract class BasicWebService<WebServiceFaultType extends WebServiceFault>
{
    protected final IApplication m_app;
    protected final IThroughputThrottle m_throttle;
    protected final ISessionManager m_sessionMng;

    //========================================================================
    // Interface
    //========================================================================

    protected BasicWebService()
    {
        // The no-argument constructor always throws, so every subclass must chain to the
        // three-argument constructor.
        throw new UnsupportedOperationException();
    }

    protected BasicWebService(IApplication app, IThroughputThrottle throttle, ISessionManager sessionMng)
    {
        // The checks run in the order app, throttle, sessionMng, and the first null argument found
        // is reported by its parameter name.
        if (app == null)
            throw new NullArgumentException("app");

        if (throttle == null)
            throw new NullArgumentException("throttle");

        if (sessionMng == null)
            throw new NullArgumentException("sessionMng");

        m_app = app;
        m_throttle = throttle;
        m_sessionMng = sessionMng;
    }

    public final Endpoint createEndpoint()
    {
        // JAX-WS Endpoint.create builds an endpoint with this instance as its implementor but does
        // not publish it; the caller still has to publish it.
        return Endpoint.create(this);
    }

    public final String getContextPath(String srvBasePath)
    {
        // Plain concatenation with no separator added, so the separator must come from one of the
        // parts; for example "/api" and "/session" give "/api/session".
        return srvBasePath + getContextPath();
    }

    public final List<LogicalHandler<LogicalMessageContext>> getHandlerChain()
    {
        // Final entry point that delegates to the overridable getHandlerChainImpl.
        return getHandlerChainImpl();
    }

    //========================================================================
    // Static Helper Functions
    //========================================================================

    public static HashMap<String, String> parseImportFileAttributes(List<String> _attrs) throws ArgumentException
    {
        // Splits each entry at its first '=', so a value may itself contain '='; for example
        // "mode=a=b" gives name "mode" and value "a=b". A repeated name keeps its last value, and
        // an empty list gives an empty map.
        HashMap<String, String> attrs = new HashMap<>(_attrs.size());

        for (String _a : _attrs) {
            int eq = _a.indexOf('=');
            if (eq == -1)
                throw new ArgumentException("attributes", "'=' missing");

            String name = _a.substring(0, eq);
            String value = _a.substring(eq + 1);

            // Names must pass Strings.gIsAnsiCIdentifier; the value is not checked.
            if (!Strings.gIsAnsiCIdentifier(name))
                throw new ArgumentException("attributes", "invalid attribute name");

            attrs.put(name, value);
        }

        return attrs;
    }

    //========================================================================
    // Abstract Interface
    //========================================================================

    protected abstract String getContextPath();

    protected abstract LogFacility getLogFacility();

    protected abstract WebServiceFaultType newWebServiceFault(Throwable cause, String msg);

    protected List<LogicalHandler<LogicalMessageContext>> getHandlerChainImpl()
    {
        // By default there are no handlers; override this to add some.
        return Immutable.emptyList();
    }

    //========================================================================
    // Protected Helper Functions
    //========================================================================

    protected final CallContext acquireCallContext(UUID sessionId) throws WebServiceFaultType
    {
        // The session lock is taken first. If building the CallContext fails, the lock is
        // released, any failure from close is attached as suppressed, and the original error is
        // rethrown. Java's precise rethrow lets catching Throwable leave the throws clause
        // unchanged.
        LockedSession session = acquireSession(sessionId);
        try {
            return new CallContext(session);
        }
        catch (Throwable ex) {
            try { session.close(); } catch (Throwable ex2) { ex.addSuppressed(ex2); }
            throw ex;
        }
    }

    protected final CallContext acquireCallContext(String sessionId) throws WebServiceFaultType
    {
        return acquireCallContext(parseSessionId(sessionId));
    }

    protected final LockedSession acquireSession(UUID sessionId) throws WebServiceFaultType
    {
        try {
            // Only these two session exceptions become faults, and both carry just the message
            // with no cause. Any other exception from the manager propagates unchanged.
            return m_sessionMng.acquireSession(sessionId);
        }
        catch (UnknownSessionException ex) {
            throw newWebServiceFault(null, ex.getMessage());
        }
        catch (SessionResumeException ex) {
            // A failed resume is also logged at debug level; an unknown session is not logged.
            log().debug(ex);
            throw newWebServiceFault(null, ex.getMessage());
        }
    }

    protected final LockedSession acquireSession(String sessionId) throws WebServiceFaultType
    {
        return acquireSession(parseSessionId(sessionId));
    }

    protected final UUID parseSessionId(String sessionId) throws WebServiceFaultType
    {
        try {
            // A malformed id becomes a fault that keeps the IllegalArgumentException as its cause,
            // so the cause chain shows up in the fault message.
            return UUID.fromString(sessionId);
        }
        catch (IllegalArgumentException ex) {
            throw newWebServiceFault(ex, "invalid argument: sessionId");
        }
    }

    protected final ILogger log()
    {
        // Every log overload pairs its context with getLogFacility. This one uses the service's
        // own application.
        return Logger.get(m_app, getLogFacility());
    }

    protected final ILogger log(IApplication app)
    {
        return Logger.get(app, getLogFacility());
    }

    protected final ILogger log(ISession session)
    {
        return Logger.get(session, getLogFacility());
    }

    protected final ILogger log(CallContext cctx)
    {
        // Logs against the session held by the call context.
        return Logger.get(cctx.session, getLogFacility());
    }

    //========================================================================
    // Internal Data Types
    //========================================================================

    public final class CallContext extends CallContextBase<WebServiceFaultType>
    {
        /**
         * The constructor is private, so instances come only from acquireCallContext, which owns
         * the locked session passed in here.
         */
        private CallContext(LockedSession lockedSession)
        {
            super(lockedSession);
        }

        //====================================================================
        // CallContextBase
        //====================================================================

        @Override
        protected WebServiceFaultType newCallContextFault(Throwable cause, String msg)
        {
            // Faults raised by the call context carry no cause, so clients see only msg.
            return newWebServiceFault(null, msg);
        }
    }
}
