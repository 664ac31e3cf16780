/*
 * Builds the RPC server: it checks and stores the shared services, registers five programs (file
 * transfer, session manager, properties, project store and project store backup) on one
 * RequestHandler, and serves that handler through an HTTP endpoint. Each program gets this server
 * and copies its services in its constructor, and all endpoints share a single GDCContext. The
 * nested Factory creates instances from the generic service interfaces.
 */
package egr.eai.impl.rpc.server.common;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.IThroughputThrottle;
import egr.eai.http.IOFMLDataServer;
import egr.eai.http.ISimpleHttpServer;
import egr.eai.impl.http.OFMLDataServer;
import egr.eai.impl.http.SimpleHttpServer;
import egr.eai.impl.rpc.server.product.PPropertiesImpl;
import egr.eai.impl.rpc.server.project.PProjectStoreBackupImpl;
import egr.eai.impl.rpc.server.project.PProjectStoreImpl;
import egr.eai.impl.rpc.server.session.PFileTransferServiceImpl;
import egr.eai.impl.rpc.server.session.PSessionManagerImpl;
import egr.eai.rpc.RPCServer;
import egr.eai.rpc.RPCServerFactory;
import egr.eai.server.ISessionManager;
import egr.eai.server.ServerBases;
import egr.eai.util.Logger;
import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.GDCContext;
import egr.generic.gdr.convert.GDCException;
import egr.generic.rpc.Endpoint;
import egr.generic.rpc.HTTPServerEndpoint;
import egr.generic.rpc.RequestHandler;

import java.net.URI;

public final class RPCServerImpl extends RPCServer {

	private final IApplication	m_app;
	private final IThroughputThrottle	m_throttle;
	private final ISessionManager	m_sessionMng;
	private final OFMLDataServer	m_dataServer;
	private final SimpleHttpServer	m_httpServer;
	private final GDCContext	m_gdcContext;

	private final RequestHandler	m_reqHandler;
	private final HTTPServerEndpoint	m_srvEndpoint;

	private RPCServerImpl(IApplication app,IThroughputThrottle throttle,
		ISessionManager sessionMng,OFMLDataServer dataServer,
		SimpleHttpServer httpServer) {

		if (app == null)
			throw new NullArgumentException("app");
		if (throttle == null)
			throw new NullArgumentException("throttle");
		if (sessionMng == null)
			throw new NullArgumentException("sessionMng");

		// These fields must be set before the programs below are created, because each program's
		// ProgramBase constructor reads them through the getters; setting them later would hand
		// the programs null services.
		m_app = app;
		m_throttle = throttle;
		m_sessionMng = sessionMng;
		m_dataServer = dataServer;
		m_httpServer = httpServer;

		// The context must exist before addProgram, which builds each endpoint from it.
		m_gdcContext = GDCContext.newEmptyContext();
		RequestHandler reqHandler = new RequestHandler();
		addProgram(reqHandler,new PFileTransferServiceImpl(this));
		addProgram(reqHandler,new PSessionManagerImpl(this));
		addProgram(reqHandler,new PPropertiesImpl(this));
		addProgram(reqHandler,new PProjectStoreImpl(this));
		addProgram(reqHandler,new PProjectStoreBackupImpl(this));

		m_reqHandler = reqHandler;
		// The anonymous subclass derives each request's server base from the incoming exchange
		// through ServerBases.
		m_srvEndpoint = new HTTPServerEndpoint(m_gdcContext,m_reqHandler) {
			@Override
			protected URI getServerBase(HttpExchange http) {
				return ServerBases.getInstance().get(http).toURI();
			}
		};
	}

	@Override
	public HttpHandler getHttpHandler() {return m_srvEndpoint;}

	public RequestHandler getRequestHandler() {return m_reqHandler;}

	IApplication getApplication() {return m_app;}

	ISessionManager getSessionManager() {return m_sessionMng;}
	OFMLDataServer getOFMLDataServer() {return m_dataServer;}
	SimpleHttpServer getHttpServer() {return m_httpServer;}

	private ILogger log() {
		return Logger.get(m_app,LOG_FACILITY.get());
	}

	/**
	 * A program whose endpoint cannot be created is logged and left out; construction goes on, so
	 * the server runs without that program's procedures.
	 */
	private void addProgram(RequestHandler reqHandler,Object prg) {
		try {
			Endpoint<?> endpoint = Endpoint.create(m_gdcContext,prg);
			reqHandler.addEndpoint(endpoint);
		} catch (GDCException e) {
			log().err(e,"failed to create RPC endpoint for %s",
				prg.getClass());
		}
	}

	public final static class Factory extends RPCServerFactory {
		/**
		 * The casts need the concrete OFMLDataServer and SimpleHttpServer types; any other
		 * implementation causes a ClassCastException, while null passes through.
		 */
		@Override
		protected RPCServer _newInstance(IApplication app,
			IThroughputThrottle throttle,ISessionManager sessionMng,
			IOFMLDataServer dataServer,ISimpleHttpServer httpServer) {
			return new RPCServerImpl(app,throttle,sessionMng,
				(OFMLDataServer)dataServer,(SimpleHttpServer)httpServer);
		}
	}
}
