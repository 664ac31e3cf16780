/*
 * Exception that carries an HTTP ResponseStatus and response headers along with the EAIException
 * message. Every constructor replaces a null status with InternalServerError, and the first two
 * store an empty header map.
 */
package egr.eai.http;

import egr.eai.exceptions.EAIException;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.ImmutableMap;
import egr.generic.NullArgumentException;

import java.util.List;
import java.util.Map;

public class HttpServerException extends EAIException
{
    private static final long serialVersionUID = 2551794601964440591L;


    private final ResponseStatus m_status;
    private final ImmutableMap<String, ImmutableList<String>> m_respHeaders;



    public HttpServerException(ResponseStatus status) {
        super("");
        m_status = status != null? status: ResponseStatus.InternalServerError;
        m_respHeaders = Immutable.emptyMap();
    }

    public HttpServerException(ResponseStatus status, String msg, Object... args) {
        super(msg, args);
        m_status = status != null? status: ResponseStatus.InternalServerError;
        m_respHeaders = Immutable.emptyMap();
    }

    public HttpServerException(ResponseStatus status,
            ImmutableMap<String, ImmutableList<String>> respHeaders,
            String msg, Object... args)
    {
        super(msg, args);
        // The null check comes after super because the superclass call must be first. A null map
        // throws NullArgumentException instead of being replaced with an empty one.
        if(respHeaders == null)
            throw new NullArgumentException("respHeaders");
        m_status = status != null? status: ResponseStatus.InternalServerError;
        m_respHeaders = respHeaders;
    }


    public ResponseStatus getResponseStatus() {
        return m_status;
    }

    /**
     * The stored map itself is returned, widened to the Map interface with a wildcard list type.
     */
    public Map<String, ? extends List<String>> getResponseHeaders() {
        return m_respHeaders;
    }
}
