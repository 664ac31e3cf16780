package egr.eai.server;

import java.net.InetSocketAddress;

/**
 * Represents an HTTP server hosting {@link IHttpContext} objects.
 */
public interface IHttpServer
{
   /** Creates a context for the given path.<br> */
   public IHttpContext createContext(String path);

   /** Creates a context for the given path and handler.<br> */
   public IHttpContext createContext(String path, IHttpHandler handler);

   /** Get the address to which this server is bound. */
   public InetSocketAddress getAddress();

   /** Remove the context represented by the given context object */
   public void removeContext(IHttpContext context);

   /** Remove the context represented by the given path */
   public void removeContext(String path);
}
