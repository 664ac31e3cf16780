/*
 * Lists HTTP statuses with their numeric codes; isServerError tests the 500 to 599 range, so only
 * InternalServerError counts as one here.
 */
package egr.eai.http;

/**
 * The HTTP response statuses the servers answer with, each with its status code.
 */
public enum ResponseStatus
{
    BadRequest(400),
    NotFound(404),
    MethodNotAllowed(405),
    UnsupportedMediaType(415),
    InternalServerError(500);


    private final int m_code;

    private ResponseStatus(int code) {
        m_code = code;
    }

    public int getCode() {
        return m_code;
    }

    /**
     * True for the 5xx statuses.
     */
    public boolean isServerError() {
        return m_code >= 500 && m_code < 600;
    }
}
