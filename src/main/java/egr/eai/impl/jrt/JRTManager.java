/*
 * Manages the JRT contexts of one project. Each context is created on demand from a GF context,
 * kept in a list, and looked up by context ID, by catalog ID or by the context part of an absolute
 * object path. System callbacks are stored in a map keyed by subsystem and function. They are
 * pushed to every live context when added and replayed into each context created later. The
 * Factory wraps a new manager in a DispRef whose disposal disposes all contexts;
 * resetConfiguration disposes them too but leaves the manager and its stored callbacks usable.
 */
package egr.eai.impl.jrt;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.IPackageManager;
import egr.eai.fapi.FApiException;
import egr.eai.fapi.FApiShellException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.gf.IGFContext;
import egr.eai.gf.IGFManager;
import egr.eai.jrt.IBaseLibClassLoader;
import egr.eai.jrt.IJRTContext;
import egr.eai.jrt.IJRTManager;
import egr.eai.jrt.InvalidJRTResultException;
import egr.eai.jrt.JRTClassNotFoundException;
import egr.eai.jrt.JRTException;
import egr.eai.jrt.JRTInitializationException;
import egr.eai.jrt.JRTInstantiationException;
import egr.eai.jrt.JRTManagerFactory;
import egr.eai.jrt.JRTMethodInvocationException;
import egr.eai.jrt.JRTMethodNotFoundException;
import egr.eai.ofml.ContextNotFoundException;
import egr.eai.ofml.InvalidOFMLResultException;
import egr.eai.ofml.InvalidResultException;
import egr.eai.ofml.Name;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.app.IApplicationCallback;
import egr.eai.project.IProject;
import egr.eai.util.CatalogId;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.generic.DispRef;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

final class JRTManager implements IJRTManager {

	private final ISession m_session;
	private final IProject m_project;
	private final IPackageManager m_pkgMng;
	private final IGFManager m_gfMng;

	/**
	 * Set only by dispose and never cleared, so disposal is one-way.
	 */
	private boolean m_disposed;
	/**
	 * Live contexts in creation order; entries are appended only by createNewConfigurationContext
	 * and removed only by unregisterContext.
	 */
	private final ArrayList<JRTContext> m_jrtCtxList;
	/**
	 * Keyed by the (subsystem, function) pair, so two callbacks with the same pair cannot coexist;
	 * the map survives resetConfiguration, so contexts created afterwards receive the same
	 * callbacks.
	 */
	private final HashMap<Pair<String, String>, IApplicationCallback> m_sysCBs;

	/**
	 * Private, so instances come only from Factory._newInstance; all three arguments are required,
	 * and the session is taken from the project rather than passed in.
	 */
	private JRTManager(IProject project, IPackageManager pkgMng, IGFManager gfMng) {
		if (project == null)
			throw new NullArgumentException("project");
		if (pkgMng == null)
			throw new NullArgumentException("pkgMng");
		if (gfMng == null)
			throw new NullArgumentException("gfMng");

		m_session = project.getSession();
		m_project = project;
		m_pkgMng = pkgMng;
		m_gfMng = gfMng;

		m_jrtCtxList = new ArrayList<>(2);
		m_sysCBs = new HashMap<>();
	}

	/*
	 * called by DispRef to destroy the instance
	 */
	private void dispose() {
		if (m_disposed)
			return;
		// Disposes all owned contexts and sets the flag, and a second call returns early. Guarded
		// methods then throw ObjectDisposedException.
		disposeOfJRTContexts();
		m_disposed = true;
	}

	@Override
	public void addSystemCallback(IApplicationCallback cb) {
		if (m_disposed)
			throw new ObjectDisposedException(this);
		if (cb == null)
			throw new NullArgumentException("cb");

		String subsys = cb.getSubsystem();
		String func = cb.getFunction();
		if (!IDCheck.isValidSubsystemName(subsys))
			throw new IllegalArgumentException("cb: invalid application callback subsystem name '" + subsys + "'");
		if (!IDCheck.isValidCobraIdentifier(func))
			throw new IllegalArgumentException("cb: invalid application callback function name '" + func + "'");

		// putIfAbsent returns the callback already stored for the pair, so a duplicate leaves the
		// first registration in place and throws; the new callback then reaches no context.
		if (m_sysCBs.putIfAbsent(new Pair<>(subsys, func), cb) != null)
			throw new IllegalStateException("system callback already registered");

		// register system callback with all active JRT contexts
		for (JRTContext jrtCtx : m_jrtCtxList) {
			// A context that rejects the callback is logged and skipped; the callback stays in the
			// map and in the other contexts, and the caller gets no exception.
			try {
				jrtCtx.addSystemCallback(subsys, func, cb);
			} catch (IllegalArgumentException ex) {
				log().errp(ex, "registration of system callback %s:%s#%s failed", jrtCtx.getContextId(), subsys, func);
			}
		}
	}

	@Override
	public void removeSystemCallback(IApplicationCallback cb) {
	}

	@Override
	public void resetConfiguration() {
		// Only the contexts go; the stored system callbacks stay, and the next
		// getContext(CatalogId) builds a fresh context that receives them again.
		if (m_disposed)
			throw new ObjectDisposedException(this);

		// dispose all contexts
		disposeOfJRTContexts();
	}

	@Override
	public IJRTContext getContext(String contextId) throws ContextNotFoundException {
		//TODO: acquire read lock on m_jrtCtxList

		if (contextId == null)
			throw new NullArgumentException("contextId");
		// Linear scan by exact ID equality; the first match is returned, and an unknown ID throws
		// ContextNotFoundException.
		for (JRTContext jrtCtx : m_jrtCtxList) {
			if (jrtCtx.getContextId().equals(contextId))
				return jrtCtx;
		}
		throw new ContextNotFoundException(contextId);
	}

