/*
 * Runs one HTTP POST exchange for the client side. The constructor configures and connects the
 * connection. beginEncoding wraps the request body in a CBOR or JSON encoder, chosen once from the
 * provider's binary flag, and endEncoding then either waits for a response after a CALL or
 * finishes after a NOTIFICATION. beginDecoding requires status 200 and builds a matching decoder
 * over the response body once, then reuses it, so server notifications can come before the final
 * REPLY. m_state enforces the order Start, EncodingRequest, ExpectingResponse, DecodingResponse,
 * Done, and close disposes the sink and source and reads the rest of the response.
 */
package egr.generic.rpc;

import egr.generic.NullArgumentException;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.GDRInputException;
import egr.generic.gdr.GDROutputException;
import egr.generic.gdr.cbor.CBORDecoder;
import egr.generic.gdr.cbor.CBOREncoder;
import egr.generic.gdr.json.JSONDecoder;
import egr.generic.gdr.json.JSONEncoder;
import egr.generic.gdr.json.JSONRecordFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Client-side implementation of the HTTP transport protocol.
 */
class HTTPClientTransport extends HTTPTransport {

    /**
     * Client-side protocol state, used to verify the order of calls to the
     * {@link Transport} methods.
     */
    private enum State {
        /**
         * Start allows only beginEncoding and ExpectingResponse allows only beginDecoding;
         * DecodingResponse lasts until endDecoding moves to Done or back to ExpectingResponse.
         */
        Start, EncodingRequest, ExpectingResponse, DecodingResponse, Done
    }

    private final HTTPClientTransportProvider m_provider;
    private final HttpURLConnection m_conn;
    private final boolean m_binary;
    private State m_state;
    private GDREncoder m_encoder;
    private GDRDecoder m_decoder;
    /**
     * Source and sink are kept only so close can dispose them; each is null until its begin method
     * creates it, and again after close.
     */
    private HTTPSource m_source;
    private HTTPSink m_sink;
    /**
     * Remembered between a begin call and its end call, because the end methods pick the next
     * state from them; both are reset to null whenever encoding or decoding ends or aborts.
     */
    private MessageType m_encMsgType;
    private MessageType m_decMsgType;

    /**
     * Constructor.
     *
     * @param provider
     *            HTTP client transport endpoint
     * @param conn
     *            connection to the server
     * @throws IOException
     *             on I/O error
     */
    HTTPClientTransport(HTTPClientTransportProvider provider, HttpURLConnection conn) throws IOException {
        super(provider.getRequestHandler());
        m_state = State.Start;
        m_provider = provider;
        m_conn = conn;
        m_binary = provider.getBinaryEncoding();
        // Streams the request body in chunks of 1220 bytes (1024 + 128 + 64 + 4) instead of
        // buffering it, so no Content-Length has to be known before encoding; this has to be set
        // before connect.
        conn.setChunkedStreamingMode(1024 + 128 + 64 + 4);
        // Redirects are not followed, so a 3xx status reaches beginDecoding, which rejects every
        // status other than 200.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", getContentType(m_binary));
        // Connection failures therefore surface as IOException from the constructor, before any
        // message is encoded.
        conn.connect();
    }

    @Override
    public void close() {
        // Disposal happens before the response is read, and nulling the fields makes a second
        // close skip it.
        if (m_source != null) {
            m_source.dispose();
            m_source = null;
        }

        if (m_sink != null) {
            m_sink.dispose();
            m_sink = null;
        }

        try {
            InputStream inStream;
            // HttpURLConnection gives the body of a status of 400 or more only through
            // getErrorStream; getResponseCode also waits for the response if it has not arrived
            // yet.
            if (m_conn.getResponseCode() < 400) {
                inStream = m_conn.getInputStream();
            } else {
                inStream = m_conn.getErrorStream();
            }
            // getErrorStream returns null when there is no error body to read.
            if (inStream != null) {
                drain(inStream);
            }
        } catch (IOException e) {
            // Failures while finishing are logged, not thrown, so close does not fail because of
            // the response.
            logWarning(e, "failed to finish HTTP exchange");
        }
    }

