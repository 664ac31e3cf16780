package egr.eai.server;

import javax.xml.ws.Endpoint;

/**
 * Represents a context (path) of an {@link IHttpServer}.<br>
 * A hosted service can attach an {@link IHttpHandler} to a context or publish an {@link Endpoint} at the context's
 * path.<br>
 */
public interface IHttpContext
{
   /**
    * Sets the {@code IHttpHandler} for this {@code IHttpContext}.
    */
   void setHandler(IHttpHandler handler);

   /**
    * @return the handler for this {@code IHttpContext}.
    */
   IHttpHandler getHandler();

   /**
    * Publishes the specified Endpoint at this context's path.
    * 
    * @param endpoint the endpoint to publish
    * @see #getPath()
    */
   void publish(Endpoint endpoint);

   /**
    * @return the Endpoint previously passed to publish(Endpoint).
    */
   Endpoint getEndpoint();

   /**
    * @return the path that this context has been created for
    */
   String getPath();

   /**
    * @return the {@link IHttpServer} that owns this context
    */
   IHttpServer getServer();
}
