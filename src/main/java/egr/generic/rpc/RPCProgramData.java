package egr.generic.rpc;

import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Strings;
import egr.generic.gdr.convert.GDCException;
import egr.generic.gdr.convert.Util;
import egr.generic.gdr.convert.annotation.GDCType;
import egr.generic.rpc.annotation.RPCProgram;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflects on an RPC program and its methods and encapsulates
 * all data associated with the program and the methods that
 * implement the program's RPCs.
 *
 * @param   <T>                 Type of the program interface.
 */
/* package */ final class RPCProgramData<T> {

    /** The interface class that defines the program. */
    private final Class<T>          m_progItf;

    /** Name of the program module. */
    private final String            m_module;

    /** Unqualified program name. */
    private final String            m_name;

    /** Qualified program name. */
    private final String            m_qname;

    /** Program ID. */
    private final UUID              m_progId;

    /** The program context. */
    private final Class<? extends RPCContext>
                                    m_contextCls;

    /** The function descriptors. */
    private final ImmutableList<RPCMethodData> m_methods;

    /**
     * Maps program interface classes to the data for the interface.
     * Entries are never deleted.
     */
    private static final Map<Class<?>, RPCProgramData<?>> s_cache = new ConcurrentHashMap<>();

    /**
     * Creates a new instance.
     *
     * @param   progItf             Program interface.
     * @exception GDCException      bad program interface.
     */
    private RPCProgramData(Class<T> progItf) throws GDCException {

        // progAnn is assumed non-null; get() asserts the annotation is present.
        assert progItf.isInterface();
        RPCProgram progAnn = progItf.getAnnotation(RPCProgram.class);

        String module = progAnn.module();
        // An empty module name falls back to the package name. Without a package, the module must
        // be given explicitly.
        if (module.isEmpty()) {
            Package pack = progItf.getPackage();
            if (pack == null) {
                throw new GDCException("RPC program in default package requires explicit module name");
            }
            module = pack.getName();
        }

        String name = progAnn.name();
        if (name.isEmpty()) {
            name = progItf.getSimpleName();
        }

        // Validation runs after the defaults, so explicit and derived names are both checked.
        Util.checkModuleName(module);
        if (!egr.generic.gidl.Util.isIdentifier(name)) {
            throw new GDCException("'%s' is not a valid program name", name);
        }
        String qname = module + "." + name;

        UUID progId = null;
        String pids = progAnn.uuid();
        try {
            if (!pids.isEmpty()) {
                progId = UUID.fromString(pids);
            }
        } catch (IllegalArgumentException e) {
            throw new GDCException("invalid program ID '%s'", pids);
        }
        // Without an explicit UUID, a name-based UUID (type 3, MD5) of "PROGID " plus the
        // qualified name is used. For example, "PROGID calc.Calculator" always gives the same ID,
        // and renaming the module or program changes it.
        if (progId == null) {
            // 7 is the length of "PROGID ".
            StringBuilder sb = new StringBuilder(7 + qname.length());
            sb.append("PROGID ").append(qname);
            progId = UUID.nameUUIDFromBytes(sb.toString().getBytes(StandardCharsets.UTF_8));
        }

        Class<? extends RPCContext> contextCls = progAnn.context();
        // Annotation members cannot be null, so the NoContext sentinel means "no context" and is
        // stored as null.
        if (contextCls == RPCProgram.NoContext.class) {
            contextCls = null;
        } else {
            GDCType tann = contextCls.getAnnotation(GDCType.class);
            if (tann == null) {
                throw new GDCException("RPC context must be a GDC type");
            }
            if (tann.extensible()) {
                throw new GDCException("RPC context must not be extensible");
            }
        }

        m_progItf = progItf;
        m_module = module;
        m_name = name;
        m_qname = qname;
        m_progId = progId;
        m_contextCls = contextCls;
        // This must come last because getMethodDataImpl reads m_progItf.
        m_methods = getMethodDataImpl();
    }

    /**
     * Retrieves the data for an RPC program.
     *
     * @param   <T2>                Program interface.
     * @param   progItf             Interface class.
     * @return  The program data.
     * @exception GDCException      Bad program interface.
     */
    /* package */ static <T2> RPCProgramData<T2> get(Class<T2> progItf) throws GDCException {

        assert progItf.isAnnotationPresent(RPCProgram.class);
        @SuppressWarnings("unchecked")
        RPCProgramData<T2> fp = (RPCProgramData<T2>) s_cache.get(progItf);
        // Construction happens outside computeIfAbsent because the constructor throws a checked
        // GDCException. If two threads race, both may build an instance, but only the first stored
        // one is returned to everyone. Failures are not cached, so a bad interface is reflected
        // again on every call.
        if (fp == null) {
            fp = new RPCProgramData<T2>(progItf);
            RPCProgramData<T2> fpp = fp;
            @SuppressWarnings("unchecked")
            RPCProgramData<T2> ifp = (RPCProgramData<T2>) s_cache.computeIfAbsent(progItf, t -> fpp);
            fp = ifp;
        }
        return fp;
    }

    /**
     * Returns the interface class that defines the program.
     *
     * @return  The interface class.
     */
    /* package */ Class<T> getProgramInterface() {
        return m_progItf;
    }

    /**
     * Returns the module name of the program.
     *
     * @return  The module name.
     */
    /* package */ String getModuleName() {
        return m_module;
    }

    /**
     * Returns the unqualified program name.
     *
     * @return  The program name.
     */
    /* package */ String getSimpleName() {
        return m_name;
    }

    /**
     * Returns the qualified program name.
     *
     * @return  The program name.
     */
    /* package */ String getQualifiedName() {
        return m_qname;
    }

    /**
     * Returns the program ID of the program.
     *
     * @return  The program ID.
     */
    /* package */ UUID getProgramId() {
        return m_progId;
    }

    /**
     * Returns the context class associated with the program, if any.
     *
     * @return  The context class, or <tt>null</tt> if the program has
     *          no context.
     */
    /* package */ Class<? extends RPCContext> getContextClass() {
        return m_contextCls;
    }

    /**
     * Returns the descriptors for all methods
     * registered with this program.
     *
     * @return  The descriptors, sorted by ID.
     */
    /* package */ List<RPCMethodData> getMethodData() throws GDCException {
        return m_methods;
    }

    /**
     * Returns the descriptors for all methods
     * registered with this program. This method collects all
     * non-synthetic, non-static methods declared by the program interface.
     *
     * @return  The descriptors, sorted by ID.
     * @exception GDCException      bad server interface.
     */
    private ImmutableList<RPCMethodData> getMethodDataImpl() throws GDCException {

        // getDeclaredMethods omits inherited methods and returns no defined order, hence the sort.
        Method[] fs = m_progItf.getDeclaredMethods();
        ArrayList<RPCMethodData> ms = new ArrayList<>(fs.length);
        for (Method mp: fs) {
            // Default methods are non-static and are included, so they too must carry the method
            // annotation.
            if (!mp.isSynthetic() && !Modifier.isStatic(mp.getModifiers())) {
                ms.add(new RPCMethodData(mp));
            }
        }

        if (ms.isEmpty()) {
            return Immutable.emptyList();
        }

        // Sort by ID

        ms.sort((a, b) -> (a.getId() - b.getId()));

        // Check for ID and name conflicts.

        Map<String, RPCMethodData> nm = new HashMap<>();
        // After sorting, duplicate IDs are adjacent, so comparing with the previous entry is
        // enough. The subtraction comparator cannot overflow because every ID is positive.
        RPCMethodData mp = null;
        for (RPCMethodData np: ms) {
            if (mp != null && mp.getId() == np.getId()) {
                throw new GDCException("methods %s and %s have same ID (%d)",
                                        mp.getSignature(), np.getSignature(), np.getId());
            }

            String mn = np.getName();
            // Names are keyed in lower case, so names differing only in case conflict. An exact
            // duplicate gets its own message.
            RPCMethodData mpp = nm.putIfAbsent(Strings.gToLower(mn), np);
            if (mpp != null) {
                if (mpp.getName().equals(mn)) {
                    throw new GDCException("methods %s and %s have same name",
                                            mpp.getSignature(), np.getSignature());
                }
                throw new GDCException("names of methods %s and %s differ only in case",
                                        mpp.getSignature(), np.getSignature());
            }
            mp = np;
        }

        return Immutable.copy(ms);
    }
}
