package egr.generic.rpc;

import java.net.URI;

/**
 * The collection of all objects associated with a single server request.
 * Once a server request is initialized, the server puts a reference to
 * the server context in a thread-local variable, which means that all
 * objects involved with the request can access the server context using
 * the static method {@link #current()}, without relying on passing its
 * reference around manually or otherwise.
 */
public final class RequestContext
        implements AutoCloseable {

    /** The holder for the current server context per thread. */
    private final Holder m_holder;

    /** The server context that was in {@link #s_holder} before this context. */
    private final RequestContext m_outerContext;

    /** The transport used to pass the call to the server. */
    private final Transport m_transp;

    /** The user context, or <tt>null</tt>. */
    private RPCContext m_data;

    /**
     * The holders for server context,
     * one per thread.
     */
    private static final ThreadLocal<Holder> s_holder = ThreadLocal.withInitial(Holder::new);

    /**
     * Creates a new instance and makes it the current server context
     * for the current thread. The previous server context in
     * the current thread is saved so that it can be restored
     * when this server context is closed.
     *
     * @param   transp              The transport used to access the server.
     */
    /* package */ RequestContext(Transport transp) {
        // This pushes onto a per-thread stack: the context current at creation becomes the outer
        // one. Contexts must be closed in reverse order of creation, as nested try-with-resources
        // does. Closing out of order restores a stale context.
        Holder holder = s_holder.get();
        m_holder = holder;
        m_outerContext = holder.context;
        m_transp = transp;
        // This context is installed only after all final fields are set.
        holder.context = this;
    }

    /**
     * Returns the current server context.
     *
     * @return  The current server context, which may be <tt>null</tt>
     *          if no connection to a server is currently processed
     *          by this thread.
     */
    public static RequestContext current() {
        // Returns null on a thread that has no open request context.
        return s_holder.get().context;
    }

    /**
     * Restores the current server context for the current thread
     * to the context that was current before this server context
     * was created.
     */
    @Override
    public void close() {
        // This restores the outer context unconditionally, even if a newer context is still open.
        // It writes to the creating thread's holder, even when called from another thread.
        m_holder.context = m_outerContext;
    }

    /**
     * Returns the user-associated context for this transaction if there is any.
     *
     * @return  The user-associated context, or <tt>null</tt> if none
     *          has been set.
     */
    public RPCContext getData() {
        return m_data;
    }

    /**
     * Returns the base URI of the server that runs this method, taken
     * from the user context if it provides one, or from the transport
     * otherwise.
     *
     * @return  The server base URI, or <tt>null</tt> if it is unknown.
     */
    public URI getServerBase() {
        // A base URI from the user context takes precedence; the transport is only the fallback.
        URI b = null;
        RPCContext uc = m_data;
        if (uc != null) {
            b = uc.getServerBase();
        }
        if (b == null) {
            b = m_transp.getServerBase();
        }
        return b;
    }

    /**
     * Sets the user context for this transaction.
     *
     * @param   ctx                 The user context.
     */
    /* package */ void setData(RPCContext ctx) {
        m_data = ctx;
    }

    /**
     * Holder for server context, one per thread.
     * An object of this class is associated with
     * {@link #s_holder}.
     */
    private static final class Holder {
        RequestContext context;
    }
}
