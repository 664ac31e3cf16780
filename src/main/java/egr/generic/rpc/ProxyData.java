/*
 * Client-side state for one program interface in one GDC context. The constructor builds a context
 * encoder factory when the program declares a context class, and a MethodStub per method, all
 * through one context builder whose update is applied at the end. Proxies created by getProxy send
 * each call through ProxyInvocationHandler, which finds the stub by Java method name. Each stub
 * asks getContextEncoder for the caller context to send.
 */
package egr.generic.rpc;

import egr.generic.Immutable;
import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.convert.Datatype;
import egr.generic.gdr.convert.GDCContext;
import egr.generic.gdr.convert.GDCContextBuilder;
import egr.generic.gdr.convert.GDCException;
import egr.generic.gidl.StructuredTypeDefinition;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Client-side program data bound to a particular GDC context, holding the
 * method stubs used by the proxies of the program interface.
 */
final class ProxyData<T>
{
    private final RPCProgramData<T> m_progData;

    private final Class<T> m_progItf;

    private final ContextEncoderFactory<? extends RPCContext> m_ctxEncFactory;

    /**
     * Keyed by Java method name, which is the name a proxy handler receives, not the RPC method
     * name; read-only after construction.
     */
    private final Map<String, MethodStub> m_stubs;


    ProxyData (RPCProgramData<T> progData, GDCContext context) throws GDCException
    {
        m_progData = progData;
        m_progItf = progData.getProgramInterface();
        final List<RPCMethodData> mtdDataList = progData.getMethodData();
        final var stubs = new HashMap<String, MethodStub>(mtdDataList.size());

        try (var ctxBuilder = context.prepareUpdate())
        {
            Class<? extends RPCContext> ctxClass;
            m_ctxEncFactory = ((ctxClass = progData.getContextClass()) == null) ? null
                                                                                : newContextEncoderFactory(ctxBuilder, ctxClass);
            for (final RPCMethodData mtdData : mtdDataList)
            {
                final var mtdStub = new MethodStub(this, mtdData);
                mtdStub.construct(ctxBuilder);
                stubs.put(mtdStub.getJavaMethodName(), mtdStub);
            }
            // Reached only when the context encoder factory and every stub were built, so a
            // GDCException leaves updateContext uncalled.
            ctxBuilder.updateContext();
        }

        m_stubs = Immutable.copyMap(stubs);
    }


    String getProgramName () { return m_progData.getQualifiedName(); }
    UUID getProgramId () { return m_progData.getProgramId(); }


    ContextEncoder getContextEncoder (Transport transp)
    {
        final ContextEncoderFactory<?> fct = m_ctxEncFactory;
        // Without a declared context class, every call encodes a null context.
        return (fct == null) ? GDREncoder::encodeNull
                             : fct.create(transp);
    }


    T getProxy (TransportProvider transpProv)
    {
        Class<T> progItf = m_progItf;
        var invHdlr = new ProxyInvocationHandler<T>(this, transpProv);
        // The proxy implements only the program interface and is defined in that interface's class
        // loader.
        return progItf.cast(Proxy.newProxyInstance(progItf.getClassLoader(), new Class[] { progItf }, invHdlr));
    }


    MethodStub getMethodStub (String mtdName)
    {
        return m_stubs.get(mtdName);
    }


    private <U extends RPCContext>
            ContextEncoderFactory<U> newContextEncoderFactory (GDCContextBuilder ctxBuilder, Class<U> ctxClass)
                throws GDCException
    {
        final Datatype<U> ctxType = ctxBuilder.getOrAddReferenceType(ctxClass);
        // The context type must be a structured, non-extensible type. Any other type makes
        // construction fail with a GDCException naming the program.
        if (ctxType instanceof StructuredTypeDefinition structDef)
        {
            if (structDef.isExtensible())
                throw new GDCException("%s: type of RPC context must not be extensible", m_progData.getQualifiedName());
            else
                return new ContextEncoderFactory<U>(ctxClass, ctxType);
        }
        else
        {
            throw new GDCException("%s: RPC context is not a structured type",
                    m_progData.getQualifiedName());
        }
    }


    private static final class ContextEncoderFactory<T extends RPCContext>
    {
        private final Class<T> m_class;

        private final Datatype<T> m_type;


        ContextEncoderFactory (Class<T> ctxClass, Datatype<T> ctxType)
        {
            assert ctxClass != null;
            assert ctxType != null;
            m_class = ctxClass;
            m_type = ctxType;
        }


        ContextEncoder create (Transport transp)
        {
            // The transport supplies the caller context on each call; when it has none, a null is
            // encoded in place of the context.
            final T ctx = transp.getCallerContext(m_class);
            return (ctx == null) ? GDREncoder::encodeNull
                                 : enc -> m_type.encode(enc, ctx);
        }
    }
}
