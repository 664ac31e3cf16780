/*
 * Creates RPCServer instances through a pluggable subclass of this factory. The static newInstance
 * asks a FactoryLoader, created once for this class, for the concrete factory. It then calls that
 * factory's _newInstance with the application, throughput throttle, session manager, data server
 * and HTTP server.
 */
package egr.eai.rpc;

import egr.eai.fw.IApplication;
import egr.eai.fw.IThroughputThrottle;
import egr.eai.http.IOFMLDataServer;
import egr.eai.http.ISimpleHttpServer;
import egr.eai.server.ISessionManager;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

public abstract class RPCServerFactory extends FactoryBase {
	
	protected RPCServerFactory() {}
	
	/**
	 * Concrete factories implement this method; the arguments reach it unchanged from newInstance.
	 */
	protected abstract RPCServer _newInstance( IApplication app, IThroughputThrottle throttle, ISessionManager sessionMng, IOFMLDataServer dataServer, ISimpleHttpServer httpServer );
	
	/**
	 * One loader shared by all callers; getFactory decides which RPCServerFactory subclass answers
	 * each call.
	 */
	private static final FactoryLoader<RPCServerFactory> s_loader = new FactoryLoader<>( RPCServerFactory.class );
	
	/**
	 * Each call builds a new server through whichever factory the loader returns.
	 */
	public static RPCServer newInstance( IApplication app, IThroughputThrottle throttle, ISessionManager sessionMng, IOFMLDataServer dataServer, ISimpleHttpServer httpServer ) {
		return s_loader.getFactory()._newInstance( app, throttle, sessionMng, dataServer, httpServer );
	}
}
