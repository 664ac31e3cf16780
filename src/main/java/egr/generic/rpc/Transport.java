/*
 * Frames RPC messages over a GDR encoder and decoder pair supplied by a subclass. Every message
 * starts with a MessageType enum. Requests then carry an RPCSelector, a context and arguments, and
 * replies carry a ReplyStatus followed by a result, a fault or a failure description. Callers send
 * with encodeCall or encodeNotification and then read the answer in decodeReply, which hands any
 * incoming request that arrives first to the RequestHandler before looking again for the reply.
 * Servers loop on handleRequest, which also dispatches to the RequestHandler; decodeArguments, the
 * reply methods and the package-private error helpers are the pieces for answering a dispatched
 * request. Each decode begun with beginDecoding is finished by endDecoding or abortDecoding, and
 * each encode by endEncoding or abortEncoding, except that a ByteStream value hands that step to a
 * wrapper stream.
 */
package egr.generic.rpc;

import egr.generic.NullArgumentException;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.gdr.ByteStream;
import egr.generic.gdr.DecodingFunction;
import egr.generic.gdr.Encodable;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDRDecodingIOException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.GDREndOfDataException;
import egr.generic.gdr.GDRException;
import egr.generic.gdr.GDROutputException;
import egr.generic.gdr.GDRState;
import egr.generic.gdr.convert.Datatype;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses supply the encoder, the decoder, context storage and the server base; the error
 * helpers decide whether a reply can still be sent by reading the getState of those two objects.
 */
public abstract class Transport {

    public abstract void close() throws IOException;

    /**
     * Sends a two-way request tagged CALL, whose answer is read through decodeReply. All three
     * arguments are checked before anything is written, so a null never leaves a half-encoded
     * message.
     */
    public final void encodeCall(RPCSelector program, ContextEncoder ctxEnc, ArgumentEncoder argEnc) throws GDREncodingException {
        if (program == null) {
            throw new NullArgumentException("selector");
        }
        if (ctxEnc == null) {
            throw new NullArgumentException("ctxEncoder");
        }
        if (argEnc == null) {
            throw new NullArgumentException("argEncoder");
        }

        encodeRequest(program, false, ctxEnc, argEnc);
    }

    /**
     * Sends a one-way request tagged NOTIFICATION; on the receiving side oneWay is true, and the
     * error helpers then send no reply.
     */
    public final void encodeNotification(RPCSelector program, ContextEncoder ctxEnc, ArgumentEncoder argEnc)
            throws GDREncodingException {
        if (program == null) {
            throw new NullArgumentException("selector");
        }
        if (ctxEnc == null) {
            throw new NullArgumentException("ctxEncoder");
        }
        if (argEnc == null) {
            throw new NullArgumentException("argEncoder");
        }

        encodeRequest(program, true, ctxEnc, argEnc);
    }

    /**
     * Reads arguments from getDecoder(), the decode left open when a request was dispatched. Pass
     * -1 as streamArgIndex when no argument is a stream. Otherwise, if that slot decodes to a
     * ByteStream, it is replaced by a wrapper that takes over the open decode, and the array is
     * returned without ending it. For example, streamArgIndex 1 with args {id, stream} leaves
     * decoding open until the caller reads args[1] to its end or closes it.
     */
    public final Object[] decodeArguments(int streamArgIndex, DecodingFunction<Object[]> argDec) throws GDRDecodingException {
        GDRDecoder decoder = getDecoder();

        // Decode method arguments.

        Object[] args;
        try {
            args = argDec.decode(decoder);
        } catch (Throwable e) {
            if (decoder.getState() == GDRState.Good) {
                // The argument decoder failed but really the decode was successful.
                endDecoding(decoder, e);
            } else {
                abortDecoding(decoder, e);
            }

            throw e;
        }

        // Wrap any stream argument.

        if (streamArgIndex != -1) {
            // A value in that slot that is not a ByteStream, such as null, falls through to the
            // normal end of decoding below.
            Object obj = args[streamArgIndex];
            if (obj instanceof ByteStream) {
                args[streamArgIndex] = new ByteStreamWrapper(decoder, (ByteStream) obj);
                return args;
            }
        }

        // Each normal completion in this class ends the decode with force set to true.
        endDecoding(decoder, true);

        return args;
    }

