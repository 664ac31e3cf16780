package egr.eai.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * This class encapsulates a HTTP request received and a response to be generated in one exchange. It provides methods
 * for examining the request from the client, and for building and sending the response.
 */
public interface IHttpExchange
{
   /**
    * Returns a Map containing the HTTP headers that were included with this request. The keys in this Map will be the
    * header names, while the values will be a List of Strings containing each value that was included (multiple values
    * are possible for headers).<br>
    * 
    * @return a Map of request headers
    */
   public Map<String, List<String>> getRequestHeaders();

   /**
    * Returns a Map of the HTTP response headers that can be modified in order to set headers in the reply. The keys in
    * this Map will be the header names, while the values must be a List of Strings containing each value that should be
    * included (multiple values are possible for headers).<br>
    * 
    * @return a Map of response headers
    */
   public Map<String, List<String>> getResponseHeaders();

   /**
    * Returns the request URI
    * 
    * @return the request URI
    */
   public URI getRequestURI();

   /**
    * Returns the request method
    * 
    * @return the request method
    */
   public String getRequestMethod();

   /**
    * Returns the HttpContext for this exchange.
    * 
    * @return the HttpContext for this exchange
    */
   public IHttpContext getHttpContext();

   /**
    * Ends this exchange by doing the following in sequence:
    * <ol>
    * <li>closes the request InputStream, if not already closed</li>
    * <li>closes the response OutputStream, if not already closed</li>
    * <li>releases any resources used with this exchange</li>
    * </ol>
    */
   public void close();

   /**
    * Returns a stream from which the request body can be read.
    * 
    * @return the input stream from which the request body can be read.
    */
   public InputStream getRequestBody();

   /**
    * Returns a stream to which the response body must be written. {@code getResponseBody()} must be called after
    * {@code sendResponseHeaders()} is called and before {@code close()} is called.
    * 
    * @return the output stream to which the response body is written
    */
   public OutputStream getResponseBody();

   /**
    * Starts sending the response back to the client using the current set of response headers and the numeric response
    * code as specified in this method.<br>
    * Must be called only once and prior to {@code getResponseBody()} being called.
    * 
    * @param rCode the response code to send
    * @param responseLength if > 0 then the no of bytes in the response body
    * @throws IOException on i/o error
    */
   public void sendResponseHeaders(int rCode, long responseLength) throws IOException;

   /**
    * Returns the remote address of this exchange.<br>
    * 
    * @return a InetSocketAddress representing the remote address of this exchange.
    */
   public InetSocketAddress getRemoteAddress();

   /**
    * Returns the last response code set on this exchange.
    * 
    * @return the last response code set on this exchange
    */
   public int getResponseCode();

   /**
    * Returns the address of the local socket where this exchange was accepted.
    * 
    * @return the InetSocketAddress of the local socket.
    */
   public InetSocketAddress getLocalAddress();

   /**
    * Returns the protocol string from the request in the form protocol/majorVersion.minorVersion. For example,
    * "HTTP/1.1"
    * 
    * @return the protocol string from the request
    */
   public String getProtocol();
}
