/*
 * Server-side program whose calls are carried out by an implementor object, with its description
 * read from a program class. construct must then run once with a GDC context builder. It resolves
 * the request-context type and registers one MethodEndpoint call per method. Incoming requests
 * reach decodeContextData through Program.dispatch. The ProgramDefinition methods describe the
 * program from the same program data and the registered calls.
 */
package egr.generic.rpc;

import egr.generic.Immutable;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.convert.Datatype;
import egr.generic.gdr.convert.GDCContextBuilder;
import egr.generic.gdr.convert.GDCException;
import egr.generic.gidl.MethodDefinition;
import egr.generic.gidl.ProgramDefinition;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Server-side RPC program whose procedures are carried out by an implementor
 * object, built from the data of an RPC program class.
 */
final class ProgramEndpoint extends Program implements ProgramDefinition
{
    //======================================================================
    //  Fields
    //======================================================================

    private final Object m_implementor;

    private final RPCProgramData<?> m_progData;

    /**
     * Null when the program class declares no context class, and also until construct has run.
     */
    private Datatype<? extends RPCContext> m_contextType;


    //======================================================================
    //  Internal methods
    //======================================================================

    /**
     * Returns the Java object backing this program.
     */
    Object getImplementor ()
    {
        return m_implementor;
    }


    //======================================================================
    //  ProgramDefinition interface
    //======================================================================

    @Override
    public String getQName ()
    {
        return m_progData.getQualifiedName();
    }


    @Override
    public String getModuleName ()
    {
        return m_progData.getModuleName();
    }


    @Override
    public String getSimpleName ()
    {
        return m_progData.getSimpleName();
    }


    @Override
    public UUID getProgramId ()
    {
        return m_progData.getProgramId();
    }


    @Override
    public List<MethodDefinition> getMethods ()
    {
        final CallEntry[] list = getCalls();
        final int len = list.length;
        final var methods = new MethodDefinition[len];
        System.arraycopy(list, 0, methods, 0, len);
        // The copy from getCalls is sorted by ascending method ID, so the listing does not depend
        // on registration order.
        Arrays.sort(methods, (m1, m2) -> Integer.compare(m1.getId(), m2.getId()));
        return Immutable.wrap(methods);
    }


    @Override
    public Datatype<? extends RPCContext> getRequestContext ()
    {
        return m_contextType;
    }


    //======================================================================
    //  Program implementation
    //======================================================================

    @Override
    protected RPCContext decodeContextData (Transport transp, GDRDecoder dec)
                                                        throws GDRDecodingException
    {
        final Datatype<? extends RPCContext> type = m_contextType;
        // A null on the wire yields null when no context type is declared, and otherwise the
        // transport's default callee context for the context class.
        if (dec.tryDecodeNull())
        {
            if (type == null)
                return null;
            else
            {
                final Class<? extends RPCContext> ctxClass = type.getTypeInfo().getRawType();
                return transp.getDefaultCalleeContext(ctxClass);
            }
        }

        // Without a declared context type, a non-null context is still consumed as a map and
        // discarded, so the decoder is left positioned at the arguments.
        if (type == null)
        {
            dec.beginOfMap();
            dec.skipToEndOfMap();
            return null;
        }
        else
            return type.decode(dec);
    }


    //======================================================================
    //  Construction methods and constructors
    //======================================================================

    ProgramEndpoint (Object implementor, Class<?> progClass) throws GDCException
    {
        this(implementor, RPCProgramData.get(progClass));
    }


    private ProgramEndpoint (Object implementor, RPCProgramData<?> progData)
    {
        super(progData.getQualifiedName(), progData.getProgramId());
        m_implementor = implementor;
        m_progData = progData;
    }


    void construct (GDCContextBuilder ctxBuilder) throws GDCException
    {
        final RPCProgramData<?> progData = m_progData;

        final Class<? extends RPCContext> ctxClass = progData.getContextClass();
        m_contextType = (ctxClass == null) ? null
                                           : ctxBuilder.getOrAddReferenceType(ctxClass);

        // Each method's endpoint is constructed against the shared builder before it is added to
        // the call table, so a construction failure stops registration at that method.
        for (final var mtd: Immutable.map(progData.getMethodData(),
                                          mtdData -> new MethodEndpoint(this, mtdData)))
        {
            mtd.construct(ctxBuilder);
            addCall(mtd);
        }
    }
}