    /**
     * Reads messages until a REPLY arrives, then returns the decoded result or throws the
     * exception its status names. Any CALL or NOTIFICATION that arrives first is dispatched to the
     * request handler, and the loop then begins a new decode, so requests from the peer are served
     * while the call is pending. A null decoder from beginDecoding means the input ended; it is
     * reported as GDREndOfDataException.
     */
    @SuppressWarnings("unchecked")
    public final <T> T decodeReply(Datatype<T> responseType, DecodingFunction<T> resDec, DecodingFunction<Object> faultDec)
            throws GDREncodingException, GDRDecodingException, RPCProtocolException, RPCTransportException, RPCErrorException{
        GDRDecoder decoder;

        while (true) {
            // Decode reply message header.

            RPCSelector reqProgram;
            boolean oneWay;

            try {
                decoder = beginDecoding();
                if (decoder == null) {
                    throw new GDREndOfDataException("unexpected end-of-data waiting for reply message");
                }

                try {
                    MessageType mtype = decodeMessageType(decoder);
                    if (mtype == MessageType.REPLY) {
                        // Breaking out keeps the decoder open, positioned after the message type,
                        // for the reply status read below.
                        break;
                    }

                    reqProgram = RPCSelector.decode(decoder);
                    oneWay = mtype.isOneWay();
                } catch (Throwable e) {
                    abortDecoding(decoder, e);
                    throw e;
                }
            } catch (GDRException e) {
                // Any decoding error is fatal.
                e.setNotRecoverable();
                throw e;
            }

            // Dispatch takes over the open decoder for the incoming request; the loop then starts
            // a decode for the next message.
            m_reqHandler.dispatch(this, decoder, oneWay, reqProgram);
        }

        // Decode reply message data.

        Object replyValue = null;
        // A failure status is held here rather than thrown at once, so that the decoder is ended
        // before the exception escapes.
        RPCErrorException error = null;
        try {
            ReplyStatus status = decoder.tryDecodeEnum(ReplyStatus.class);
            // tryDecodeEnum gives null for an unrecognised value, which becomes a protocol error
            // that aborts the decode.
            if (status == null) {
                throw new RPCProtocolException("invalid reply status");
            }
            switch (status) {
                case SUCCESS:
                    replyValue = resDec.decode(decoder);
                    break;
                case PROG_UNAVAIL:
                    error = new ProgramUnavailableException();
                    break;
                case PROC_UNAVAIL:
                    error = new ProcedureUnavailableException();
                    break;
                case PROC_MISMATCH:
                    error = new ProcedureMismatchException();
                    break;
                case ARG_DECODE_ERR:
                    error = new ArgumentDecodingException();
                    break;
                case RES_ENCODE_ERR:
                    error = new ResultEncodingException();
                    break;
                case INTERNAL_ERR:
                    error = new InternalRPCError();
                    break;
                case PROC_FAILURE:
                    // This exception reads its own payload from the decoder.
                    error = new ProcedureFailureException(decoder);
                    break;
                case USER_FAULT:
                    // Only this status uses faultDec; statuses without a payload decode nothing
                    // further.
                    error = new UserFaultException(faultDec.decode(decoder));
                    break;
                default:
                    throw new AssertionError();
            }
        } catch (Throwable e) {
            abortDecoding(decoder, e);
            throw e;
        }

        // Only a SUCCESS result can be a ByteStream. It is returned wrapped, and the decode stays
        // open until the caller reads the stream to its end or closes it.
        if (replyValue instanceof ByteStream) {
            assert responseType.getTypeInfo().getRawType() == InputStream.class;
            return responseType.cast(new ByteStreamWrapper(decoder, (ByteStream) replyValue));
        } else {
            endDecoding(decoder, true);
        }

        // Error statuses are thrown only after endDecoding, so a failed call still finishes its
        // reply message.
        if (error != null) {
            throw error;
        }

        return (T) replyValue;
    }

    /**
     * Reads one incoming request and dispatches it. It returns false only when beginDecoding
     * reports the end of input with null, and true after a dispatch. A REPLY here has no pending
     * call to match, so it is a protocol error, and GDR errors are marked not recoverable, as in
     * decodeReply.
     */
    public final boolean handleRequest() throws GDRDecodingException, GDREncodingException, RPCProtocolException,
            RPCTransportException {
        GDRDecoder decoder;
        RPCSelector program;
        boolean oneWay;

        try {
            decoder = beginDecoding();
            if (decoder == null) {
                return false;
            }

            try {
                MessageType type = decodeMessageType(decoder);
                if (type == MessageType.REPLY) {
                    throw new RPCProtocolException("unexpected reply");
                }

                program = RPCSelector.decode(decoder);
                oneWay = type.isOneWay();
            } catch (Throwable e) {
                abortDecoding(decoder, e);
                throw e;
            }
        } catch (GDRException e) {
            // Any decoding error is fatal.
            e.setNotRecoverable();
            throw e;
        }

        m_reqHandler.dispatch(this, decoder, oneWay, program);

        return true;
    }

