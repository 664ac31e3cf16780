/*
 * Binds one OFML context of the base library to a session and context id, and routes host calls
 * into it by reflection. The constructor resolves ofml.oi.OiContext and ofml.oi.OiObject through
 * the base library loader. It then builds the OiContext around a proxy for the base library's
 * upcall interface and caches the getObject and getName methods that translate between object
 * paths and OI objects. callMethod encodes arguments, finds the method, invokes it and decodes the
 * result; a null target means the OiContext itself. Catalog classes come from per-catalog loaders
 * that are fetched once and kept for the context.
 */
package egr.eai.impl.jrt;

import egr.eai.dsr.CatalogProfileNotFoundException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.gf.IGFContext;
import egr.eai.impl.jrt.convert.JRTConverter;
import egr.eai.jrt.IBaseLibClassLoader;
import egr.eai.jrt.IJRTContext;
import egr.eai.jrt.IJRTDecoder;
import egr.eai.jrt.IJRTEncoder;
import egr.eai.jrt.IOFMLClassLoader;
import egr.eai.jrt.InvalidJRTResultException;
import egr.eai.jrt.JRTClassNotFoundException;
import egr.eai.jrt.JRTInitializationException;
import egr.eai.jrt.JRTInstantiationException;
import egr.eai.jrt.JRTMethodInvocationException;
import egr.eai.jrt.JRTMethodNotFoundException;
import egr.eai.jrt.JRTReflectionException;
import egr.eai.ofml.InvalidOFMLResultException;
import egr.eai.ofml.Name;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.app.IApplicationCallback;
import egr.eai.types.Vector3;
import egr.eai.util.CatalogId;
import egr.eai.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;

final class JRTContext implements IJRTContext {

	//--------------------------------------------------------------------------------------------------------------------
	//	private data
	//--------------------------------------------------------------------------------------------------------------------

	private boolean m_disposed;
	private final ISession m_session;
	private final JRTManager m_jrtMng;
	private final String m_contextId;
	private final IGFContext m_gfCtx;

	// reflection data
	private final IBaseLibClassLoader m_baseLibClsLd;
	/**
	 * Catalog loaders already fetched by getClassLoader, keyed by catalog id. The map is filled
	 * lazily and never cleared here.
	 */
	private final HashMap<CatalogId, IOFMLClassLoader> m_catalogClsLds;
	private final Class<?> m_oiCtxCls;
	private final Method m_oiCtx_getObject;
	private final Object m_oiCtx;
	private final Class<?> m_oiObjCls;
	private final Method m_oiObj_getName;


	//--------------------------------------------------------------------------------------------------------------------
	//	internal methods: JRT
	//--------------------------------------------------------------------------------------------------------------------

	static JRTContext newInstance(
			ISession sess, JRTManager jrtMng, String ctxId, IGFContext gfCtx)
					throws JRTInitializationException {

		return new JRTContext(sess, jrtMng, ctxId, gfCtx);
	}

	private JRTContext(ISession sess, JRTManager jrtMng, String ctxId, IGFContext gfCtx)
			throws JRTInitializationException {
		// These are plain assertions, so with assertions disabled a null argument is stored and
		// fails only on first use. jrtMng is dereferenced right below in any case.
		assert sess != null;
		assert jrtMng != null;
		assert ctxId != null;
		assert gfCtx != null;

		m_session = sess;
		m_jrtMng = jrtMng;
		m_contextId = ctxId;
		m_gfCtx = gfCtx;

		//--- create and initialize reflection data
		{
			IBaseLibClassLoader baseLoader = jrtMng.getBaseLibClassLoader();
			m_baseLibClsLd = baseLoader;
			m_catalogClsLds = new HashMap<>();

			// initialize them now (avoid later checks for null)
			try {
				// init base stuff
				Class<?> oiCtxCls = baseLoader.getClass("ofml.oi.OiContext");
				Class<?> oiObjCls = baseLoader.getClass("ofml.oi.OiObject");
				// m_baseLibClsLd must already be assigned at this point, because newOiContext
				// loads the upcall interface through it.
				Object oiCtx = this.newOiContext(oiCtxCls);

				// init fields
				m_oiCtxCls = oiCtxCls;
				// Both methods are resolved once, with Class.getMethod, so only public methods
				// qualify. getObject must take a String and its return type is checked against
				// Object; getName's return type is checked against String.
				m_oiCtx_getObject = getMethod(oiCtxCls, Object.class, "getObject", String.class);
				m_oiCtx = oiCtx;

				m_oiObjCls = oiObjCls;
				m_oiObj_getName = getMethod(oiObjCls, String.class, "getName");
			}
			catch (JRTReflectionException | JRTInstantiationException ex) {
				// Lookup and instantiation failures both surface as a single
				// JRTInitializationException, so no context object is returned.
				throw new JRTInitializationException(ex, "failed to initialize JRT context");
			}
		}
	}

