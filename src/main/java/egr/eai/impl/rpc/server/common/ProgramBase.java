/*
 * Shared base for RPC program implementations. It copies the application, session manager,
 * optional OFML data server and optional HTTP server from the RPCServerImpl once, at construction,
 * and gives subclasses helpers for logging, session locking and building client URLs. A typical
 * procedure calls acquireCallContext, which reads the session id of the current request, locks
 * that session through the session manager and wraps it in a CallContext. The subclass reaches the
 * project and basket through that context and closes it when done. Server-base lookups read the
 * thread's current RequestContext, so they only give a value while a request is being served.
 */
package egr.eai.impl.rpc.server.common;

import egr.eai.basket.IBasket;
import egr.eai.dsr.IPackageManager;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.impl.http.OFMLDataServer;
import egr.eai.impl.http.SimpleHttpServer;
import egr.eai.rpc.RPCSessionContext;
import egr.eai.server.CallContextBase;
import egr.eai.server.ISessionManager;
import egr.eai.server.LockedSession;
import egr.eai.server.ServerBase;
import egr.eai.server.SessionResumeException;
import egr.eai.server.UnknownSessionException;
import egr.eai.util.Logger;
import egr.generic.Util;
import egr.generic.rpc.ProcedureFailureException;
import egr.generic.rpc.RPCContext;
import egr.generic.rpc.RequestContext;

import java.net.URI;
import java.nio.file.Path;
import java.util.UUID;

public abstract class ProgramBase {

	private final RPCServerImpl	m_rpcServer;
	private final IApplication	m_app;
	private final ISessionManager	m_sessionMng;
	private final OFMLDataServer	m_dataServer;
	private final SimpleHttpServer	m_httpServer;

	protected ProgramBase(RPCServerImpl rpcServer) {
		assert rpcServer != null;

		m_rpcServer = rpcServer;
		m_app = rpcServer.getApplication();
		m_sessionMng = rpcServer.getSessionManager();
		m_dataServer = rpcServer.getOFMLDataServer();
		m_httpServer = rpcServer.getHttpServer();
	}

	protected final IApplication getApplication() {return m_app;}

	protected final ISessionManager getSessionManager()
		{return m_sessionMng;}

	/**
	 * The HTTP server may be null, so a caller that needs it gets an
	 * OperationNotSupportedException naming its program type and operation instead of a null.
	 */
	protected final SimpleHttpServer getHttpServer(Class<?> prgType,
		String operation) throws OperationNotSupportedException {
		SimpleHttpServer httpServer = m_httpServer;
		if (httpServer == null)
			throw new OperationNotSupportedException
				(prgType,operation,"no HTTP server");
		return httpServer;
	}

	protected final ILogger log() {
		return Logger.get(m_app,LOG_FACILITY.get());
	}

	protected final ILogger log(IApplication app) {
		return Logger.get(app,LOG_FACILITY.get());
	}

	protected final ILogger log(CallContext callContext) {
		return log(callContext.session);
	}

	protected final ILogger log(ISession session) {
		return Logger.get(session,LOG_FACILITY.get());
	}

	/**
	 * If building the CallContext fails after the session was locked, the session is closed here
	 * so the lock is not kept; a close failure is added as suppressed to the original error, which
	 * is rethrown. On success the caller owns the context and must close it.
	 */
	protected final CallContext acquireCallContext()
		throws ProcedureFailureException {
		LockedSession session = acquireSession();
		try {
			return new CallContext(session);
		} catch (Throwable e) {
			try { session.close(); } catch (Throwable e1) {
				e.addSuppressed(e1);
			}
			throw e;
		}
	}
	
	/**
	 * Both session errors reach the RPC caller as ProcedureFailureException; only resume failures
	 * are logged, at debug level.
	 */
	protected final LockedSession acquireSession()
			throws ProcedureFailureException {
		UUID sid = getSessionId();
		try { return m_sessionMng.acquireSession(sid); }
		catch (UnknownSessionException e) {
			throw new ProcedureFailureException(e);
		}
		catch (SessionResumeException e) {
			log().debug(e);
			throw new ProcedureFailureException(e);
		}
	}

	protected final IPackageManager
		getPackageManager(CallContext callContext)
		throws IllegalStateException {

		return callContext.getProject().getPackageManager();
	}

	protected final IBasket getBasket(CallContext callContext)
		throws IllegalStateException {
		return callContext.getBasket();
	}

	/**
	 * Returns null unless a data server exists and both a server base and an absolute file path
	 * are given.
	 */
	protected final URI getImageURL(ServerBase serverBase, Path file,
		boolean configured) {

		OFMLDataServer dataServer = m_dataServer;
		if ((dataServer != null) && (serverBase != null) &&
			(file != null) && file.isAbsolute()) {
			return dataServer
				.getClientAccessibleURL(serverBase,file,configured);
		} else {
			return null;
		}
	}

	protected static ServerBase getServerBase()
			throws ArgumentException {
		ServerBase serverBase = tryGetServerBase();
		if (serverBase == null)
			throw new ArgumentException("requestContext","no server base");
		return serverBase;
	}

	/**
	 * Returns null outside a request; inside one, wraps the request's server base in a new
	 * ServerBase.
	 */
	protected static ServerBase tryGetServerBase() {
		RequestContext reqContext = RequestContext.current();
		if (reqContext != null)
			return new ServerBase(reqContext.getServerBase());
		return null;
	}

	/**
	 * Falls back to Util.NIL_UUID when there is no current request, when the request data is not
	 * an RPCSessionContext, or when it carries no session id.
	 */
	private UUID getSessionId() {
		RequestContext reqContext = RequestContext.current();
		if (reqContext != null) {
			RPCContext rpcContext = reqContext.getData();
			if (rpcContext instanceof RPCSessionContext) {
				UUID sessionId =
					((RPCSessionContext)rpcContext).getSessionId();
				if (sessionId != null)
					return sessionId;
			}
		}
		return Util.NIL_UUID;
	}

	public final static class CallContext
	extends CallContextBase<IllegalStateException> {

		private CallContext(LockedSession session) {super(session);}

		/**
		 * An IllegalStateException cause is passed through unchanged; any other cause is replaced
		 * by a new IllegalStateException that carries only the message.
		 */
		@Override
		protected IllegalStateException newCallContextFault
			(Throwable cause,String message) {
			return (cause instanceof IllegalStateException) ?
				(IllegalStateException)cause :
				new IllegalStateException(message);
		}
	}
}