    /**
     * SUCCESS with no result payload.
     */
    public final void replySuccess() throws GDREncodingException {
        encodeMessage(
                MessageType.REPLY,
                enc -> enc.encodeEnum(ReplyStatus.SUCCESS)
        );
    }

    /**
     * SUCCESS followed by whatever the ResultEncoder writes; a throwable from it aborts the whole
     * reply.
     */
    public final void replySuccess(ResultEncoder encoder) throws GDREncodingException {
        encodeMessage(MessageType.REPLY, enc -> {
            enc.encodeEnum(ReplyStatus.SUCCESS);
            encoder.encodeResult(enc);
        });
    }

    /**
     * USER_FAULT followed by the fault value, which the caller decodes with faultDec.
     */
    public final void replyUserFault(ResultEncoder faultEncoder) throws GDREncodingException {
        encodeMessage(MessageType.REPLY, enc -> {
            enc.encodeEnum(ReplyStatus.USER_FAULT);
            faultEncoder.encodeResult(enc);
        });
    }

    /**
     * A ProcedureFailureException encodes itself. Any other throwable is sent as its toString,
     * followed by the string array that ProcedureFailureException.causeToStringArray builds from
     * it.
     */
    public final void replyProcedureFailure(Throwable e) throws GDREncodingException {
        assert e != null;

        if (e instanceof ProcedureFailureException) {
            replyProcedureFailure(((ProcedureFailureException) e)::encode);
        } else {
            replyProcedureFailure(enc -> {
                enc.encodeString(e.toString());
                enc.encodeStringArray(ProcedureFailureException.causeToStringArray(e));
            });
        }
    }

    public abstract <T extends RPCContext> void setContext(Class<T> ctxClass, T ctx);
    
    public abstract <T extends RPCContext> T getContext(Class<T> ctxClass);

    public abstract <T extends RPCContext> T getCallerContext(Class<T> ctxClass);

    public abstract <T extends RPCContext> T getDefaultCalleeContext(Class<T> ctxClass);

    /**
     * These three helpers finish the request's decode before replying, and they reply only to CALL
     * messages; for a notification they just end decoding.
     */
    final void programNotAvailable(GDRDecoder decoder, boolean oneWay) throws GDRDecodingException, GDREncodingException {
        endDecoding(decoder, true);
        if (!oneWay) {
            reply(ReplyStatus.PROG_UNAVAIL);
        }
    }

    final void procedureNotAvailable(GDRDecoder decoder, boolean oneWay) throws GDRDecodingException, GDREncodingException {
        endDecoding(decoder, true);
        if (!oneWay) {
            reply(ReplyStatus.PROC_UNAVAIL);
        }
    }

    final void procedureMismatch(GDRDecoder decoder, boolean oneWay) throws GDRDecodingException, GDREncodingException {
        endDecoding(decoder, true);
        if (!oneWay) {
            reply(ReplyStatus.PROC_MISMATCH);
        }
    }

    /**
     * Logs the failure, then checks the decoder, which must no longer be mid-decode. If it is
     * Idle, the error reply is sent normally, any encoding failure propagates, and false is
     * returned. Otherwise true is returned, and the reply is attempted under Util.gCatchAll with
     * e.
     */
    boolean argumentDecodeError(GDRDecodingException e, boolean oneWay) throws GDREncodingException {
        logWarning(e, "argument decode error");

        GDRDecoder decoder = getDecoder();
        assert !decoder.isDecoding();
        if (decoder.getState() == GDRState.Idle) {
            if (!oneWay) {
                reply(ReplyStatus.ARG_DECODE_ERR);
            }
            return false;
        }
        if (!oneWay) {
            Util.gCatchAll(e, () -> reply(ReplyStatus.ARG_DECODE_ERR));
        }
        return true;
    }

    /**
     * Sends RES_ENCODE_ERR and returns false only when the encoder is back to Idle; in any other
     * encoder state it returns true and attempts no reply.
     */
    boolean resultEncodeError(GDREncodingException e, boolean oneWay) throws GDREncodingException {
        logWarning(e, "result encode error");

        GDREncoder encoder = getEncoder();
        assert !encoder.isEncoding();
        if (encoder.getState() != GDRState.Idle) {
            return true;
        }
        if (!oneWay) {
            reply(ReplyStatus.RES_ENCODE_ERR);
        }
        return false;
    }