	void dispose() {
		if (!m_disposed) {
			try {
				// m_disposed is set in the finally block, so the context counts as disposed even
				// when unregistering throws, and later calls do nothing.
				m_jrtMng.unregisterContext(this);
			}
			finally {
				m_disposed = true;
			}
		}
	}


	//--------------------------------------------------------------------------------------------------------------------
	//	public methods: context
	//--------------------------------------------------------------------------------------------------------------------

    public String getContextId() {
		return m_contextId;
	}

	private JRTOFMLContext m_ofmlCtx;

	@Override
	public JRTOFMLContext getOFMLContext() {
		// The wrapper is created on the first call, and the same instance is returned afterwards.
		JRTOFMLContext ctx = m_ofmlCtx;
		if (ctx == null) {
			ctx = new JRTOFMLContext(m_session, m_jrtMng, this);
			m_ofmlCtx = ctx;
		}
		return ctx;
	}

	@Override
	public Object getOFMLObject(ObjectPath path) {
		// Only absolute paths of this context and local paths are accepted. An absolute path with
		// another context id, or a relative path, raises IllegalArgumentException. Absolute paths
		// are reduced to local form before the lookup.
		if (path.isAbsolute()) {
			if (!path.getContext().equals(m_contextId))
				throw new IllegalArgumentException("path: wrong context");
			path = path.toLocalPath();
		}
		else if (path.isRelative())
			throw new IllegalArgumentException("path: must not be relative");
		else
			assert path.isLocal();

		try {
			// getObject receives the text of the local path. Reflective and linkage failures are
			// logged at debug level and reported as null.
			return m_oiCtx_getObject.invoke(m_oiCtx, path.toString());
		}
		catch (ReflectiveOperationException | LinkageError ex) {
			this.log().debug(ex);
			return null;
		}
	}

	@Override
	public ObjectPath getPath(Object obj) {
		if (obj == null)
			return null;

		try {
			final String name = (String)m_oiObj_getName.invoke(obj);
			try {
				// A name starting with a dot becomes an ObjectPath on its own; any other name is
				// qualified with this context's id. For example, the name foo yields
				// ObjectPath(contextId, foo).
				return name.startsWith(".") ?
						new ObjectPath(name) :
						new ObjectPath(m_contextId, name);
			}
			catch (IllegalArgumentException ex) {
				// should never happen
				throw new AssertionError(ex);
			}
		}
		catch (ReflectiveOperationException | LinkageError ex) {
			// should also never happen
			throw new AssertionError(ex);
		}
	}

	public ObjectPath createScene(CatalogId cat, Name name, String sceneArg)
			throws JRTClassNotFoundException, JRTInstantiationException,
				   JRTMethodNotFoundException, JRTMethodInvocationException,
				   InvalidJRTResultException, InvalidOFMLResultException {

		//--- create new scene object
		final JRTMObject scene;
		try {
			// A null cat loads name from the base library. The class must extend or implement
			// ofml.oi.OiScene and offer a public constructor taking the OiContext class and a
			// String; this context's OiContext and sceneArg are passed to it.
			Class<?> cls = this.getClass(cat, name);
			// check if it's a scene class
			Class<?> base = m_baseLibClsLd.getClass("ofml.oi.OiScene");
			if (!base.isAssignableFrom(cls))
				throw new JRTClassNotFoundException("%s found, but not a scene class", cls);

			// setup constructor
			Constructor<?> ctor = cls.getConstructor(m_oiCtxCls, String.class);

			// create scene
			scene = new JRTMObject(this, ctor.newInstance(m_oiCtx, sceneArg));
		}
		catch (ReflectiveOperationException | LinkageError ex) {
			// Reflection and linkage failures from the lookup or the construction are reported
			// against the catalog and class name.
			throw new JRTInstantiationException(ex, cat, name);
		}

		//--- register with OFML context
		if (!this.callMethod(boolean.class, null, "addScene", scene))
			return null;

		// addScene is called on the OiContext itself because the target is null. Only a true
		// result leads to the scene's path; false yields null.
		return scene.getPath();
	}

