/*
 * Abstract RPC server that gives access to the same server through two entry points: a JDK
 * HttpHandler and a generic RequestHandler.
 */
package egr.eai.rpc;

import com.sun.net.httpserver.HttpHandler;

import egr.generic.rpc.RequestHandler;

public abstract class RPCServer {
	protected RPCServer() {}
	
	public abstract HttpHandler getHttpHandler();
	public abstract RequestHandler getRequestHandler();
}