    @Override
    public <T extends RPCContext> void setContext(Class<T> key, T value) {
        // Contexts are set on the provider, not on a single transport.
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends RPCContext> T getContext(Class<T> key) {
        // Contexts come from the provider's shared map, so every transport acquired from the same
        // provider sees the same values.
        return m_provider.getContext(key);
    }

    @Override
    public <T extends RPCContext> T getCallerContext(Class<T> key) {
        return getContext(key);
    }

    @Override
    public <T extends RPCContext> T getDefaultCalleeContext(Class<T> key) {
        return null;
    }

    @Override
    URI getServerBase() {
        return null;
    }

    //--------------------------------------------------------------------------
    // Encoding
    //--------------------------------------------------------------------------

    @Override
    protected GDREncoder beginEncoding(MessageType msgType) throws GDREncodingException {
        if (msgType == null) {
            throw new NullArgumentException("msgType");
        } else if (msgType == MessageType.REPLY) {
            throw new IllegalArgumentException("msgType: REPLY not allowed");
        } else if (m_state != State.Start) {
            throw new IllegalStateException(m_state.toString());
        }
        try {
            OutputStream outStream = m_conn.getOutputStream();
            GDREncoder encoder;
            if (m_binary) {
                HTTPBinarySink rawSink = new HTTPBinarySink(outStream);
                CBOREncoder cborEncoder = new CBOREncoder(rawSink);
                encoder = cborEncoder;
                m_sink = rawSink;
            } else {
                HTTPTextSink textSink = new HTTPTextSink(outStream);
                JSONEncoder jsonEncoder = new JSONEncoder(textSink);
                // Records are written as JSON arrays; beginDecoding reads the response in the same
                // format.
                jsonEncoder.setRecordFormat(JSONRecordFormat.Array);
                encoder = jsonEncoder;
                m_sink = textSink;
            }
            // State and fields change only after the encoder has started, so a failure here leaves
            // the transport in Start.
            encoder.beginEncoding();
            m_state = State.EncodingRequest;
            m_encoder = encoder;
            m_encMsgType = msgType;
            return encoder;
        } catch (IOException e) {
            throw new GDROutputException(e, "failed to obtain output stream");
        }
    }

    @Override
    protected GDREncoder getEncoder() {
        GDREncoder encoder = m_encoder;
        if (encoder == null) {
            throw new IllegalStateException("encoder not yet initialized");
        }
        return encoder;
    }

    @Override
    protected void endEncoding(GDREncoder encoder) throws GDREncodingException {
        try {
            super.endEncoding(encoder);
            // A call waits for a response; a notification needs none, so the exchange is done and
            // beginDecoding will refuse.
            if (m_encMsgType == MessageType.CALL) {
                m_state = State.ExpectingResponse;
            } else {
                assert m_encMsgType == MessageType.NOTIFICATION;
                m_state = State.Done;
            }
        } finally {
            // Cleared even when the base class throws; the state then stays EncodingRequest, so
            // neither begin method can be called again.
            m_encMsgType = null;
        }
    }

    @Override
    protected void abortEncoding(GDREncoder encoder) throws GDROutputException {
        try {
            // Aborting leaves the state at EncodingRequest.
            super.abortEncoding(encoder);
        } finally {
            m_encMsgType = null;
        }
    }

    //--------------------------------------------------------------------------
    // Decoding
    //--------------------------------------------------------------------------

    @Override
    protected GDRDecoder beginDecoding() throws GDRDecodingException, HTTPClientTransportException {
        if (m_state != State.ExpectingResponse) {
            throw new IllegalStateException(m_state.toString());
        }
        try {
            // The decoder is built on the first call and reused, so later messages are read from
            // the same response body.
            GDRDecoder decoder = m_decoder;
            if (decoder == null) {
                // The status is checked only when the decoder is first built; any other status,
                // including 204 or a 3xx, becomes an HTTPClientTransportException holding the text
                // of the error body.
                if (m_conn.getResponseCode() != 200) {
                    throw HTTPClientTransportException.newInstance(m_conn);
                }
                InputStream inStream = m_conn.getInputStream();
                if (m_binary) {
                    HTTPBinarySource source = new HTTPBinarySource(inStream);
                    CBORDecoder cborDecoder = new CBORDecoder(source);
                    decoder = cborDecoder;
                    m_source = source;
                } else {
                    HTTPTextSource source = new HTTPTextSource(inStream);
                    JSONDecoder jsonDecoder = new JSONDecoder(source);
                    jsonDecoder.setRecordFormat(JSONRecordFormat.Array);
                    decoder = jsonDecoder;
                    m_source = source;
                }
                m_decoder = decoder;
            }
            // When the decoder reports no message, null is returned and the state stays
            // ExpectingResponse.
            if (!decoder.beginDecoding()) {
                return null;
            }

            m_state = State.DecodingResponse;
            return decoder;
        } catch (IOException e) {
            throw new GDRInputException(e, "failed to obtain input stream");
        }
    }

    @Override
    protected GDRDecoder getDecoder() {
        GDRDecoder decoder = m_decoder;
        if (decoder == null) {
            throw new IllegalStateException("decoder not yet initialized");
        }
        return decoder;
    }

    @Override
    protected MessageType decodeMessageType(GDRDecoder decoder) throws GDRDecodingException, RPCProtocolException {
        MessageType msgType = super.decodeMessageType(decoder);
        // A response may hold server notifications and the reply; a call from the server is
        // rejected.
        if (msgType == MessageType.CALL) {
            throw new RPCProtocolException("unexpected message type (CALL)");
        }
        m_decMsgType = msgType;
        return msgType;
    }

    @Override
    protected void endDecoding(GDRDecoder decoder, boolean closeAll) throws GDRDecodingException {
        try {
            super.endDecoding(decoder, closeAll);
            // A reply ends the exchange; a notification returns to ExpectingResponse so the next
            // beginDecoding reads the following message from the same body.
            if (m_decMsgType == MessageType.REPLY) {
                m_state = State.Done;
            } else {
                assert m_decMsgType == MessageType.NOTIFICATION;
                m_state = State.ExpectingResponse;
            }
        } finally {
            m_decMsgType = null;
        }
    }

    @Override
    protected void abortDecoding(GDRDecoder decoder) throws GDRDecodingException {
        try {
            super.abortDecoding(decoder);
        } finally {
            m_decMsgType = null;
        }
    }

    /**
     * Reads and discards the rest of the stream. The buffer starts at 16 bytes and is quadrupled
     * each time a read fills it while under 4096 bytes: 16, 64, 256, 1024, then 4096, where it
     * stays.
     */
    private static void drain(InputStream inStream) throws IOException {
        byte[] buffer = new byte[16];
        int bytesRead;
        while ((bytesRead = inStream.read(buffer)) != -1) {
            if (bytesRead == buffer.length && bytesRead < 4096) {
                buffer = new byte[bytesRead << 2];
            }
        }
    }
}