	public ObjectPath createObject(CatalogId cat, Name name, ObjectPath parentPath,
			boolean selectable, Vector3 pos, String label, Object... args) {
		return null;
	}

	public <T> T callObject(Class<T> resType, ObjectPath path, String meth, Object... args) {
		return null;
	}


	//--------------------------------------------------------------------------------------------------------------------
	//	internal methods
	//--------------------------------------------------------------------------------------------------------------------

	ISession getSession() {
		return m_session;
	}

	JRTManager getJRTManager() {
		return m_jrtMng;
	}

	IGFContext getGFContext() {
		return m_gfCtx;
	}

	Class<?> getOiObjectClass() {
		return m_oiObjCls;
	}


	void addSystemCallback(String cat, String id, IApplicationCallback callback) {
		
	}

	//--- OFML implementation

	<T> T callMethod(Class<T> resType, Object slf, String name, Object... args)
			throws JRTMethodNotFoundException, JRTMethodInvocationException,
				   InvalidJRTResultException, InvalidOFMLResultException {

		//--- extract implementing object: type 'ofml.oi.OiObject', or the OFML context if none given
		final Object oi = slf != null ? m_oiObjCls.cast(slf) : m_oiCtx;

		Object res = null;

		//--- encode arguments and prepare method signature for target class
		try {
			// Encoding failures arrive as RuntimeExceptions, including the
			// IllegalArgumentException for a class without an encoder. They are wrapped together
			// with the original, unencoded arguments.
			args = this.encodeArguments(args);
		}
		catch (RuntimeException ex) {
			throw new JRTMethodInvocationException(ex, oi, name, args);
		}

		//--- get method object through reflection
		final Method meth = m_baseLibClsLd.getMethod(oi.getClass(), name, args);

		// The method is looked up on the target's runtime class. A target that descends from no
		// base-library class fails with JRTMethodNotFoundException before anything is invoked.
		try {
			//--- invoke method now
			res = meth.invoke(oi, args);

			//--- decode operation return value
			try {
				// Any RuntimeException while decoding, such as a missing decoder for resType,
				// becomes InvalidOFMLResultException carrying the raw result. For a null target,
				// the reported path is null because getPath returns null for null.
				return this.decodeResult(resType, res);
			}
			catch (RuntimeException ex) {
				ObjectPath slfPath = this.getPath(slf);
				throw new InvalidOFMLResultException(slfPath, name, res);
			}
		}
		catch (ReflectiveOperationException | LinkageError ex) {
			// Reflective and linkage failures from invoke are wrapped with the encoded arguments.
			// This includes an InvocationTargetException raised by the OFML method itself.
			throw new JRTMethodInvocationException(ex, oi, name, args);
		}
		catch (ClassCastException ex) {
			throw new InvalidJRTResultException(name, res);
		}
	}

	/**
	 * A null cat selects the base library. Other catalogs use their catalog profile's loader.
	 */
	Class<?> getClass(CatalogId cat, Name name)
			throws JRTClassNotFoundException {

		return this.getClassLoader(cat).getClass(name);
	}

	Class<?> getClass(CatalogId cat, String clsName)
			throws JRTClassNotFoundException {

		return this.getClassLoader(cat).getClass(clsName);
	}


	//--------------------------------------------------------------------------------------------------------------------
	//	private methods
	//--------------------------------------------------------------------------------------------------------------------

	private ILogger log() {
		return Logger.get(m_session, LOG_FACILITY.get());
	}

