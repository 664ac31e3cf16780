package egr.eai.impl.ofml;

import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.ofml.IOFMLContext;
import egr.eai.ofml.app.Callback;
import egr.eai.ofml.app.IApplicationCallback;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Wraps the target, method and arguments of an application callback.
 */
final class ApplicationCallbackProxy implements IApplicationCallback {

    private final ISession m_session;
    private final String m_subSys;
    private final String m_func;
    private final int m_minArgc;
    private final boolean m_internal;
    private final Method m_method;
    private final boolean m_firstArgIsOfmlCtx;
    private final ImmutableList<Class<?>> m_argTypes;
    private final Object m_target;

    /**
     * Creates a new application callback wrapper.
     * @param session A session object.
     * @param clazz A Java class.
     * @param method An application callback implementation.
     * @param callback The hosted callback metadata
     * @param target An object that implements the host class.
     * @throws IllegalArgumentException Invalid application callback.
     */
    private ApplicationCallbackProxy(ISession session, Class<?> clazz, Method method, Callback callback, Object target)
    throws IllegalArgumentException {
        m_session = session;

        // The mask keeps only the static and public bits, so the check passes only when public is
        // set and static is not. A public static method gives STATIC|PUBLIC and is rejected.
        final int methodMsk = Modifier.STATIC | Modifier.PUBLIC;
        if ((method.getModifiers() & methodMsk) != Modifier.PUBLIC) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                "%s: implementations of application callbacks must be non-static and public", method));
        }
        // Rejects methods that declare their own type parameters.
        if (method.getTypeParameters().length != 0) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                "%s: generic methods can't implement application callbacks", method));
        }

        String subSys = callback.subsystem();
        if (!IDCheck.isValidSubsystemName(subSys)) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                "clazz: application callback %s implemented in class %s specifies an invalid subsystem '%s'", 
                method.getName(), clazz.getName(), subSys));
        }
        // An empty name in the annotation means the Java method name is used as the function name.
        String func = callback.name();
        if (func.isEmpty()) {
            func = method.getName();
        }
        if (!Strings.gIsAnsiCIdentifier(func)) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                "clazz: application callback %s implemented in class %s uses an invalid function name '%s'",
                method.getName(), clazz.getName(), func));
        }

        List<Class<?>> argTypes = Arrays.asList(method.getParameterTypes());
        int argc = argTypes.size();
        // Only a first parameter whose type is exactly IOFMLContext counts, not a subtype. That
        // parameter is filled by invoke() and is hidden from the argument list.
        boolean firstArgIsOfmlCtx = argc > 0 && argTypes.get(0).equals(IOFMLContext.class);
        if (firstArgIsOfmlCtx) {
            // subList reads argc before the decrement. For (IOFMLContext, String, int), argTypes
            // becomes [String, int] and argc becomes 2.
            argTypes = argTypes.subList(1, argc--);
        }
        int minArgc = callback.minArgCnt();
        // Negative or too-large minimum counts are clamped to the real argument count. With two
        // arguments, a minArgCnt of -1 or 5 gives 2.
        if (minArgc < 0 || minArgc > argc) {
            minArgc = argc;
        }

        m_subSys = subSys;
        m_func = func;
        m_method = method;
        // argTypes may be a subList view over the reflected parameter array, so it is copied
        // before being stored.
        m_argTypes = Immutable.copy(argTypes);
        m_firstArgIsOfmlCtx = firstArgIsOfmlCtx;
        m_target = target;
        m_minArgc = minArgc;
        m_internal = callback.internal();
    }

    /**
     * Gets the application callback's subsystem.
     */
    public String getSubsystem() {
        return m_subSys;
    }

    /**
     * Gets the application callback's name.
     */
    public String getFunction() {
        return m_func;
    }

    /**
     * Gets the application callback's minimum argument count after validation.
     */
    public int getMinimumArgumentCount() {
        return m_minArgc;
    }

    /**
     * Checks if the application callback is for internal use only.
     */
    public boolean isInternal() {
        return m_internal;
    }

    /**
     * Gets the application callback's argument types.
     */
    @SuppressWarnings("ReturnOfCollectionOrArrayField")
    public List<Class<?>> getArgumentTypes() {
        return Immutable.wrap(m_argTypes);
    }

    /**
     * Gets the application callback's result type.
     */
    public Class<?> getResultType() {
        return m_method.getReturnType();
    }
    
    /**
     * Invokes the application callback.
     * @param context The active OFML context.
     * @param args The callbacks arguments.
     * @return The result of the callback.
     */
    public Object invoke(IOFMLContext context, List<Object> args) {
        try {
            Object[] argv;
            // The context is put in front of the caller's arguments. Two arguments become an array
            // of three, with the context at index 0.
            if (m_firstArgIsOfmlCtx) {
                final int argc = args.size();
                Object[] tmpArgv = new Object[argc + 1];
                tmpArgv[0] = context;
                for (int i = 0; i < argc; ++i) {
                    tmpArgv[i + 1] = args.get(i);
                }
                argv = tmpArgv;
            } 
            else {
                argv = args.toArray();
            }
            // If the argument count or types do not match, Method.invoke throws
            // IllegalArgumentException, which is not caught here and reaches the caller.
            return m_method.invoke(m_target, argv);
        }
        catch (IllegalAccessException | InvocationTargetException ex) {
            // Errors are logged, not rethrown, and null is returned. For a void method, invoke
            // also returns null, so a null result alone does not show failure.
            log().err(ex, "system callback %s.%s() failed", m_subSys, m_func);
        }
        return null;
    }

    /**
     * Reads application callback proxies from an object. A new proxy is created
     * for every method annotated as an application callback.
     * @param <T> The static type of the object.
     * @param session A session object.
     * @param clazz A Java class.
     * @param target An object of the class.
     * @return The list of application callback proxies.
     * @throws egr.generic.NullArgumentException <paramref>session</paramref> or 
     *         <paramref>clazz</paramref> or <paramref>target</paramref> is a Java <code>null</code> reference.
     * @throws IllegalArgumentException <paramref>target</paramref> is not an instance of <paramref>clazz</paramref>,
     *         <paramref>clazz</paramref> is a generic class or an annotated method is an invalid application callback.
     */
    static <T> List<ApplicationCallbackProxy> getApplicationCallbacks(ISession session, Class<T> clazz, T target)
    throws IllegalArgumentException {
        if (session == null) {
            throw new NullArgumentException("session");
        }
        if (clazz == null) {
            throw new NullArgumentException("clazz");
        }
        if (target == null) {
            throw new NullArgumentException("target");
        }
        // The runtime class of target is tested, so a subclass instance is accepted.
        if (!clazz.isAssignableFrom(target.getClass())) {
            throw new IllegalArgumentException("clazz, target: target is not an instance of clazz");
        }
        // Generic host classes are rejected as a whole before any of their methods are looked at.
        if (clazz.getTypeParameters().length != 0) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                "%s: generic classes can't implement application callbacks", clazz));
        }

        List<ApplicationCallbackProxy> appCallbacks = new ArrayList<>();
        // getDeclaredMethods returns only methods declared in clazz itself, not inherited ones, in
        // no fixed order. One invalid annotated method makes the whole call throw, and no partial
        // list is returned.
        for (Method method : clazz.getDeclaredMethods()) {
            Callback callback = method.getAnnotation(Callback.class);
            if (callback != null) {
                ApplicationCallbackProxy acb = new ApplicationCallbackProxy(
                    session, clazz, method, callback, target
                );
                appCallbacks.add(acb);
            }
        }
        return appCallbacks;
    }

    private ILogger log() {
        return Logger.get(m_session, LOG_FACILITY.get());
    }
}