	@Override
	public IJRTContext getContext(CatalogId itemId)
			throws DataRegistrationException, FApiException, FApiShellException, JRTException, InvalidResultException {
		//TODO: acquire read lock on m_jrtCtxList
		if (m_disposed)
			throw new ObjectDisposedException(this);
		if (itemId == null)
			throw new NullArgumentException("catId");

		// get GF context by main catalog ID
		IGFContext gfCtx = m_gfMng.getContext(itemId);

		// check for existing JRT context by GF context
		for (JRTContext jrtCtx : m_jrtCtxList) {
			// Reuses the context built for an equal GF context, so catalog IDs that resolve to the
			// same GF context share one JRT context; only a miss creates a new one.
			if (jrtCtx.getGFContext().equals(gfCtx)) {
				return jrtCtx;
			}
		}

		// create new JRT context
		return createNewConfigurationContext(gfCtx);
	}

	public IJRTContext getContext(Set<CatalogId> itemIds) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IJRTContext getContext(ObjectPath obj) throws ObjectNotFoundException {
		if (m_disposed)
			throw new ObjectDisposedException(this);
		if (obj == null)
			throw new NullArgumentException("obj");
		// Only an absolute path names a context, so a relative one is reported as a missing object
		// rather than resolved against any default.
		if (!obj.isAbsolute())
			throw new ObjectNotFoundException(obj, "object path not absolute");

		String ctxName = obj.getContext();
		// The path's context name is compared with each JRT context ID; a miss is raised as
		// ObjectNotFoundException carrying the path, not as ContextNotFoundException.
		for (JRTContext jrtCtx : m_jrtCtxList) {
			if (jrtCtx.getContextId().equals(ctxName))
				return jrtCtx;
		}
		throw new ObjectNotFoundException(obj, "context not found");
	}

	IBaseLibClassLoader getBaseLibClassLoader() {
		return m_pkgMng.getBaseLibClassLoader();
	}

	IPackageManager getPackageManager() {
		return m_pkgMng;
	}

	/**
	 * Removes by equals and does nothing for a context not in the list.
	 */
	void unregisterContext(JRTContext ctx) {
		//TODO: remove context from grids
		//TODO: what about pending jobs?

		// remove context
		m_jrtCtxList.remove(ctx);
	}

	private ILogger log() {
		return Logger.get(m_session, LOG_FACILITY.get());
	}

	private void disposeOfJRTContexts() {
		// dispose all contexts; iterate over a copy since disposing unregisters the context
		for (JRTContext ctx : new ArrayList<>(m_jrtCtxList))
			ctx.dispose();
		// Holds only if every context's dispose took itself out through unregisterContext;
		// otherwise the list keeps entries for disposed contexts.
		assert m_jrtCtxList.isEmpty();
	}

	/**
	 * Object name of the scene created in each new context; JRTOFMLContext.getConfiguration builds
	 * its path from the context ID and this name.
	 */
	static final String CONFIGURATION_NAME = "c";

	private JRTContext createNewConfigurationContext(IGFContext gfCtx) throws JRTInitializationException,
			JRTClassNotFoundException, JRTInstantiationException, JRTMethodNotFoundException, JRTMethodInvocationException,
			InvalidJRTResultException, InvalidOFMLResultException {

		// The JRT ID reuses the suffix from the last '@' of the GF context ID, '@' included: for
		// "cfg@7" the substring is "@7" and the ID "jrt@7". An ID without '@' makes lastIndexOf
		// return -1, and substring then throws StringIndexOutOfBoundsException.
		String configurationId = gfCtx.getContextId();
		// determine JRT context ID
		String jrtCtxId = "jrt" + configurationId.substring(configurationId.lastIndexOf('@'));

		// create JRT context
		JRTContext jrtCtx = JRTContext.newInstance(m_session, this, jrtCtxId, gfCtx);

		// register all stored system callbacks with the new context
		for (IApplicationCallback cb : m_sysCBs.values()) {
			// Registration happens before createScene, and a rejected callback is logged, not
			// thrown, so one bad entry does not stop context creation.
			String subsys = cb.getSubsystem();
			String func = cb.getFunction();
			try {
				jrtCtx.addSystemCallback(subsys, func, cb);
			} catch (IllegalArgumentException ex) {
				log().errp(ex, "registration of system callback %s:%s#%s failed", jrtCtxId, subsys, func);
			}
		}

		// The scene root is an instance of ::ofml::oi::OiScene named CONFIGURATION_NAME, the class
		// JRTPlanning.initialize checks for; the context enters the list only after this succeeds,
		// so a failure here leaves it unreachable through getContext.
		jrtCtx.createScene(null, new Name("::ofml::oi::OiScene"), CONFIGURATION_NAME);

		// add JRT context to list
		m_jrtCtxList.add(jrtCtx);

		return jrtCtx;
	}

	// JRT MANAGER FACTORY
	public static final class Factory extends JRTManagerFactory {

		@Override
		protected DispRef<IJRTManager> _newInstance(IProject project, IPackageManager pkgMng, IGFManager gfMng) {
			// Passes the private dispose as the DispRef's disposal action, so the manager is
			// disposed through the returned reference and not through IJRTManager.
			return DispRef.wrap(new JRTManager(project, pkgMng, gfMng), JRTManager::dispose);
		}

	}

}