	private Object newOiContext(Class<?> oiCtxCls)
			throws JRTClassNotFoundException, JRTInstantiationException {

		// The proxy implements the base library's upcall interface within that interface's own
		// class loader. Each call on it is forwarded to upcall with the proxy, the Method and the
		// arguments.
		final Class<?> upCls = m_baseLibClsLd.getClass("egr.jrt.JRTUpcalls");

		//--- setup upcall proxy object
		final Object upProxy = Proxy.newProxyInstance(
				upCls.getClassLoader(), new Class[] { upCls },
				(p, m, args) -> this.upcall(p, m, args));

		//--- instantiate object wrapped around proxy
		try {
			// The declared constructor taking the upcall interface is used. Failures are reported
			// against the upcall class, not the OiContext class.
			Constructor<?> ctor = oiCtxCls.getDeclaredConstructor(upCls);
			ctor.setAccessible(true); // constructor may not be public
			return ctor.newInstance(upProxy);
		}
		catch (ReflectiveOperationException | LinkageError ex) {
			throw new JRTInstantiationException(ex, upCls);
		}
	}

	/**
	 * Encodes each non-null argument with the encoder found for its runtime class; nulls pass
	 * unchanged. The caller's array is copied only when an encoder returns a different object.
	 * Example: with four arguments where only index 2 is replaced, the copy is made at i = 2, and
	 * indices 0, 1 and 3 keep the original references. If nothing is replaced, the same array is
	 * returned.
	 */
	private Object[] encodeArguments(Object[] args) {
		Object[] copy = null;
		final int len = args.length;
		for (int i = 0; i < len; ++i) {
			final Object arg = args[i];
			if (arg != null) {
				final Class<?> argCls = arg.getClass();
				final IJRTEncoder<?> enc = m_baseLibClsLd.getEncoder(argCls);
				if (enc == null)
					throw new IllegalArgumentException("args: don't know how to encode " + argCls.getName());

				final Object encArg = enc.encodeChecked(this, arg);
				if (encArg != arg) {
					if (copy == null)
						copy = Arrays.copyOf(args, len);
					copy[i] = encArg;
				}
			}
		}

		return copy != null ? copy : args;
	}

	private <T> T decodeResult(Class<T> resCls, Object res) {
		@SuppressWarnings("unchecked")
		final IJRTDecoder<T> dec = m_baseLibClsLd.getDecoder(resCls);
		if (dec == null)
			throw new IllegalArgumentException("resType: don't know how to decode " + resCls.getName());

		return dec.decode(this, res);
	}

	/**
	 * A catalog's loader is taken from its catalog profile on first use and kept for this context.
	 * Throws JRTClassNotFoundException when the catalog has no profile or no loader.
	 */
	private IOFMLClassLoader getClassLoader(CatalogId cat)
			throws JRTClassNotFoundException {

		if (cat == null)
			return m_baseLibClsLd;

		// The cache is consulted first, so a catalog's profile is queried only until a loader has
		// been found. Failures are not cached and are retried on the next call.
		IOFMLClassLoader ld = m_catalogClsLds.get(cat);
		if (ld == null) {
			try {
				ld = m_jrtMng.getPackageManager().getCatalogProfile(cat).getCatalogClassLoader();
			}
			catch (CatalogProfileNotFoundException ex) {
				throw new JRTClassNotFoundException(ex, "no class loader found for catalog %s", cat);
			}
			if (ld == null)
				throw new JRTClassNotFoundException("no class loader found for catalog %s", cat);
			m_catalogClsLds.put(cat, ld);
		}

		return ld;
	}

	private Object upcall(Object proxy, Method method, Object[] args) {
		// Dispatches on the name of the interface method that was invoked on the proxy.
		switch (method.getName()) {
		default:
		case "systemCB":
			break;
		}

		return null;
	}


	//====================================================================================================================
	//	static methods
	//====================================================================================================================

	private static Method getMethod(Class<?> slf, Class<?> resTyp, String name, Class<?>... args)
	throws JRTMethodNotFoundException {
		try {
			// Class.getMethod finds only public methods, declared or inherited, with exactly the
			// given parameter types. A method whose return type fails JRTConverter.isAssignable is
			// reported as not found.
			Method meth = slf.getMethod(name, args);
			// check result type
			if (!JRTConverter.isAssignable(resTyp, meth.getReturnType()))
				throw new JRTMethodNotFoundException(
						"method '%s' in %s is expected to return %s, but returns %s",
						name, slf, resTyp, meth.getReturnType());

			return meth;
		}
		catch (NoSuchMethodException ex) {
			throw new JRTMethodNotFoundException(ex, "method '%s' not found in %s", name, slf);
		}
	}

}
