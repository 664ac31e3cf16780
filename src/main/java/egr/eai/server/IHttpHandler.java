package egr.eai.server;

/**
 * An {@code IHttpHandler} is responsible for handling incoming HTTP requests on a given {@code IHttpContext}.
 * 
 * @see IHttpServer#createContext(String, IHttpHandler)
 */
public interface IHttpHandler
{
   /**
    * Handle the given request and generate an appropriate response.
    * See {@link IHttpExchange} for a description of the steps involved in handling an exchange.
    * @param exchange the exchange containing the request from the
    *      client and used to send the response
    */
   public void handle(IHttpExchange exchange);
}
