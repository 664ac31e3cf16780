package egr.generic.rpc;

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
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * RPC transport for use on the HTTP server side.
 */
abstract class HTTPServerTransport extends HTTPTransport implements AutoCloseable {

    /**
     * Chosen once per transport: true means CBOR for both request and response bodies, false means
     * JSON.
     */
    private final boolean m_binary;

    /**
     * Set only after a CALL has been decoded and the rest of the request body skipped. It allows
     * encoding, blocks a second CALL, and tells sendErrorResponse that no draining is needed.
     */
    private boolean m_callDecoded;
    /**
     * Once true, response headers have been or are being sent, so sendErrorResponse does nothing.
     */
    private boolean m_responding;
    private boolean m_replyEncoded;

    /**
     * Type of the message currently being decoded or encoded. It is cleared in the end and abort
     * methods so a stale type never carries over to the next message.
     */
    private MessageType m_decMsgType;
    private MessageType m_encMsgType;

    private GDRDecoder m_decoder;
    private GDREncoder m_encoder;
    private HTTPSource m_source;
    private HTTPSink m_sink;
    /**
     * Null means not fetched yet. An empty Optional caches a null result, so fetchServerBase runs
     * at most once.
     */
    private Optional<URI> m_srvBase;

    HTTPServerTransport(RequestHandler serviceHandler, boolean binary)
                                                            throws IOException
    {
        super(serviceHandler);
        m_binary = binary;
    }

    /**
     * @inheritDoc
     */
    @Override
    public final void close() throws IOException {
        {
            // Each dispose hands the pooled byte buffer back to the current thread. Nulling the
            // field makes a repeated close a no-op.
            final HTTPSource source = m_source;
            if (source != null) {
                source.dispose();
                m_source = null;
            }
        }
        {
            final HTTPSink sink = m_sink;
            if (sink != null) {
                sink.dispose();
                m_sink = null;
            }
        }
    }

    /**
     * @throws UnsupportedOperationException  Always, as the HTTP server
     *         transport does not support any contexts.
     */
    @Override
    public final <T extends RPCContext> void setContext(Class<T> ctxType,
                                                        T ctx)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * @inheritDoc
     */
    @Override
    public final <T extends RPCContext> T getContext(Class<T> ctxType) {
        return null;
    }

    /**
     * @inheritDoc
     */
    @Override
    public final <T extends RPCContext> T getCallerContext(Class<T> ctxType) {
        return null;
    }

    /**
     * @inheritDoc
     */
    @Override
    public final <T extends RPCContext> T
                                getDefaultCalleeContext(Class<T> ctxType)
    {
        return null;
    }

    /**
     * Treats the argument decoding error as handled.
     *
     * @param err  {@link GDRDecodingException} instance indicating that the
     *             decoding error occurred.
     * @param retry  Ignored
     * @return {@code true}, the error can be considered handled.
     */
    @Override
    boolean argumentDecodeError(GDRDecodingException err, boolean retry)
    {
        return true;
    }

    /**
     * Treats the result encoding error as handled.
     *
     * @param err  {@link GDREncodingException} instance indicating that the
     *             encoding error occurred.
     * @param retry  Ignored
     * @return {@code true}, the error can be considered handled.
     */
    @Override
    boolean resultEncodeError(GDREncodingException err, boolean retry) {
        return true;
    }

    /**
     * Treats the internal error as handled.
     *
     * @param err  The encountered error.
     * @param retry  Ignored
     * @return {@code true}, the error can be considered handled.
     */
    @Override
    boolean internalError(Throwable err, boolean retry) {
        return true;
    }

    @Override
    URI getServerBase() {
        // Lazily fetched on first use and cached, including a null result.
        Optional<URI> value = m_srvBase;
        if (value == null) {
            value = Optional.ofNullable(this.fetchServerBase());
            m_srvBase = value;
        }
        return value.orElse(null);
    }

    /**
     * @return {@code true} iff this transport has already (autonomously)
     *         initiated sending (of an HTTP response).
     */
    final boolean isResponding() {
        return m_responding;
    }

    /**
     * Drains the request body if not already fully decoded.
     */
    final void drain() throws IOException {
        final HTTPSource source = m_source;
        // With no source, or a failed one, the raw stream is read and discarded until read returns
        // -1.
        if (source == null || !source.isGood()) {
            final InputStream stream = this.getRequestBody();
            final byte[] buffer = new byte[2048];
            while (stream.read(buffer) > 0) ;
            return;
        }
        try {
            // Consumes what the decoder left unread. The wrapped read failure is unwrapped so
            // callers see an IOException.
            source.skipToEndOfStream();
        } catch (GDRInputException ex) {
            throw ex.getCause();
        }
    }

