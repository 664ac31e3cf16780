package egr.generic.rpc;

import egr.generic.gdr.convert.Datatype;
import egr.generic.gdr.convert.GDCContextBuilder;
import egr.generic.gdr.convert.GDCException;
import egr.generic.gidl.Util;
import egr.generic.rpc.annotation.RPCMethod;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * Stores information about an RPC method, as represented by
 * a member function of an interface.
 */
/* package */ final class RPCMethodData {

    /** The function. */
    private final Method    m_method;

    /** The method name, not including the module. */
    private final String    m_name;

    /** The method ID. */
    private final int    m_id;

    /** The 'hide' flag. */
    private final boolean   m_hide;

    /** The 'oneway' flag. */
    private final boolean   m_oneway;

    /** Empty array of fault classes. */
    private static final Class<? extends Exception>[] NO_FAULT_CLASSES = new Class[0];

    /**
     * Creates a new instance.
     *
     * @param   m                   The function that defines the method.
     * @exception GDCException      Function does not specify valid method parameters.
     */
    /* package */ RPCMethodData(Method m) throws GDCException {

        // The annotation is required. A method without it is rejected rather than given a default
        // name or ID.
        RPCMethod m_ann = m.getAnnotation(RPCMethod.class);
        if (m_ann == null) {
            throw new GDCException("%s annotation missing on %s",
                                    RPCMethod.class.getName(), toString(m));
        }
        String m_name = m_ann.name();
        int m_id = m_ann.id();
        boolean m_hide = m_ann.hide();
        boolean m_oneway = m_ann.oneway();

        // An empty annotation name falls back to the Java method name. The identifier check below
        // runs after the fallback, so both paths are validated.
        if (m_name.isEmpty()) {
            m_name = m.getName();
        }
        if (!Util.isIdentifier(m_name)) {
            throw new GDCException("'%s' is not a valid method name", m_name);
        }
        // Selectors reject method IDs of zero or below, both when built and when decoded, so such
        // an ID could never be called.
        if (m_id <= 0) {
            throw new GDCException("method id of %s must be positive",
                                    toString(m));
        }
        m_method = m;
        this.m_name = m_name;
        this.m_id = m_id;
        this.m_hide = m_hide;
        this.m_oneway = m_oneway;

        // This check and the throws check run after the fields are set. A failure still throws
        // from the constructor, so no instance is returned.
        if (m.getTypeParameters().length != 0) {
            throw new GDCException("%s: generic RPC methods not supported", toString(m));
        }

        // The throws clause has to name RPCException itself, and neither
        // Exception nor any subclass of RPCException.

        boolean found = false;
        // RPCException must be checked by identity before the isAssignableFrom branch, which would
        // otherwise match it too. Other checked exceptions are allowed as user faults.
        for (Class<?> clazz: m.getExceptionTypes()) {
            if (clazz == RPCException.class) {
                found = true;
            } else if (clazz == Exception.class) {
                throw new GDCException("%s: RPC methods must not declare %s",
                                        toString(m), Exception.class.getName());
            } else if (RPCException.class.isAssignableFrom(clazz)) {
                throw new GDCException("%s: RPC methods must not declare exceptions derived from %s",
                                        toString(m), RPCException.class.getName());
            }
        }
        if (!found) {
            throw new GDCException("%s: RPC methods must be declared to throw %s",
                                    toString(m), RPCException.class.getName());
        }
    }

    /**
     * Returns the member function that this descriptor refers to.
     *
     * @return  The member function.
     */
    /* package */ Method getMethod() {
        return m_method;
    }

    /**
     * Returns the method name.
     *
     * @return  The name.
     */
    /* package */ String getName() {
        return m_name;
    }

    /**
     * Returns the method ID.
     *
     * @return  The ID, a positive number.
     */
    /* package */ int getId() {
        return m_id;
    }

    /**
     * Returns the 'hide' flag.
     *
     * @return  The 'hide' flag of the method annotation.
     */
    /* package */ boolean isHidden() {
        return m_hide;
    }

    /**
     * Returns the 'oneway' flag.
     *
     * @return  <i>Yes</i> if the method does not return a result,
     *          or <i>no</i> otherwise.
     */
    /* package */ boolean isOneWay() {
        return m_oneway;
    }

    /**
     * Returns a string that describes the function.
     *
     * @return  The signature string.
     */
    /* package */ String getSignature() {
        return toString(m_method);
    }

    /**
     * Returns the data type associated with the method's return value.
     *
     * @param   gb                  Type factory.
     * @return  The data type.
     * @exception GDCException      A one-way method has a non-void return
     *                              type, the return type is a holder type,
     *                              or the type cannot be added.
     */
    /* package */ Datatype<?> getResultType(GDCContextBuilder gb)
                                        throws GDCException {

        Method m = m_method;
        AnnotatedType rt = m.getAnnotatedReturnType();
        Type rt0 = rt.getType();
        // A void (or Void) return passes even for one-way methods. The one-way and holder checks
        // only apply to a real result type.
        if (!egr.generic.gdr.convert.Util.isVoidType(rt0)) {
            if (m_oneway) {
                throw new GDCException("%s: return type of one-way method must be void (or Void)", toString(m));
            } else if (MethodParameter.isHolderType(rt0)) {
                throw new GDCException("%s: holder type not allowed as RPC method return type", toString(m));
            }
        }
        return gb.getOrAddType(rt);
    }

    /**
     * Returns an array of the checked exception classes
     * throwable by this method.
     *
     * @return  The array of exception classes, ordered such that base
     *          classes appear after derived ones, with
     *          {@link RPCException} as the last entry.
     */
    /* package */ Class<? extends Exception>[] getDeclaredExceptions() {

        // This is an insertion sort that keeps derived classes ahead of their bases. For example,
        // throws IOException, FileNotFoundException, RPCException gives [FileNotFoundException,
        // IOException, RPCException]. The constructor guarantees RPCException is in the throws
        // clause and the loop skips it, so the array always has room for the trailing entry.
        Class<?>[] rs = m_method.getExceptionTypes();
        @SuppressWarnings("unchecked")
        Class<? extends Exception>[] rc = (Class<? extends Exception>[]) new Class[rs.length];
        int c = 0;
        for (Class<?> rt: rs) {
            // Unchecked exceptions need not be declared and are not part of the fault list.
            if (!egr.generic.Util.gIsCheckedExceptionType(rt)) {
                // skip unchecked exceptions
            } else if (rt == RPCException.class) {
                // skip
            } else {
                @SuppressWarnings("unchecked")
                Class<? extends Exception> ec = (Class<? extends Exception>) rt.asSubclass(Exception.class);
                int pos;
                // Find the first entry that is a base class of ec; ec goes in front of it.
                for (pos = 0; pos < c; pos++) {
                    if (rc[pos].isAssignableFrom(ec)) {
                        break;
                    }
                }
                if (pos < c) {
                    // The same class was declared twice; keep a single entry.
                    if (rc[pos] == ec) {
                        continue;
                    }
                    // Shift right by one. This stays in bounds because c is below rs.length while
                    // an input entry is still unplaced.
                    System.arraycopy(rc, pos, rc, pos + 1, c - pos);
                }
                rc[pos] = ec;
                c += 1;
            }
        }
        // the last member of the array is always RPCException
        rc[c++] = RPCException.class;
        // Trim when unchecked exceptions or duplicates left slots unused.
        return c == rc.length ? rc : Arrays.copyOf(rc, c);
    }

    /**
     * Returns the list of user fault types.
     *
     * @param   gb                  Type factory.
     * @return  The type object of each throwable user exception
     *          class (i.e. all declared exceptions except
     *          {@link RPCException}) in the order returned by
     *          {@link #getDeclaredExceptions()}.
     */
    /* package */ Datatype<? extends Exception>[] getUserFaults(GDCContextBuilder gb)
                                                throws GDCException {

        Class<? extends Exception>[] excs = getDeclaredExceptions();
        // l counts the user faults; the trailing RPCException is excluded.
        int l = excs.length - 1;
        assert excs[l] == RPCException.class;
        @SuppressWarnings("unchecked")
        Datatype<? extends Exception>[] types = (Datatype<? extends Exception>[]) new Datatype[l];
        int n = 0;
        for (int i = 0; i < l; i++) {
            types[n++] = gb.getOrAddReferenceType(excs[i]);
        }
        return types;
    }

    /**
     * Returns the parameters of the RPC method.
     *
     * @param   gb                  Type factory.
     * @return  The parameter descriptors.
     * @exception GDCException      Parameter descriptor cannot be derived
     *                              from the arguments.
     */
    /* package */ MethodParameter<?>[] getMethodParameters(GDCContextBuilder gb)
                                            throws GDCException {

        Method m = m_method;
        Parameter[] parms = m.getParameters();
        int pp = parms.length;
        @SuppressWarnings("unchecked")
        MethodParameter<?>[] pd = (MethodParameter<?>[]) new MethodParameter[pp];
        for (int i = 0; i < pp; i++) {
            pd[i] = MethodParameter.construct(gb, parms[i], m_oneway);
        }
        return pd;
    }

    /**
     * Computes a set of fault types that suffices to type-check an
     * object at run time.
     *
     * @param   ftypes              The types in which we're
     *                              interested.
     * @return  A set of types <i>T</i> such that an object is an
     *          instance of the user fault type if it is an instance
     *          of any of the types in <i>T</i>. Types that have a base
     *          class listed after them are dropped; the returned set
     *          does not necessarily have minimum size.
     */
    /* package */ static Class<? extends Exception>[] getFaultClasses(Datatype<? extends Exception>[] ftypes) {

        // An entry is dropped when a later entry is its base class. With derived-before-base
        // input, [FileNotFoundException, IOException] reduces to [IOException]. The compaction is
        // done in place: n never exceeds i, so the entries still to be scanned are not
        // overwritten.
        int l = ftypes.length;
        Class<? extends Exception>[] ms;
        if (l == 0) {
            // The shared empty array cannot be modified, so returning it is harmless.
            ms = NO_FAULT_CLASSES;

        } else {
            // Copying the empty array yields a new array of length l with the right component type
            // and null entries, without a generic array creation.
            ms = Arrays.copyOf(NO_FAULT_CLASSES, l);
            for (int i = 0; i < l; i++) {
                @SuppressWarnings("unchecked")
                Class<? extends Exception> ic = (Class<? extends Exception>) ftypes[i].getTypeInfo().getRawType();
                ms[i] = ic;
            }
            int n = 0;
            for (int i = 0; i < l; i++) {
                Class<? extends Exception> a = ms[i];
                if (!containsBaseClassOf(ms, i + 1, l, a)) {
                    ms[n++] = a;
                }
            }
            if (n < ms.length) {
                ms = Arrays.copyOf(ms, n);
            }
        }
        return ms;
    }

    /**
     * Creates a string representation of a member function.
     *
     * @param   m                   Member function.
     * @return  The string representation.
     */
    private static String toString(Method m) {

        // Method.toString() reads like "public abstract int p.Itf.add(int,int) throws ..."; this
        // keeps "p.Itf.add(int,int)". The name must be preceded by '.' and followed by '(', so an
        // earlier "add" in "x.add.Itf" is skipped. The bound e keeps charAt(i + length) inside the
        // string.
        String s = m.toString();
        String n = m.getName();
        int length = n.length();
        int e = s.length() - (length + 2);
        int i = 0;
        while ((i = s.indexOf(n, i)) != -1 && i <= e) {
            if (i > 0 && s.charAt(i - 1) == '.') {
                if (s.charAt(i + length) == '(') {
                    break;
                }
            }
            i += 1;
        }
        // If the name is not found, i is -1, f becomes 0, and the full string is returned.
        int f = s.lastIndexOf(' ', i - 2) + 1;
        int g = s.indexOf(')', i + length + 1) + 1;
        if (f != 0 && g != 0) {
            s = s.substring(f, g);
        }
        return s;
    }

    /**
     * Determines if a list of types contains a class that is a base class
     * of another class.
     *
     * @param   ts                  The list of types.
     * @param   from                First entry in <var>ts</var> to inspect.
     * @param   to                  First entry in <var>ts</var> <i>not</i> to inspect.
     * @param   type                Target type.
     * @return  <i>Yes</i> if a base class of <var>type</var> is listed in <var>ts</var>.
     */
    private static boolean containsBaseClassOf(Class<?>[] ts, int from, int to, Class<?> type) {

        for (int i = from; i < to; i++) {
            if (ts[i].isAssignableFrom(type)) {
                return true;
            }
        }
        return false;
    }
}
