/*
 * Declares how a server maps request URIs to file paths, with or without a request-method check
 * that may throw HttpServerException. It also reports the methods allowed for a URI and is told
 * when a request has been handled.
 */
package egr.eai.http;

import egr.generic.Flags;

import java.net.URI;
import java.nio.file.Path;

public interface IBasicHttpServer
{
    public Path     getPath(URI reqUri);

    public Path     getPathForRequest(
                            URI reqUri, RequestMethod reqMethod)
                        throws HttpServerException;

    public Flags<RequestMethod>    getAllowedRequestMethods(URI reqUri);

    /**
     * リクエストが処理されたことを通知する。
     * @param path リクエスト対象のパス。
     * @param reqMethod リクエストのメソッド。*/
    public void requestProcessed(Path path, RequestMethod reqMethod);



}
