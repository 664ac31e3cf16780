package egr.generic.rpc;

import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.GDCContext;
import egr.generic.gdr.convert.GDCException;
import egr.generic.rpc.annotation.RPCProgram;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory for RPC proxy objects.
 *
 * An instance of this class creates dynamic proxies that implement the
 * client-side representation of programs that offer one or more
 * remote-callable procedures. The program interface must be annotated with
 * {@code @RPCProgram}. The program data of each interface is processed once
 * and cached for later proxies.
 */
public class ProxyFactory
{
    private final GDCContext m_context;

    private final ConcurrentHashMap<RPCProgramData<?>, ProxyData<?>> m_data;


    public ProxyFactory ()
    {
        // Each factory made this way gets its own empty context.
        this(GDCContext.newEmptyContext());
    }


    public ProxyFactory (GDCContext context)
    {
        if (context == null)
            throw new NullArgumentException("context");
        m_context = context;
        m_data = new ConcurrentHashMap<>();
    }


    /**
     * Returns a proxy that uses the same transport for every invocation.
     *
     * @param <T>  type of the generated proxy object
     * @param itf  annotated program interface
     * @param transp  transport to be used for each RPC invocation
     * @return     proxy for the remote program described by the interface
     * @exception  GDCException  invalid program interface
     */
    public <T> T getProxy (Class<T> itf, final Transport transp)
            throws GDCException
    {
        // The provider always hands out the same transport, and release does nothing, so the
        // caller manages its lifetime.
        return getProxy(itf, new TransportProvider()
                            {
                                @Override
                                public Transport acquire ()
                                {
                                    return transp;
                                }


                                @Override
                                public void release (Transport usedTransport)
                                {
                                }

                            });
    }


    /**
     * Returns a proxy that acquires a transport for each invocation.
     *
     * @param <T>  type of the generated proxy object
     * @param itf  annotated program interface
     * @param transpProv  transport provider that will supply transports to be
     *         used for each RPC invocation
     * @return     proxy for the remote program described by the interface
     * @exception  GDCException  invalid program interface
     * @exception  IllegalArgumentException  interface not annotated with
     *         {@code @RPCProgram}
     */
    @SuppressWarnings("unchecked")
    public <T> T getProxy (Class<T> itf, TransportProvider transpProv)
            throws GDCException
    {
        // Checked first so a missing annotation gives an IllegalArgumentException before any
        // program data is built.
        if (!itf.isAnnotationPresent(RPCProgram.class))
            throw new IllegalArgumentException(String.format(Locale.ROOT, "@%s annotation missing on %s", RPCProgram.class.getSimpleName(), itf.getName()));

        final RPCProgramData<T> progData = RPCProgramData.get(itf);
        // ProxyData is built outside computeIfAbsent so its GDCException can propagate. Two
        // threads may both build one; the first one stored is used for both, and the other is
        // discarded.
        var prxyData = (ProxyData<T>)m_data.get(progData);
        if (prxyData == null)
        {
            final var cacheHit = new ProxyData<T>(progData, m_context);
            prxyData = (ProxyData<T>)m_data.computeIfAbsent(progData, k -> cacheHit);
        }
        return prxyData.getProxy(transpProv);
    }
}