    /**
     * Returns true and sends nothing when either side is not Idle. Otherwise it sends
     * INTERNAL_ERR, unless the request was one-way, and returns false.
     */
    boolean internalError(Throwable e, boolean oneWay) throws GDREncodingException {
        logWarning(e, "internal RPC error");

        // An error reply is only sent when both decoder and encoder are idle.

        GDRDecoder decoder = getDecoder();
        GDREncoder encoder = getEncoder();
        assert !decoder.isDecoding() && !encoder.isEncoding();
        if (decoder.getState() != GDRState.Idle || encoder.getState() != GDRState.Idle) {
            return true;
        }
        if (!oneWay) {
            reply(ReplyStatus.INTERNAL_ERR);
        }
        return false;
    }

    /**
     * Status-only reply used by the error helpers; no payload follows the status.
     */
    final void reply(ReplyStatus status) throws GDREncodingException {
        encodeMessage(
                MessageType.REPLY,
                enc -> enc.encodeEnum(status)
        );
    }

    abstract URI getServerBase();

    protected abstract GDREncoder beginEncoding(MessageType mtype) throws GDREncodingException;

    protected abstract GDREncoder getEncoder();

    /**
     * Overridable hooks; the defaults pass straight through to the encoder or decoder.
     */
    protected void endEncoding(GDREncoder encoder) throws GDREncodingException {
        encoder.endEncoding();
    }

    protected void abortEncoding(GDREncoder encoder) throws GDROutputException {
        encoder.abortEncoding();
    }

    protected abstract GDRDecoder beginDecoding() throws GDRDecodingException, RPCTransportException;

    protected abstract GDRDecoder getDecoder();

    /**
     * Overridable; the default turns an unknown type value, null from tryDecodeEnum, into
     * RPCProtocolException.
     */
    protected MessageType decodeMessageType(GDRDecoder decoder) throws GDRDecodingException, RPCProtocolException {
        MessageType mtype = decoder.tryDecodeEnum(MessageType.class);
        if (mtype == null) {
            throw new RPCProtocolException("invalid message type");
        }

        return mtype;
    }

    protected void endDecoding(GDRDecoder decoder, boolean force) throws GDRDecodingException {
        decoder.endDecoding(force);
    }

    protected void abortDecoding(GDRDecoder decoder) throws GDRDecodingException {
        decoder.abortDecoding();
    }

    /**
     * args are applied through Strings.gFormatString only when present, so a message given without
     * args is logged as it stands.
     */
    protected void logWarning(Throwable e, String message, Object... args) {
        if (args != null && args.length != 0) {
            message = Strings.gFormatString(message, args);
        }

        s_log.log(Level.WARNING, message, e);
    }

    /**
     * The first value in every message; only NOTIFICATION counts as one-way, so CALL and REPLY
     * both give false from isOneWay.
     */
    protected enum MessageType {
        CALL,
        NOTIFICATION,
        REPLY;

        boolean isOneWay() {
            return this == NOTIFICATION;
        }
    }

    /**
     * Written right after the REPLY type; decodeReply maps each value other than SUCCESS to its
     * own exception type.
     */
    protected enum ReplyStatus {
        SUCCESS,
        PROG_UNAVAIL,
        PROC_UNAVAIL,
        PROC_MISMATCH,
        ARG_DECODE_ERR,
        RES_ENCODE_ERR,
        INTERNAL_ERR,
        PROC_FAILURE,
        USER_FAULT,
    }

    /**
     * The request body is the selector, then the context, then the arguments. handleRequest and
     * decodeReply read only the type and selector before dispatching, so the rest is left open for
     * the request handler.
     */
    private void encodeRequest(RPCSelector program, boolean oneWay, ContextEncoder ctxEnc, ArgumentEncoder argEnc)
            throws GDREncodingException {
        encodeMessage(
                (oneWay ? MessageType.NOTIFICATION : MessageType.CALL),
                enc -> {
                    program.encode(enc);
                    ctxEnc.encodeContext(enc);
                    argEnc.encodeArguments(enc);
                }
        );
    }

    private void replyProcedureFailure(Encodable encoder) throws GDREncodingException {
        encodeMessage(
                MessageType.REPLY,
                enc -> {
                    enc.encodeEnum(ReplyStatus.PROC_FAILURE);
                    encoder.encode(enc);
                }
        );
    }

