/*
 * Turns an implementor object into RPC programs. By reflection it collects each interface in the
 * implementor's class hierarchy that carries @RPCProgram, and builds one ProgramEndpoint for each.
 * All their types are registered in a GDC context through a single update, and the programs are
 * kept as an immutable list.
 */
package egr.generic.rpc;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.GDCContext;
import egr.generic.gdr.convert.GDCException;
import egr.generic.rpc.annotation.RPCProgram;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Server-side endpoint of an implementor object: one RPC program for each interface annotated
 * with {@code @RPCProgram} that the implementor's class implements. The programs are added to a
 * request handler with {@link RequestHandler#addEndpoint(Endpoint)}.
 *
 * @param <T>  type of the implementor
 */
public final class Endpoint<T>
{
    private final ImmutableList<Program> m_programs;


    /**
     * Returns whether the class of the given object implements at least one RPC program interface.
     */
    public static boolean isEndpointImplementation (Object implementor)
    {
        if (implementor == null)
            throw new NullArgumentException("implementor");
        // Runs the same interface search as create, so true here means create will not fail for
        // lack of interfaces.
        return !getProgramInterfaces(implementor.getClass()).isEmpty();
    }


    /**
     * Creates the endpoint of an implementor, adding the types its programs use to the context.
     *
     * @param context  GDC context the program types are added to
     * @param implementor  object that carries out the procedures
     * @return  the endpoint
     * @exception GDCException  the implementor has no valid program interface
     */
    public static <T> Endpoint<T> create (GDCContext context, T implementor) throws GDCException
    {
        if (context == null)
            throw new NullArgumentException("context");
        if (implementor == null)
            throw new NullArgumentException("implementor");

        // The runtime class is searched, not T, so interfaces that a subclass adds count too.
        final Collection<Class<?>> itfs = getProgramInterfaces(implementor.getClass());
        if (itfs.isEmpty())
            throw new GDCException("%s implements no RPC program interface", implementor.getClass().getName());

        // Sized by the interface count and filled in the same order, so the programs follow the
        // interface order.
        final var programs = new Program[itfs.size()];
        int i = 0;
        // The context only changes when every program was constructed.
        try (var ctxBuilder = context.prepareUpdate())
        {
            for (final Class<?> itf : itfs)
            {
                final var program = new ProgramEndpoint(implementor, itf);
                // If construct throws, try-with-resources closes the builder without ever reaching
                // updateContext.
                program.construct(ctxBuilder);
                programs[i++] = program;
            }
            ctxBuilder.updateContext();
        }
        return new Endpoint<>(Immutable.wrap(programs));
    }


    /**
     * Returns the programs of this endpoint.
     */
    public Collection<Program> getPrograms ()
    {
        return m_programs;
    }


    private Endpoint (ImmutableList<Program> programs)
    {
        m_programs = programs;
    }


    /**
     * Collects the annotated interfaces of a class, its superclasses and their superinterfaces,
     * each once, in the order they are declared.
     */
    private static Collection<Class<?>> getProgramInterfaces (Class<?> cls)
    {
        final var all = new LinkedHashSet<Class<?>>();
        // Climbs from the class through every superclass, so interfaces of ancestors are found as
        // well.
        for (Class<?> c = cls; c != null; c = c.getSuperclass())
            addInterfaces(c, all);

        final var result = new ArrayList<Class<?>>(all.size());
        for (final Class<?> itf : all)
        {
            // Only annotated interfaces are kept. The walk has already passed through unannotated
            // ones, so an annotated superinterface of an unannotated interface is still found.
            if (itf.isAnnotationPresent(RPCProgram.class))
                result.add(itf);
        }
        return result;
    }


    private static void addInterfaces (Class<?> cls, Collection<Class<?>> all)
    {
        for (final Class<?> itf : cls.getInterfaces())
        {
            // add returns false for an interface already seen, which stops a second visit when two
            // paths lead to it. The order is depth first: if C implements A, A extends B, and C's
            // superclass implements D, the order is A, B, D.
            if (all.add(itf))
                addInterfaces(itf, all);
        }
    }
}