    /**
     * Drains the request body if necessary and the sends an error HTTP
     * response, optionally having the error and its causes supplied in the
     * entity body.
     *
     * @param rc  Response code.
     * @param error  If non-null, the error and its chain of causes are
     *               supplied as the response body.
     * @throws IOException  Thrown if draining or sending the response fails.
     */
    final void sendErrorResponse(int rc, Throwable error) throws IOException {
        // Only one response can be started; a second call after headers are out is ignored.
        if (m_responding) {
            return;
        }
        byte[] entityBody;
        // Consume the whole request body before the response is started, unless the CALL path
        // already skipped it.
        if ( !m_callDecoded ) {
            this.drain();
        }
        if (error == null) {
            entityBody = null;
        }
        else {
            // Produces, for example, "java.io.IOException: x\n    caused by:
            // java.io.EOFException\n".
            final StringWriter writer = new StringWriter();
            writer.append(error.toString()).append('\n');
            while ((error = error.getCause()) != null) {
                writer.append("    caused by: ")
                      .append(error.toString()).append('\n');
            }
            entityBody = writer.toString().getBytes(StandardCharsets.UTF_8);
        }
        // Set before sending, so a failure while sending does not lead to another response
        // attempt.
        m_responding = true;
        if (entityBody == null) {
            // -1 means the response has no body.
            this.sendResponseHeadersImpl(rc, -1L);
        }
        else {
            this.setResponseHeader("Content-Type", "text/plain;charset=utf-8");
            // Content length is the UTF-8 byte count, not the character count.
            this.sendResponseHeadersImpl(rc, entityBody.length);
            this.getResponseBody().write(entityBody);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected GDRDecoder beginDecoding() throws GDRDecodingException {
        GDRDecoder decoder = m_decoder;
        // The source and decoder are created on first use and reused for every later message in
        // the same body.
        if (decoder == null) {
            final InputStream stream = this.getRequestBody();
            final HTTPSource source;
            if (m_binary) {
                final HTTPBinarySource binSrc = new HTTPBinarySource(stream);
                source = binSrc;
                decoder = new CBORDecoder(binSrc);
            }
            else {
                final HTTPTextSource txtSrc = new HTTPTextSource(stream);
                source = txtSrc;

                final JSONDecoder jsonDecoder = new JSONDecoder(txtSrc);
                // JSON records are encoded as arrays, matching the response encoder.
                jsonDecoder.setRecordFormat(JSONRecordFormat.Array);
                decoder = jsonDecoder;
            }
            m_source = source;
            m_decoder = decoder;
        }
        // False means the body holds no further message, so null is returned.
        if ( !decoder.beginDecoding() ) {
            return null; // nothing more to decode
        }
        // Only one CALL is accepted per request; a message starting after it is an error.
        if (m_callDecoded) {
            throw new IllegalStateException("CALL already decoded");
        }
        return decoder;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected GDRDecoder getDecoder() {
        final GDRDecoder decoder = m_decoder;
        if (decoder == null) {
            throw new IllegalStateException("decoder not yet initialized");
        }
        return decoder;
    }

    /**
     * Decodes RPC message type and ensures it is not {@link MessageType#REPLY}.
     * 
     * @param in  See {@link Transport#decodeMessageType(GDRDecoder)}.
     * 
     * @return {@inheritDoc}
     */
    @Override
    protected MessageType decodeMessageType(GDRDecoder in)
                                    throws GDRDecodingException, RPCProtocolException
    {
        final MessageType msgType = super.decodeMessageType(in);
        // A server receives CALLs, never REPLYs.
        if (msgType == MessageType.REPLY) {
            throw new RPCProtocolException("unexpected message type (REPLY)");
        }
        m_decMsgType = msgType;
        return msgType;
    }

    /**
     * See {@link Transport#endDecoding(GDRDecoder, boolean)}.
     *
     * @param decoder  See {@link Transport#endDecoding(GDRDecoder, boolean)}.
     * @param moreItems  See {@link Transport#endDecoding(GDRDecoder, boolean)}.
     * 
     * @throws GDRDecodingException thrown by
     *         {@link Transport#endDecoding(GDRDecoder, boolean)}.
     */
    @Override
    protected void endDecoding(GDRDecoder decoder, boolean moreItems)
                                                    throws GDRDecodingException
    {
        try {
            super.endDecoding(decoder, moreItems);

            // After a CALL, the remaining body is skipped. m_callDecoded becomes true only if that
            // skip succeeds.
            if (m_decMsgType == MessageType.CALL) {
                m_source.skipToEndOfStream();
                m_callDecoded = true;
            }
        }
        finally {
            m_decMsgType = null;
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void abortDecoding(GDRDecoder decoder)
                                            throws GDRDecodingException
    {
        try {
            super.abortDecoding(decoder);
        }
        finally {
            m_decMsgType = null;
        }
    }

    /**
     * See {@link Transport#beginEncoding(MessageType)}.
     * <p>
     * Sets the HTTP response code to 200 and initiates sending of the response
     * headers.
     *
     * @param msgType  See {@link Transport#beginEncoding(MessageType)}.
     * @return See {@link Transport#beginEncoding(MessageType)}.
     * @throws GDREncodingException  Thrown if sending of response headers or
     *                               beginning the encoding fails.
     */
    @Override
    protected GDREncoder beginEncoding(MessageType msgType)
                                                    throws GDREncodingException
    {
        // A reply may only follow a fully read CALL, and only one REPLY is allowed per response.
        if ( !m_callDecoded) {
            throw new IllegalStateException("no CALL decoded");
        }
        if (m_replyEncoded) {
            throw new IllegalStateException("REPLY already encoded");
        }
        if (msgType == MessageType.CALL) {
            throw new IllegalArgumentException("HTTP server cannot encode RPC call");
        }

        GDREncoder encoder = m_encoder;
        if (encoder == null) {
            // Marked as responding before the headers go out, so a later error response is
            // suppressed even if sending fails.
            m_responding = true;
            setResponseHeader("Content-Type", HTTPTransport.getContentType(m_binary));
            // The length is 0 rather than -1 because a body follows whose size is unknown before
            // encoding.
            sendResponseHeaders(200, 0L);
            final OutputStream stream = getResponseBody();
            final HTTPSink sink;
            if (m_binary) {
                final HTTPBinarySink binSnk = new HTTPBinarySink(stream);
                sink = binSnk;
                encoder = new CBOREncoder(binSnk);
            }
            else {
                final HTTPTextSink txtSnk = new HTTPTextSink(stream);
                sink = txtSnk;
                final JSONEncoder jsonEnc = new JSONEncoder(txtSnk);
                // Records are arrays, matching the request decoder.
                jsonEnc.setRecordFormat(JSONRecordFormat.Array);
                encoder = jsonEnc;
            }
            m_sink = sink;
            m_encoder = encoder;
        }
        encoder.beginEncoding();
        // Recorded so endEncoding can mark the response complete only for a REPLY.
        m_encMsgType = msgType;
        return encoder;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected GDREncoder getEncoder() {
        final GDREncoder encoder = m_encoder;
        if (encoder == null) {
            throw new IllegalStateException("encoder not yet initialized");
        }
        return encoder;
    }

    /**
     * See {@link Transport#endEncoding(GDREncoder)}.
     *
     * @param encoder  See {@link Transport#endEncoding(GDREncoder)}.
     * @throws GDREncodingException  Thrown by
     *                               {@link Transport#endEncoding(GDREncoder)}.
     */
    @Override
    protected void endEncoding(GDREncoder encoder)
                                                    throws GDREncodingException
    {
        try {
            super.endEncoding(encoder);

            // Only a completed REPLY closes the response. Other message types may be encoded
            // before it.
            if (m_encMsgType == MessageType.REPLY) {
                m_replyEncoded = true;
            }
        }
        finally {
            m_encMsgType = null;
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void abortEncoding(GDREncoder encoder)
                                                    throws GDROutputException
    {
        try {
            super.abortEncoding(encoder);
        }
        finally {
            m_encMsgType = null;
        }
    }

    /**
     * @return The input stream providing the HTTP request body; must be idem-
     *         potent.
     */
    protected abstract InputStream getRequestBody();

    /**
     * Sets HTTP response header.
     *
     * @param name  Header name.
     * @param value Header value.
     */
    protected abstract void setResponseHeader(String name, String value);

    /**
     * @param rc  Response code.
     * @param responseLength  Length of the response body; {@code -1} for no
     *                        body.
     *
     * @throws IOException  Thrown if sending the headers fails.
     */
    protected abstract void sendResponseHeadersImpl(int rc, long responseLength)
                                                            throws IOException;

    /**
     * @return The output stream to use for sending the HTTP response body.
     */
    protected abstract OutputStream getResponseBody();

    /**
     * @return Base URI of the server.
     */
    protected abstract URI fetchServerBase();

    private void sendResponseHeaders(int rcode, long contentLength)
                                                throws GDROutputException
    {
        // Only checked when assertions are enabled.
        assert rcode >= 100 && rcode <= 599;
        try {
            this.sendResponseHeadersImpl(rcode, contentLength);
        } catch (IOException ex) {
            // Wrapped so encoder callers see a GDROutputException.
            throw new GDROutputException(ex, "failed to send response headers");
        }
    }
}