    /**
     * Common framing for every outgoing message. beginEncoding also receives the type, the type is
     * written first, and then the body follows. Any throwable aborts the encode and is rethrown,
     * so endEncoding runs only after a complete body.
     */
    private void encodeMessage(MessageType type, Encodable msgEnc) throws GDREncodingException {
        GDREncoder encoder = beginEncoding(type);
        try {
            encoder.encodeEnum(type);
            msgEnc.encode(encoder);
        } catch (Throwable e) {
            abortEncoding(encoder, e);
            throw e;
        }
        endEncoding(encoder);
    }

    /**
     * Cleanup overloads that take the pending exception: the cleanup runs under Util.gCatchAll
     * with e, and the caller then rethrows e itself.
     */
    private void endDecoding(GDRDecoder decoder, Throwable e) {
        Util.gCatchAll(e, () -> endDecoding(decoder, true));
    }

    private void abortDecoding(GDRDecoder decoder, Throwable e) {
        Util.gCatchAll(e, () -> abortDecoding(decoder));
    }

    private void abortEncoding(GDREncoder encoder, Throwable e) {
        Util.gCatchAll(e, () -> abortEncoding(encoder));
    }

    /**
     * The handler must be non-null; it receives every request read by handleRequest or while
     * decodeReply is waiting for a reply.
     */
    protected Transport(RequestHandler reqHandler) {
        m_reqHandler = Objects.requireNonNull(reqHandler);
    }

    /**
     * Input stream over a ByteStream result or argument that holds the still-open decode. Reaching
     * end-of-data or closing finishes that decode once; after that, reads return -1 until the
     * stream is closed, and reads after close throw IllegalStateException.
     */
    private class ByteStreamWrapper extends FilterInputStream {
        ByteStreamWrapper(GDRDecoder decoder, ByteStream data) {
            super(data);
            m_decoder = decoder;
            m_wrapped = data;
            m_decoding = true;
            m_closed = false;
        }

        public int read() throws GDRDecodingIOException {
            if (m_closed) {
                throw new IllegalStateException("already closed");
            }
            if (!m_decoding) {
                return -1;
            }

            int b = m_wrapped.read();
            if (b == -1) {
                doneDecoding();
            }
            return b;
        }

        public int read(byte[] buf) throws GDRDecodingIOException {
            return read(buf, 0, buf.length);
        }

        public int read(byte[] buf, int offset, int len) throws GDRDecodingIOException {
            if (m_closed) {
                throw new IllegalStateException("already closed");
            }
            if (!m_decoding) {
                // A zero-length read gives 0 rather than -1, as InputStream's contract requires.
                return (len == 0 ? 0 : -1);
            }

            int n = m_wrapped.read(buf, offset, len);
            if (n == -1) {
                doneDecoding();
            }
            return n;
        }

        /**
         * Closing before end-of-data still finishes the decode through doneDecoding; a second
         * close does nothing.
         */
        public void close() throws GDRDecodingIOException {
            if (!m_closed) {
                m_closed = true;
                doneDecoding();
            }
        }

        /**
         * Runs at most once, because m_decoding is cleared first. A Good decoder closes the
         * ByteStream and ends the decode, a Failed or Bad one aborts it, and Idle means the decode
         * was already finished elsewhere. GDR errors are wrapped in GDRDecodingIOException to fit
         * the InputStream signatures.
         */
        private void doneDecoding() throws GDRDecodingIOException {
            try {
                if (m_decoding) {
                    m_decoding = false;
                    switch (m_decoder.getState()) {
                        case Idle:
                            throw new IllegalStateException("decoder already idle");
                        case Good:
                            m_wrapped.close();
                            Transport.this.endDecoding(m_decoder, true);
                            break;
                        case Failed:
                        case Bad:
                            Transport.this.abortDecoding(m_decoder);
                            break;
                        default:
                            throw new AssertionError(m_decoder.getState());
                    }
                }
            } catch (GDRDecodingException e) {
                throw new GDRDecodingIOException(e);
            }
        }

        private final GDRDecoder m_decoder;
        private final ByteStream m_wrapped;
        /**
         * True until doneDecoding starts; it guards both reads and the single end of the decode.
         */
        private boolean m_decoding;
        private boolean m_closed;
    }

    private final RequestHandler m_reqHandler;
    /**
     * One logger shared by every transport, written only through logWarning.
     */
    private static final Logger s_log = Logger.getLogger("egr.generic.rpc");
}
