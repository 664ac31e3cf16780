/*
 * Serves one RPC method on the server side. construct resolves the result, parameter and
 * user-fault datatypes from a GDCContextBuilder and derives the decoding strategy, so it must run
 * before invoke, which reads every field it fills. invoke decodes the arguments through the
 * Transport and calls the implementor reflectively. It then replies with success (output holders,
 * then the result), a declared user fault, or a procedure failure. When the last input parameter
 * is an InputStream, arguments are decoded in streaming mode and that stream is closed right after
 * the call. Replies are skipped for one-way methods.
 */
package egr.generic.rpc;

import egr.generic.Immutable;
import egr.generic.gdr.DecodingFunction;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDRDecodingIOException;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.convert.Datatype;
import egr.generic.gdr.convert.GDCContextBuilder;
import egr.generic.gdr.convert.GDCException;
import egr.generic.gidl.MethodDefinition;
import egr.generic.gidl.ParameterDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

final class MethodEndpoint extends Program.CallEntry implements MethodDefinition {
    private final Object m_implementor;

    private final ProgramEndpoint m_progEndpt;
    private final RPCMethodData m_methodData;

    private Datatype<?> m_resultType;
    private MethodParameter<?>[] m_params;
    private boolean m_inputOnly;
    /**
     * Index of the last parameter whose mode is not OUT, or -1 when there is none; for modes IN,
     * IN, OUT it is 1.
     */
    private int m_lastInpParamIdx;
    private boolean m_inpStreaming;
    private DecodingFunction<Object[]> m_argDecoder;

    private Datatype<? extends Exception>[] m_userFaults;
    private Class<? extends Exception>[] m_userFaultClasses;
    /**
     * Stays null when no user faults are declared; it is safe because checkUserFault then always
     * returns null and the fault path never encodes.
     */
    private Datatype<Object> m_faultType;

    MethodEndpoint(ProgramEndpoint progEndpt, RPCMethodData methodData) {
        super(methodData.isOneWay(), methodData.getName(), methodData.getId());

        m_implementor = progEndpt.getImplementor();

        m_progEndpt = progEndpt;
        m_methodData = methodData;
    }

    @Override
    public String getName() {
        return m_methodData.getName();
    }

    @Override
    public int getId() {
        return m_methodData.getId();
    }

    @Override
    public boolean isHidden() {
        return m_methodData.isHidden();
    }

    @Override
    public boolean isOneWay() {
        return m_oneWay;
    }

    @Override
    public Datatype<?> getResultType() {
        return m_resultType;
    }

    @Override
    public List<ParameterDefinition<?>> getParameterDefinitions() {
        return Immutable.<ParameterDefinition<?>>wrap(m_params);
    }

    @Override
    public List<Datatype<? extends Exception>> getUserFaults() {
        return Immutable.wrap(m_userFaults);
    }

    String getSignature() {
        return m_methodData.getSignature();
    }

    @Override
    void invoke(Transport transp) throws GDRDecodingException, GDREncodingException {
        RPCMethodData methodData = m_methodData;

        // args has one slot per parameter; OUT-only holder parameters get fresh empty holders for
        // the implementation to fill.
        Object[] args = transp.decodeArguments(m_lastInpParamIdx, m_argDecoder);
        Object result;
        try {
            result = m_inpStreaming
                    ? invokeMethodStreaming(methodData, args)
                    : invokeMethod(methodData, args);
        } catch (InvocationTargetException e) {
            // A one-way method has no reply channel, so the implementation's exception is dropped
            // here.
            if (methodData.isOneWay()) {
                return;
            }

            Throwable ex = e.getCause();
            Exception userFault;
            // A declared fault is encoded through the generic Object reference type. If that reply
            // fails, the failure is attached as suppressed and the original exception is reported
            // as a procedure failure instead.
            if ((userFault = checkUserFault(ex)) != null) {
                try {
                    transp.replyUserFault(enc -> encodingHelper(enc, userFault, m_faultType));
                    ex = null;
                } catch (Throwable suppressed) {
                    // ex is cleared only after replyUserFault returns normally, so here it still
                    // holds the cause.
                    assert ex != null;
                    ex.addSuppressed(suppressed);
                }
            }

            if (ex != null) {
                transp.replyProcedureFailure(ex);
            }
            return;
        } catch (ReflectiveOperationException e) {
            if (!methodData.isOneWay()) {
                transp.replyProcedureFailure(e);
            }
            return;
        }

        try {
            if (!methodData.isOneWay()) {
                // Outputs are written in declaration order before the result.
                // OrdinaryParameter.encodeOutput writes nothing, so only holder parameters reach
                // the wire.
                transp.replySuccess(enc -> {
                    if (!m_inputOnly) {
                        MethodParameter<?>[] params = m_params;
                        for (int i = 0; i < params.length; ++i) {
                            params[i].encodeOutput(enc, args[i]);
                        }
                    }
                    encodingHelper(enc, result, m_resultType);
                });
            }
        } finally {
            if (!m_inputOnly) {
                MethodParameter<?>[] params = m_params;
                for (int i = 0; i < params.length; ++i) {
                    autoClose(params[i], args[i]);
                }
            }
            autoClose(m_resultType, result);
        }
    }

