/*
 * Client-side invocation of one remote procedure. The constructor fixes the selector from the
 * program and method names and IDs. construct must run next to resolve the result, parameter and
 * fault types through a GDC context builder, and only then can invoke be called. invoke encodes
 * the call with the caller context and every parameter's input. It then decodes either the bare
 * result, or the output parameters followed by the result, and turns codec and fault errors into
 * RPC exceptions.
 */
package egr.generic.rpc;

import egr.generic.gdr.DecodingFunction;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.convert.Datatype;
import egr.generic.gdr.convert.GDCContextBuilder;
import egr.generic.gdr.convert.GDCException;

/**
 * Stub used to invoke an RPC interface method.
 */
final class MethodStub
{
    private final ProxyData<?> m_proxy;

    private final RPCMethodData m_methodData;

    private final RPCSelector m_selector;

    /**
     * Null until construct runs; invoke relies on this field and the ones below being set.
     */
    private Datatype<?> m_resultType;

    private MethodParameter<?>[] m_params;

    /**
     * True when no parameter has an output part, so the reply carries only the result.
     */
    private boolean m_inputOnly;

    private Class<? extends Exception>[] m_userFaultClasses;

    private DecodingFunction<Object> m_faultDecoder;


    MethodStub(ProxyData<?> prxyData, RPCMethodData methodData)
    {
        m_proxy = prxyData;
        m_methodData = methodData;
        m_selector = new RPCSelector(prxyData.getProgramName(), methodData.getName(),
                                     prxyData.getProgramId(), methodData.getId());
    }


    String getMethodName () { return m_methodData.getName(); }
    String getJavaMethodName () { return m_methodData.getMethod().getName(); }


    void construct (GDCContextBuilder ctxBuilder) throws GDCException
    {
        final RPCMethodData methodData = m_methodData;

        m_resultType = methodData.getResultType(ctxBuilder);
        m_params = methodData.getMethodParameters(ctxBuilder);

        m_inputOnly = isInputOnly(m_params);
        m_userFaultClasses = RPCMethodData.getFaultClasses(methodData.getUserFaults(ctxBuilder));

        // Faults arrive as arbitrary reference objects; checkUserFault decides afterwards whether
        // they match a declared fault class.
        m_faultDecoder = ctxBuilder.<Object>getOrAddReferenceType(Object.class)::decodeStreaming;
    }


    Object invoke (Transport transp, Object[] args) throws RPCException, Exception
    {
        try
        {
            final ProxyData<?> prxyData = m_proxy;
            final ContextEncoder ctxEnc = prxyData.getContextEncoder(transp);

            transp.encodeCall(m_selector, ctxEnc,
                    enc ->
                    {
                        // Inputs are encoded in declaration order, with args[i] paired with
                        // params[i]. With no parameters args is never read, so the null array a
                        // dynamic proxy passes for a no-argument method is accepted.
                        final MethodParameter<?>[] params = m_params;
                        for (int i = 0; i < params.length; i++)
                            params[i].encodeInput(enc, args[i]);
                    });

            return m_inputOnly ? decodeInputOnlyReply(transp, m_resultType)
                               : decodeReply(transp, args, m_resultType);
        }
        catch (UserFaultException ufe)
        {
            throw checkUserFault(ufe.getFault());
        }
        catch (GDREncodingException gee)
        {
            throw new RequestEncodingException(gee);
        }
        catch (GDRDecodingException gde)
        {
            throw new ReplyDecodingException(gde);
        }
    }


    private <T> T decodeInputOnlyReply (Transport transp, Datatype<T> resultType)
                throws GDREncodingException, GDRDecodingException, RPCException
    {
        return transp.decodeReply(resultType, resultType::decodeStreaming, m_faultDecoder);
    }


    private <T> T decodeReply (Transport transp, final Object[] args, Datatype<T> resultType)
                throws GDREncodingException, GDRDecodingException, RPCException
    {
        return transp.decodeReply(
                resultType,
                dec ->
                {
                    final MethodParameter<?>[] params = m_params;
                    // Output parameters are decoded into the caller's argument objects first, in
                    // declaration order, and the result value is read after them.
                    for (int i = 0; i < params.length; i++)
                        params[i].decodeOutput(dec, args[i]);

                    return resultType.decodeStreaming(dec);
                },
                m_faultDecoder);
    }


    /**
     * Checks the declared user fault classes in declaration order, and the first class that
     * accepts the fault's class returns the fault itself. Otherwise the fault is wrapped in a
     * ProcedureFailureException, built from its cause chain when it is a Throwable and from a
     * fixed message when it is not.
     */
    private Exception checkUserFault (Object fault)
    {
        final Class<?> faultClass = fault.getClass();
        for (final var userFaultClass : m_userFaultClasses)
        {
            if (userFaultClass.isAssignableFrom(faultClass))
                return userFaultClass.cast(fault);
        }
        if (fault instanceof Throwable e)
            return new ProcedureFailureException(e);
        else
            return new ProcedureFailureException("fault object is not a Throwable");
    }


    /**
     * An empty parameter list counts as input-only.
     */
    private static boolean isInputOnly (MethodParameter<?>[] params)
    {
        for (var param : params)
        {
            if (param.isOutput())
                return false;
        }
        return true;
    }
}
