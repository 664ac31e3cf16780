package egr.generic.rpc;

import egr.generic.Pair;
import egr.generic.StringCharIterator;
import egr.generic.Strings;
import egr.generic.http.HeaderFields;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Map;

/**
 * Exception thrown by the HTTP client transport when the server response
 * does not indicate success.
 */
public final class HTTPClientTransportException extends RPCTransportException {

    private static final long serialVersionUID = 3918438705933528340L;

    /**
     * Never null, because the cause-based constructor stores an empty string.
     */
    private final String m_errorMessage;

    /**
     * Constructor.
     *
     * @param message
     *            exception message
     * @param errorMessage
     *            RPC service error message
     */
    private HTTPClientTransportException(String message, String errorMessage) {
        super(message);
        m_errorMessage = errorMessage;
    }

    /**
     * Constructor.
     *
     * @param cause
     *            the cause (which is saved for later retrieval by the
     *            {@link #getCause()} method). (A null value is permitted, and
     *            indicates that the cause is nonexistent or unknown.)
     * @param message
     *            the detail message (which is saved for later retrieval by the
     *            {@link #getMessage()} method).
     */
    private HTTPClientTransportException(Throwable cause, String message) {
        super(cause, message);
        m_errorMessage = "";
    }

    /**
     * Initializes a new exception instance for the given HTTP connection.
     *
     * @param conn
     *            HTTP connection
     * @return HTTP client endpoint exception
     */
    public static HTTPClientTransportException newInstance(HttpURLConnection conn) {
        // Codes outside 100..599 get a generic message, because formatMessage accepts only classes
        // 1 through 5. This includes -1, which getResponseCode returns for a response that is not
        // valid HTTP. An I/O failure yields a "connection failure" exception with an empty error
        // message and the IOException as its cause.
        try {
            int responseCode = conn.getResponseCode();
            String message;
            if (responseCode < 100 || responseCode >= 600) {
                message = Strings.gFormatString("invalid HTTP response (response code %d)", responseCode);
            } else {
                message = formatMessage(responseCode, conn.getResponseMessage());
            }
            String errorMessage = readErrorMessage(conn);
            return new HTTPClientTransportException(message, errorMessage);
        } catch (IOException e) {
            return new HTTPClientTransportException(e, "connection failure");
        }
    }

    /**
     * Gets the error message that was contained in the HTTP response body of
     * the server response.
     *
     * @return error message
     */
    public String getErrorMessage() {
        return m_errorMessage;
    }

    private static String formatMessage(int code, String responseMessage) {
        String title;
        switch (code / 100) {
        case 1:
            title = "Informational";
            break;
        case 2:
            title = "Successful";
            break;
        case 3:
            title = "Redirection";
            break;
        case 4:
            title = "Client Error";
            break;
        case 5:
            title = "Server Error";
            break;
        default:
            // Unreachable while callers keep the code within 100..599. For example, 404 with "Not
            // Found" gives "Client Error 404 (Not Found)".
            throw new AssertionError(code);
        }
        if (responseMessage == null) {
            return Strings.gFormatString("%s %d", title, code);
        } else {
            return Strings.gFormatString("%s %d (%s)", title, code, responseMessage);
        }
    }

    /**
     * Returns "" instead of failing when there is no error stream, no Content-Type, a media type
     * not starting with "text/", an unparsable header or an I/O error.
     */
    private static String readErrorMessage(HttpURLConnection conn) {
        try {
            InputStream inStream = conn.getErrorStream();
            if (inStream == null) {
                return "";
            }
            String contentType = conn.getContentType();
            if (contentType == null) {
                return "";
            }
            Pair<String, Map<String, String>> mediaType = HeaderFields.parseMediaType(new StringCharIterator(contentType));
            if (!mediaType.getFirst().startsWith("text/")) {
                return "";
            }
            String encodingName = mediaType.getSecond().get("charset");
            // Without a charset parameter the body is read as US-ASCII. An unknown or illegal
            // charset name also falls back to it.
            Charset charset = StandardCharsets.US_ASCII;
            if (encodingName != null) {
                charset = Charset.forName(encodingName, charset);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, charset));
            StringBuilder sb = null;
            // Lines are joined with '\n', so "a\r\nb\n" becomes "a\nb". An empty body gives "".
            for (String line; (line = reader.readLine()) != null;) {
                if (sb == null) {
                    sb = new StringBuilder();
                } else {
                    sb.append('\n');
                }
                sb.append(line);
            }
            return sb != null ? sb.toString() : "";
        } catch (IOException | ParseException e) {
            return "";
        }
    }
}