    /**
     * m_params must be set before the three derived fields, which all scan it.
     */
    void construct(GDCContextBuilder context) throws GDCException {
        RPCMethodData methodData = m_methodData;
        m_resultType = methodData.getResultType(context);
        m_params = methodData.getMethodParameters(context);
        m_inputOnly = isInputOnly(m_params);
        m_lastInpParamIdx = getLastInputParameterIndex(m_params);
        // Streaming applies only when the last input parameter's raw type is exactly InputStream.
        m_inpStreaming = isInputStreamParam(m_params, m_lastInpParamIdx);
        m_argDecoder = m_inpStreaming
                ? this::decodeArgumentsStreaming
                : this::decodeArguments;

        m_userFaults = methodData.getUserFaults(context);
        m_userFaultClasses = RPCMethodData.getFaultClasses(m_userFaults);
        // don't construct even a generic type if no user faults declared
        if (m_userFaults.length != 0) {
            m_faultType = context.getOrAddReferenceType(Object.class);
        }
    }

    private Object[] decodeArguments(GDRDecoder dec)
            throws GDRDecodingException {
        MethodParameter<?>[] params = m_params;
        int n = params.length;
        Object[] args = new Object[n];
        for (int i = 0; i < n; ++i) {
            args[i] = params[i].decodeInput(dec);
        }
        return args;
    }

    private Object[] decodeArgumentsStreaming(GDRDecoder dec)
            throws GDRDecodingException {
        MethodParameter<?>[] params = m_params;
        int lastInpParamIdx = m_lastInpParamIdx;
        int n = params.length;
        Object[] args = new Object[n];
        for (int i = 0; i < n; ++i) {
            MethodParameter<?> param = params[i];
            // Only the last input parameter is decoded lazily, since nothing else needs to be read
            // after it.
            args[i] = (i == lastInpParamIdx)
                    ? param.decodeInputStreaming(dec)
                    : param.decodeInput(dec);
        }
        return args;
    }

    private Object invokeMethod(RPCMethodData methodData, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        Method method = methodData.getMethod();
        return method.invoke(m_implementor, args);
    }

    /**
     * The stream argument is closed on both the normal and the failing path. A close failure after
     * a failed call is added as suppressed so the call's own exception wins.
     */
    private Object invokeMethodStreaming(RPCMethodData methodData, Object[] args)
            throws IllegalAccessException, InvocationTargetException, GDRDecodingException {
        Object result;
        try {
            result = invokeMethod(methodData, args);
        } catch (Throwable e) {
            try {
                closeInputStreamArgument(args);
            } catch (Throwable suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }

        closeInputStreamArgument(args);
        return result;
    }

    private void closeInputStreamArgument(Object[] args) throws GDRDecodingException {
        // The slot may hold something other than a stream (for example null), in which case
        // nothing is closed.
        if (args[m_lastInpParamIdx] instanceof InputStream stream) {
            try {
                stream.close();
            } catch (GDRDecodingIOException e) {
                // The wrapped decoding error is rethrown with its own type, so the caller can tell
                // a bad payload apart from a plain I/O error.
                throw e.getCause();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Declared faults are tried in order and subclasses match, so the first assignable class
     * decides; null means the exception is not a declared fault.
     */
    private Exception checkUserFault(Throwable ex) {
        Class<?> exClass = ex.getClass();
        for (Class<? extends Exception> faultClass : m_userFaultClasses) {
            if (faultClass.isAssignableFrom(exClass)) {
                return faultClass.cast(ex);
            }
        }
        return null;
    }

    /**
     * Walks back from the end; for modes IN, IN, OUT, i goes 3→2 (OUT, continue) →1 (input, stop)
     * and returns 1. With no parameters, or only OUT ones, the loop ends with i at -1.
     */
    private static int getLastInputParameterIndex(MethodParameter<?>[] params) {
        int i = params.length;
        while (i-- != 0 && !params[i].isInput());
        return i;
    }

    private static boolean isInputStreamParam(MethodParameter<?>[] params, int lastInpParamIdx) {
        return lastInpParamIdx != -1
                && params[lastInpParamIdx].getType().getTypeInfo().getRawType() == InputStream.class;
    }

    /**
     * True for an empty parameter list as well, which lets invoke skip all output encoding and
     * closing.
     */
    private static boolean isInputOnly(MethodParameter<?>[] params) {
        for (MethodParameter<?> param : params) {
            if (param.isOutput()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Captures the wildcard as T so the value can be cast and encoded with the same datatype.
     */
    private static <T> void encodingHelper(GDREncoder enc, Object arg, Datatype<T> type) throws GDREncodingException {
        type.encode(enc, type.cast(arg));
    }

    private static <T> void autoClose(MethodParameter<T> param, Object arg) {
        try {
            param.autoClose(arg);
        } catch (Throwable ignored) {}
    }

    /**
     * Errors are ignored so that a failing close cannot replace the reply outcome.
     */
    private static <T> void autoClose(Datatype<T> type, Object arg) {
        try {
            if (type.isAutoCloseable()) {
                type.autoClose(type.cast(arg));
            }
        } catch (Throwable ignored) {}
    }
}
