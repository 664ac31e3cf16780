/*
 * Tracks server sessions through their Active, Suspended and Closed states and hands out one lock
 * per session to callers. openSession asks the registered listeners for approval and startup
 * properties, builds a Session and stores a SessionRef under its session id. Callers reach a
 * session through acquireSession or tryAcquireActiveSession, which return a LockedSession that
 * must be closed to release the lock; a session can also be addressed by the id of one of its
 * session contexts. A background reaper thread closes sessions whose keep-alive is too old,
 * suspends idle ones to a state file, and retires and disposes of startup configurations, which
 * are built once per key and shared between sessions.
 */
package egr.eaisvr;

import egr.eai.basket.BasketInitializationException;
import egr.eai.dsr.CannotLockDataException;
import egr.eai.dsr.ConflictingPackageException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.IDSRCache;
import egr.eai.dsr.IPackageGroup;
import egr.eai.dsr.IPackageGroupSet;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.IPackageProfile;
import egr.eai.dsr.PackageDependencyException;
import egr.eai.dsr.PackageGroupNotFoundException;
import egr.eai.dsr.PackageProfileFormatException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.LocaleInitializationException;
import egr.eai.exceptions.PropertyValueException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.IPluginManager;
import egr.eai.fw.IPluginProxy;
import egr.eai.fw.IPropertyDef;
import egr.eai.fw.StartupFileException;
import egr.eai.fw.StartupFileFormatException;
import egr.eai.fw.app.Locale;
import egr.eai.fw.fscache.FileCacheConfigurationException;
import egr.eai.fw.licensing.LicenseManagementException;
import egr.eai.fw.properties.BooleanPropertyDef;
import egr.eai.fw.properties.IntegerPropertyDef;
import egr.eai.fw.properties.PropertyDef;
import egr.eai.fw.properties.StringListPropertyDef;
import egr.eai.fw.properties.StringPropertyDef;
import egr.eai.fw.statistics.SessionCloseEvent;
import egr.eai.gf.sg.IMaterialManager;
import egr.eai.gf.sg.MaterialManagerFactory;
import egr.eai.http.IOFMLDataServer;
import egr.eai.http.ISimpleHttpServer;
import egr.eai.product.ars.IRenderingSetupManager;
import egr.eai.product.ars.RenderingSetupManagerFactory;
import egr.eai.product.catalog.CatalogManagerFactory;
import egr.eai.product.catalog.ICatalogManager;
import egr.eai.product.oam.IOAMDatabaseManager;
import egr.eai.product.oam.OAMDatabaseManagerFactory;
import egr.eai.product.ocd.IOCDProductDbManager;
import egr.eai.product.ocd.OCDProductDbManagerFactory;
import egr.eai.product.odb.IODBManager;
import egr.eai.product.odb.ODBManagerFactory;
import egr.eai.product.ofml.IOFMLDatabaseManager;
import egr.eai.product.ofml.OFMLDatabaseManagerFactory;
import egr.eai.product.ppr.IOFMLPriceProfileCache;
import egr.eai.product.ppr.IOFMLPriceProfileManager;
import egr.eai.product.ppr.OFMLPriceProfileManagerFactory;
import egr.eai.project.IProject;
import egr.eai.project.IProjectManager;
import egr.eai.project.InvalidProjectFileException;
import egr.eai.project.ProjectCacheIOException;
import egr.eai.project.ProjectInitializationException;
import egr.eai.server.ClientMessage;
import egr.eai.server.IServerSession;
import egr.eai.server.ISessionContext;
import egr.eai.server.ISessionInformation;
import egr.eai.server.ISessionManager;
import egr.eai.server.ISessionManagerListener;
import egr.eai.server.IURIResolver;
import egr.eai.server.InvalidSessionLockException;
import egr.eai.server.LockedSession;
import egr.eai.server.RecursiveSessionLockException;
import egr.eai.server.SCFileType;
import egr.eai.server.SendMessageException;
import egr.eai.server.SendMessageResult;
import egr.eai.server.SendMessageStatus;
import egr.eai.server.ServerResponse;
import egr.eai.server.SessionInitializationException;
import egr.eai.server.SessionLimitException;
import egr.eai.server.SessionNotLockedException;
import egr.eai.server.SessionOpenDeniedException;
import egr.eai.server.SessionResumeException;
import egr.eai.server.SessionState;
import egr.eai.server.UnknownSessionException;
import egr.eai.types.Version;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;
import egr.generic.Base64;
import egr.generic.Base64FormatFlag;
import egr.generic.CType;
import egr.generic.DispRef;
import egr.generic.Immutable;
import egr.generic.IntHolder;
import egr.generic.NullArgumentException;
import egr.generic.ObjectKey;
import egr.generic.Pair;
import egr.generic.Timestamp;
import egr.generic.Util;
import egr.generic.io.DeleteFileTreeVisitor;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javax.xml.stream.XMLStreamException;

final class SessionManager implements ISessionManager {
	// ... Subordinate Types ...................................................
	
	private final class ReaperThread extends Thread {
		ReaperThread() {
			super("session reaper");
		}
		
		@Override
		public void run() {
			try {
				// Copies the monitor into a local so that the wait here and the notify in wakeup
				// use the same object.
				final Object waitChannel = m_waitChannel;
				// Counts failed clean-up rounds so that at most 100 warnings are logged; after the
				// hundredth an error announces that later failures stay silent, and the count is
				// not reset by successful rounds.
				int partialFailureCount = 0;
				
				for (;;) {
					// Wait for either the interval timer or a notification:
					try {
						synchronized (waitChannel) {
							// Wakes at the latest after 10 seconds, or earlier when wakeup
							// notifies the channel; an interrupt is only logged and the loop
							// carries on.
							waitChannel.wait(10 * 1000); // 10sec
						}
					}
					catch (InterruptedException ex) {
						log().info("session reaper: interrupted wait");
					}
					
					// Perform various clean up tasks but make sure we never
					// want to die:
					String task = null;
					// task records which step is running so the warning can name it; a
					// RuntimeException in one step skips the remaining steps for this round only.
					try {
						task = "expiration/suspension of sessions";
						expireSessions();
						
						task = "retirement of startup configurations";
						retireStartupConfigs();
						
						task = "dispose of startup configurations";
						disposeStartupConfigs();
					}
					catch (RuntimeException ex) {
						if (partialFailureCount < 100) {
							log().warn(ex, "session reaper: %s terminated abnornally", task);
							if (++partialFailureCount == 100) {
								log().err("session reaper: too many runtime exceptions, further exceptions will not be logged");
							}
						}
					}
				}
			}
			catch (Throwable ex) {
				log().debug(ex);
			}
		}
		
		/**
		 * Notifies the reaper's wait channel so that the next clean-up round starts without
		 * waiting out the 10-second interval.
		 */
		void wakeup() {
			synchronized (m_waitChannel) {
				m_waitChannel.notify();
			}
		}
		
		// ... Fields ..........................................................
		
		private final Object m_waitChannel = new Object();
	}
	
	/**
	 * Resolves a URI to a local path, trying the OFML data server first and then the HTTP server;
	 * it is added to each session when opened or resumed, and returns null when neither server
	 * exists or neither knows the URI.
	 */
	private final class URIResolver implements IURIResolver {
		@Override
		public ResolveResult resolveURI(URI uri) {
			final EAIServer server = m_eaiServer;
			
			// Try to resolve local URI with the OFML data server:
			IOFMLDataServer dataServer = server.getOfmlDataServer();
			if (dataServer != null) {
				Path path = dataServer.getPath(uri);
				if (path != null) {
					// The flag is true for a path found by the data server and false for one found
					// by the HTTP server.
					return new ResolveResult(path, true);
				}
			}
			
			// Try to resolve HTTP URI with the HTTP server:
			ISimpleHttpServer httpServer = server.getHTTPServer();
			if (httpServer != null) {
				Path path = httpServer.getPath(uri);
				if (path != null) {
					return new ResolveResult(path, false);
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Per-session entry in the manager's map that outlives the Session object: it holds the state,
	 * the live Session while Active (null when Suspended or Closed), the startup configurations,
	 * timestamps, timeouts and the session's contexts. Its getters and state changes assert that
	 * the current thread holds its lock.
	 */
	private static final class SessionRef {
		private final ReentrantLock m_lock;
		
		private final Duration m_closeTimeout;
		private final Duration m_suspendTimeout;
		
		private SessionState m_state;
		private Session m_session;
		private final StartupConfigSet m_startups;
		private Timestamp m_keepAliveTime;
		private Timestamp m_accessTime;
		
		/**
		 * Contexts created through newSessionContext; a plain ArrayList, so it is changed only
		 * while the session lock is held.
		 */
		private final ArrayList<SessionContext> m_sessionContexts;
		
		SessionRef(SessionManager sessMgr, Session session) {
			m_lock = new ReentrantLock();
			
			// Per-session timeouts come from session properties; when a property is absent or
			// invalid, getDuration yields null and the manager-wide default applies.
			final Duration closeTimeout = getDuration(session, "egr.eai.server.session_timeout");
			m_closeTimeout = (closeTimeout != null) ? closeTimeout : sessMgr.getDefaultCloseTimeout();
			
			final Duration suspendTimeout = getDuration(session, "egr.eai.server.session_suspend_timeout");
			m_suspendTimeout = (suspendTimeout != null) ? suspendTimeout : sessMgr.getDefaultSuspendTimeout();
			
			m_state = SessionState.Active;
			m_session = session;
			m_startups = session.getStartupConfigs();
			// Both timestamps start at creation, so a new session gets its full close and suspend
			// timeouts.
			m_keepAliveTime = m_accessTime = Timestamp.now();
			
			m_sessionContexts = new ArrayList<>();
		}
		
		/**
		 * Each thread may hold at most one session lock at a time, tracked by the static
		 * thread-local. Asking for a different session throws InvalidSessionLockException and
		 * asking for the same one again throws RecursiveSessionLockException, although the
		 * ReentrantLock itself would allow reentry. Otherwise blocks until the lock is free.
		 */
		void lock() {
			final SessionRef self = s_lockedByCurrThread.get();
			if (self != null) {
				if (self != this) {
					throw new InvalidSessionLockException("thread already holds a session lock");
				}
				throw new RecursiveSessionLockException("thread already holds this session lock");
			}
			
			m_lock.lock();
			s_lockedByCurrThread.set(this);
		}
		
		/**
		 * Same thread-local rule as lock, except that a thread already holding this very lock gets
		 * false instead of an exception; otherwise returns false at once when another thread holds
		 * the lock.
		 */
		boolean tryLock() {
			final SessionRef self = s_lockedByCurrThread.get();
			if (self != null) {
				if (self != this) {
					throw new InvalidSessionLockException("thread already holds a session lock");
				}
				return false;
			}
			
			if (!m_lock.tryLock()) {
				return false;
			}
			s_lockedByCurrThread.set(this);
			return true;
		}
		
		/**
		 * Waits at most the given time; an interrupt during the wait restores the thread's
		 * interrupt flag and reports false.
		 */
		boolean tryLock(long time, TimeUnit unit) {
			final SessionRef self = s_lockedByCurrThread.get();
			if (self != null) {
				if (self != this) {
					throw new InvalidSessionLockException("thread already holds a session lock");
				}
				return false;
			}
			
			try {
				if (!m_lock.tryLock(time, unit)) {
					return false;
				}
				s_lockedByCurrThread.set(this);
				return true;
			}
			catch (InterruptedException ignore) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		
		/**
		 * Clears the thread-local before releasing, so the thread may lock another session
		 * afterwards; only the thread holding the lock may call this.
		 */
		void unlock() {
			s_lockedByCurrThread.set(null);
			m_lock.unlock();
		}
		
		boolean isLockedByCurrentThread() {
			return s_lockedByCurrThread.get() == this;
		}
		
		Duration getCloseTimeout() {
			return m_closeTimeout;
		}
		
		Duration getSuspendTimeout() {
			return m_suspendTimeout;
		}
		
		SessionState getState() {
			assert(isLockedByCurrentThread());
			return m_state;
		}
		
		Session getSession() {
			assert(isLockedByCurrentThread());
			assert(m_state == SessionState.Active);
			
			return m_session;
		}
		
		StartupConfigSet getStartupConfigs() {
			assert(isLockedByCurrentThread());
			return m_startups;
		}
		
		Timestamp getLastKeepAliveTime() {
			assert(isLockedByCurrentThread());
			return m_keepAliveTime;
		}
		
		Timestamp getLastAccessTime() {
			assert(isLockedByCurrentThread());
			return m_accessTime;
		}
		
		/**
		 * Active to Suspended: drops the Session reference, while the startup configurations stay
		 * with this entry so resumeSession can rebuild the session.
		 */
		void setSuspended() {
			assert(isLockedByCurrentThread());
			assert(m_state == SessionState.Active);
			assert(m_session != null);
			
			m_state = SessionState.Suspended;
			m_session = null;
		}
		
		/**
		 * Suspended to Active with a Session rebuilt from the state file.
		 */
		void setResumed(Session session) {
			assert(session != null);
			assert(isLockedByCurrentThread());
			assert(m_state == SessionState.Suspended);
			assert(m_session == null);
			
			m_state = SessionState.Active;
			m_session = session;
		}
		
		/**
		 * Terminal state: drops the Session and disposes of the startup configuration set kept for
		 * this session.
		 */
		void setClosed() {
			assert(isLockedByCurrentThread());
			assert(m_state == SessionState.Active || m_state == SessionState.Suspended);
			
			m_state = SessionState.Closed;
			m_session = null;
			m_startups.dispose();
		}
		
		/**
		 * Keep-alive is refreshed in both Active and Suspended states and drives the close timeout
		 * checked by expireSessions.
		 */
		void updateKeepAliveTime() {
			assert(isLockedByCurrentThread());
			assert(m_state == SessionState.Active || m_state == SessionState.Suspended);
			
			m_keepAliveTime = Timestamp.now();
		}
		
		/**
		 * An access also counts as a keep-alive, so this restarts both the close and the suspend
		 * timers; allowed only while Active.
		 */
		void updateAccessTime() {
			assert(isLockedByCurrentThread());
			assert(m_state == SessionState.Active);
			
			m_keepAliveTime = m_accessTime = Timestamp.now();
		}
		
		void addSessionContext(SessionContext sctx) {
			assert(sctx != null);
			assert(!m_sessionContexts.contains(sctx));
			m_sessionContexts.add(sctx);
		}
		
		/**
		 * Called with the session lock held; the assertion expects the context to be present.
		 */
		void removeSessionContext(SessionContext sctx) {
			assert(sctx != null);
			boolean removed = m_sessionContexts.remove(sctx);
			assert(removed);
		}
		
		List<SessionContext> getSessionContexts() {
			return m_sessionContexts;
		}
		
		/**
		 * Reads a duration property from the session; a malformed value is logged at config level
		 * through the session's logger and treated like a missing one, as null.
		 */
		private Duration getDuration(Session session, String name) {
			final Duration v;
			try {
				v = Funcs.getDurationProperty(session, name, null);
			}
			catch (PropertyValueException ex) {
				Logger.get(session, LOG_FACILITY.get()).config(ex.getMessage());
				return null;
			}
			return v;
		}
		
		// ... Fields ..........................................................
		
		private static final ThreadLocal<SessionRef> s_lockedByCurrThread = new ThreadLocal<>();
	}
	
	/**
	 * An extra handle on a session with its own random id and its own project key, so a client can
	 * work on a project other than the session's current one. It is registered both in its
	 * SessionRef and in the manager's context map, which lets acquireSession accept its id in
	 * place of a session id.
	 */
	private static final class SessionContext implements ISessionContext {
		SessionContext(UUID sessionId, SessionRef sref, ObjectKey project) {
			m_contextId = UUID.randomUUID();
			m_sessionId = sessionId;
			m_sref = sref;
			m_projKey = project;
		}
		
		@Override
		public UUID getContextId() {
			return m_contextId;
		}
		
		@Override
		public UUID getSessionId() {
			return m_sessionId;
		}
		
		@Override
		public ObjectKey getProjectKey() {
			return m_projKey;
		}
		
		/**
		 * Changed by setCurrentProject while the session lock is held.
		 */
		public void setProjectKey(ObjectKey projKey) {
			m_projKey = projKey;
		}
		
		SessionRef getSessionRef() {
			return m_sref;
		}
		
		// ... Fields ..........................................................
		
		private final UUID m_contextId;
		private final UUID m_sessionId;
		private final SessionRef m_sref;
		private ObjectKey m_projKey;
	}
	
	/**
	 * Lock handle for an Active session: its creator holds the SessionRef lock and hands it to
	 * this object, and close releases it. sctx is null when the session was addressed by its own
	 * session id.
	 */
	private final class LockedSessionImpl extends LockedSession {
		LockedSessionImpl(SessionRef sref, SessionContext sctx, boolean updateAccessTime) {
			assert(sref.isLockedByCurrentThread());
			assert(sref.getSession() != null); // active
			
			m_sref = sref;
			m_sctx = sctx;
			m_updateAccessTime = updateAccessTime;
		}
		
		/**
		 * Processes the session's pending events, refreshes the access time if requested, and
		 * carries out a suspension asked for by triggerSuspend, all before the lock is released,
		 * so no other thread sees the session in between. The finally block releases the lock even
		 * when one of these steps throws.
		 */
		@Override
		public void close() {
			assert(m_sref.isLockedByCurrentThread());
			
			try {
				Session session = m_sref.getSession();
				session.processPendingEvents();
				
				if (m_updateAccessTime) {
					m_sref.updateAccessTime();
				}
				
				if (m_suspendOnUnlock) {
					suspendSession(session.getSessionId(), m_sref);
				}
			}
			finally {
				m_sref.unlock();
			}
		}
		
		@Override
		public Session getSession() {
			return m_sref.getSession();
		}
		
		@Override
		public SessionContext getSessionContext() {
			return m_sctx;
		}
		
		/**
		 * Only sets a flag; the suspension itself happens in close, and suspendSession may still
		 * skip it when a listener vetoes or the session refuses.
		 */
		@Override
		public void triggerSuspend() {
			m_suspendOnUnlock = true;
		}
		
		@Override
		public Timestamp getTimeOfLastAccess() {
			return m_sref.getLastAccessTime();
		}
		
		/**
		 * The new context starts on the project of the context this handle came from, or, without
		 * one, on the session's current project (null if none). Example: a client holding context
		 * A on project P gets a context B also on P, and later project changes through B leave A
		 * on P.
		 */
		@Override
		public SessionContext newSessionContext() {
			final SessionRef sref = m_sref;
			
			assert(sref.isLockedByCurrentThread());
			
			final Session session = getSession();
			final ObjectKey proj;
			if (m_sctx != null) {
				proj = m_sctx.getProjectKey();
			}
			else {
				IProject project = session.getProjectManager().tryGetCurrentProject();
				proj = (project != null) ? project.getProjectKey() : null;
			}
			
			SessionContext sctx = new SessionContext(session.getSessionId(), sref, proj);
			final UUID contextId = sctx.getContextId();
			sref.addSessionContext(sctx);
			m_sessionContexts.put(contextId, sctx);
			return sctx;
		}
		
		/**
		 * Removes only the context this handle was acquired through; a handle acquired by session
		 * id does nothing here.
		 */
		@Override
		public void disposeSessionContext() {
			final SessionRef sref = m_sref;
			
			assert(sref.isLockedByCurrentThread());
			
			final SessionContext sctx = m_sctx;
			if (sctx != null) {
				boolean removed = m_sessionContexts.remove(sctx.getContextId(), sctx);
				assert(removed);
				sref.removeSessionContext(sctx);
			}
		}
		
		/**
		 * Each returned entry captures its context's project key at the time of this call, so
		 * later setProjectKey calls are not reflected in it.
		 */
		@Override
		public List<? extends ISessionContext> getAllSessionContexts() {
			return Immutable.map(m_sref.getSessionContexts(), sctx -> {
				final ObjectKey projKey = sctx.getProjectKey();
				
				return new ISessionContext() {
					@Override
					public UUID getContextId() {
						return sctx.getContextId();
					}
					
					@Override
					public UUID getSessionId() {
						return sctx.getSessionId();
					}
					
					@Override
					public ObjectKey getProjectKey() {
						return projKey;
					}
				};
			});
		}
		
		/**
		 * Without a context this changes the project manager's current project; with a context it
		 * only points the context at the project, which must be the very instance the project
		 * manager holds under that key, else IllegalArgumentException.
		 */
		@Override
		public void setCurrentProject(IProject project) {
			assert(m_sref.isLockedByCurrentThread());
			
			final IProjectManager pm = getSession().getProjectManager();
			
			final SessionContext sctx = m_sctx;
			if (sctx == null) {
				pm.setCurrentProject(project);
			}
			else {
				if (project == null) {
					throw new NullArgumentException("project");
				}
				
				ObjectKey projKey = project.getProjectKey();
				if (pm.tryGetProject(projKey) != project) {
					throw new IllegalArgumentException("unknown project");
				}
				
				sctx.setProjectKey(projKey);
			}
		}
		
		// ... Fields ..........................................................
		
		private final SessionRef m_sref;
		private final SessionContext m_sctx;
		private final boolean m_updateAccessTime;
		private boolean m_suspendOnUnlock;
	}
	
	/**
	 * Lock handle returned by tryAcquireActiveSession for a Suspended session: it offers no
	 * Session, ignores triggerSuspend, rejects all context operations, and close only releases the
	 * lock without resuming.
	 */
	private final class SuspendedLockedSessionImpl extends LockedSession {
		SuspendedLockedSessionImpl(SessionRef sref, SessionContext sctx) {
			assert(sref.isLockedByCurrentThread());
			assert(sref.getState() == SessionState.Suspended);
			
			m_sref = sref;
			m_sctx = sctx;
		}
		
		@Override
		public void close() {
			assert(m_sref.isLockedByCurrentThread());
			
			m_sref.unlock();
		}
		
		@Override
		public IServerSession getSession() {
			return null;
		}
		
		@Override
		public ISessionContext getSessionContext() {
			return m_sctx;
		}
		
		@Override
		public void triggerSuspend() {
			// ignore
		}
		
		@Override
		public Timestamp getTimeOfLastAccess() {
			return m_sref.getLastAccessTime();
		}
		
		@Override
		public ISessionContext newSessionContext() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void disposeSessionContext() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public List<? extends ISessionContext> getAllSessionContexts() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void setCurrentProject(IProject project) {
			throw new UnsupportedOperationException();
		}
		
		// --- fields --------------------------------------------------------
		
		private final SessionRef m_sref;
		private final SessionContext m_sctx;
	}
	
	/**
	 * Snapshot of a SessionRef's state, timeouts and timestamps, copied while the session lock is
	 * held so the values agree with each other.
	 */
	private static final class SessionInformation implements ISessionInformation {
		SessionInformation(UUID sessionId, SessionRef sref) {
			m_sessionId = sessionId;
			m_closeTimeout = sref.getCloseTimeout();
			m_suspendTimeout = sref.getSuspendTimeout();
			m_state = sref.getState();
			m_keepAliveTime = sref.getLastKeepAliveTime();
			m_accessTime = sref.getLastAccessTime();
		}
		
		public UUID getSessionId() {
			return m_sessionId;
		}
		
		public Duration getCloseTimeout() {
			return m_closeTimeout;
		}
		
		public Duration getSuspendTimeout() {
			return m_suspendTimeout;
		}
		
		public SessionState getState() {
			return m_state;
		}
		
		public Timestamp getLastKeepAliveTime() {
			return m_keepAliveTime;
		}
		
		public Timestamp getLastAccessTime() {
			return m_accessTime;
		}
		
		// ... Fields ..........................................................
		
		private final UUID m_sessionId;
		private final Duration m_closeTimeout;
		private final Duration m_suspendTimeout;
		private final SessionState m_state;
		private final Timestamp m_keepAliveTime;
		private final Timestamp m_accessTime;
	}
	
	// ... Construct / Destruct ................................................
	
	SessionManager(EAIServer eaiServer, IDSRCache dsrCache, IOFMLPriceProfileCache pprCache) {
		// Reads the session limit and timeouts from application properties, picks one random
		// state-file name shared by all sessions of this manager, and starts the reaper thread,
		// which from then on runs every 10 seconds.
		if (eaiServer == null) throw new NullArgumentException("app");
		if (dsrCache == null) throw new NullArgumentException("dsrCache");
		if (pprCache == null) throw new NullArgumentException("pprCache");
		
		m_app = eaiServer;
		m_eaiServer = eaiServer;
		m_dsrCache = dsrCache;
		m_pprCache = pprCache;
		
		// These readers use m_app and log(), so m_app must already be assigned above.
		m_maxSessions = getMaxSessionsProperty();
		m_suspendTimeout = getSessionSuspendTimeoutProperty();
		m_closeTimeout = getSessionTimeoutProperty();
		
		// Initial map capacity is the session limit capped at 8192; with the default limit of 100
		// the map starts sized for 100 entries.
		m_sessions = new ConcurrentHashMap<UUID, SessionRef>(Math.min(8192, m_maxSessions));
		m_sessionContexts = new ConcurrentHashMap<UUID, SessionContext>();
		m_activeSessions = new AtomicInteger();
		m_sessionCacheDir = eaiServer.getSessionCacheDir();
		m_relStateFilePath = makeRelativeStateFilePath(m_sessionCacheDir.getFileSystem());
		
		m_startupLocks = new HashMap<StartupConfig.Key, IntHolder>();
		m_startups = new ConcurrentHashMap<StartupConfig.Key, StartupConfig>();
		m_retiredStartups = new ConcurrentLinkedQueue<StartupConfig>();
		
		m_reaper = new ReaperThread();
		m_reaper.start();
		
		m_uriResolver = new URIResolver();
		
		m_listeners = new CopyOnWriteArraySet<>();
	}
	
	// ... implementation: ISessionManager ....................................
	
	@Override
	public int getMaxConcurrentSessionCount() {
		return m_maxSessions;
	}
	
	@Override
	public int getOpenSessionCount() {
		// Counts Active and Suspended sessions alike, since both stay in the map until closed.
		return m_sessions.size();
	}
	
	@Override
	public int getActiveSessionCount() {
		return m_activeSessions.get();
	}
	
	@Override
	public Duration getSessionTimeout() {
		return m_closeTimeout;
	}
	
	@Override
	public Duration getSessionSuspendTimeout() {
		return m_suspendTimeout;
	}
	
	/**
	 * Refuses once the open (Active plus Suspended) sessions reach the limit. Each listener may
	 * deny the open and contributes startup properties, which are merged; a listener failure other
	 * than the declared exceptions becomes SessionOpenDeniedException. If building the Session
	 * fails, its working directory is deleted before the exception propagates.
	 */
	@Override
	public UUID openSession(List<Pair<String, String>> startupProperties) throws SessionLimitException, ArgumentException, SessionOpenDeniedException, LicenseManagementException,
			StartupFileException, SessionInitializationException, LocaleInitializationException,
			FileCacheConfigurationException, DataRegistrationException, BasketInitializationException,
			ProjectInitializationException {
		if (m_sessions.size() >= m_maxSessions) {
			throw new SessionLimitException("session limit reached");
		}
		
		// Copies the caller's list so that listeners and the Session all see one fixed list.
		startupProperties = Immutable.copy(startupProperties);
		
		// Generate a new session ID:
		final UUID sessionId = UUID.randomUUID();
		
		// Collects properties from all listeners; a key returned by two listeners must carry equal
		// values.
		final HashMap<String, String> startups = new HashMap<String, String>();
		for (ISessionManagerListener listener : m_listeners) {
			try {
				listener.aboutToOpenSession(sessionId, startupProperties);
			}
			catch (ArgumentException | SessionOpenDeniedException ex) {
				throw ex;
			}
			catch (Throwable ex) {
				throw new SessionOpenDeniedException(ex, "abnormal termination of session manager listener");
			}
			
			try {
				mergeStartupProperties(startups, listener.getStartupProperties(sessionId, startupProperties));
			}
			catch (SessionInitializationException ex) {
				throw ex;
			}
			catch (Throwable ex) {
				throw new SessionOpenDeniedException(ex, "abnormal termination of session manager listener");
			}
		}
		
		// Create the session:
		Session session;
		try {
			session = new Session(m_eaiServer, this, sessionId, startupProperties, startups);
		}
		catch (Throwable ex) {
			Util.gCatchAll(ex, () -> deleteSessionDir(sessionId));
			throw ex;
		}
		
		// Add the session to our collection:
		SessionRef sref = new SessionRef(this, session);
		// The entry is locked before it is published in the map, so a caller that looks it up at
		// once blocks in lock until the sessionOpened listeners have run.
		sref.lock();
		try {
			m_sessions.put(sessionId, sref);
			// A freshly built SessionRef starts Active in its constructor, so this counts the new
			// session as active.
			if (sref.getState() == SessionState.Active) {
				m_activeSessions.incrementAndGet();
			}
			session.addURIResolver(m_uriResolver);
			
			invokeListeners(ISessionManagerListener::sessionOpened, session);
			
			// Success, return the session ID:
			return sessionId;
		}
		finally {
			sref.unlock();
		}
	}
	
	/**
	 * Unknown ids and already closed sessions are ignored; otherwise the session is closed under
	 * its lock, waiting as long as another thread holds it.
	 */
	@Override
	public void closeSession(UUID sessionId) {
		if (sessionId == null) throw new NullArgumentException("sessionId");
		
		SessionRef sref = m_sessions.get(sessionId);
		if (sref == null) {
			// session already closed
			return;
		}
		
		sref.lock();
		try {
			if (sref.getState() == SessionState.Closed) {
				// session already closed
				return;
			}
			closeSession(sessionId, sref);
		}
		finally {
			sref.unlock();
		}
	}
	
	/**
	 * Returns true when the session's keep-alive was refreshed, and false for unknown or closed
	 * sessions or when touching a suspended session's state file fails.
	 */
	@Override
	public boolean keepAlive(UUID sessionId) {
		if (sessionId == null) throw new NullArgumentException("sessionId");
		
		final SessionRef sref = m_sessions.get(sessionId);
		if (sref == null) {
			// unknown session
			return false;
		}
		sref.lock();
		try {
			switch (sref.getState()) {
				case Active:
					sref.updateKeepAliveTime();
					return true;
				case Suspended: {
					// A resumption will update the access time. So, to keep
					// the suspended session alive until it's actually resumed,
					// we have to update the last modification timestamp of
					// the session state file:
					sref.updateKeepAliveTime();
					Path sessionStateFile = getSessionStateFile(sessionId);
					try {
						Files.setLastModifiedTime(sessionStateFile, FileTime.from(Instant.now()));
						return true;
					}
					catch (IOException ex) {
						// The in-memory keep-alive time was already updated above even though
						// false is reported here.
						log().errp(ex, "mod-time update of %s failed", sessionStateFile);
						return false;
					}
				}
				case Closed:
					return false;
				default:
					throw new AssertionError(sref.getState());
			}
		}
		finally {
			sref.unlock();
		}
	}
	
	/**
	 * Keeps the session alive first, skipping that step for the nil UUID, then delivers the
	 * messages; the returned flag reports only the keep-alive outcome, and delivery happens either
	 * way.
	 */
	@Override
	public SendMessageResult sendMessage(UUID sessionId, List<ClientMessage> messages) {
		if (sessionId == null) throw new NullArgumentException("sessionId");
		if (messages == null) throw new NullArgumentException("messages");
		if (messages.contains(null)) throw new NullArgumentException("messages[]");
		
		boolean keepAlive = !Util.gIsNilUUID(sessionId) && keepAlive(sessionId);
		List<ServerResponse> responses = sendMessageImpl(sessionId, messages);
		return new SendMessageResult(keepAlive, responses);
	}
	
	/**
	 * Builds responses in message order. A target without the "plugin:" prefix gets
	 * UnknownTargetType, an unknown plugin id gets UnknownPlugin, and each addressed plugin adds a
	 * response only if it returns a value or throws. Example: target "plugin:" with three plugins
	 * yields up to three responses, each labelled with that plugin's own target.
	 */
	private List<ServerResponse> sendMessageImpl(UUID sessionId, List<ClientMessage> messages) {
		if (messages.isEmpty()) {
			return Immutable.emptyList();
		}
		
		IPluginManager pluginMgr = m_app.getPluginManager();
		if (pluginMgr == null) {
			// Without a plugin manager no message can be delivered, and the result is an empty
			// list rather than one failure per message.
			return Immutable.emptyList();
		}
		
		List<ServerResponse> responses = new ArrayList<ServerResponse>();
		for (ClientMessage message : messages) {
			String target = message.getTarget();
			String messageId = message.getMessageId();
			
			if (!target.startsWith("plugin:")) {
				responses.add(new ServerResponse(target, messageId, SendMessageStatus.UnknownTargetType));
				continue;
			}
			
			// An empty plugin ID addresses all plugins:
			String pluginId = target.substring("plugin:".length());
			List<? extends IPluginProxy> plugins;
			if (pluginId.isEmpty()) {
				plugins = pluginMgr.getPlugins(true);
			}
			else {
				IPluginProxy plugin = pluginMgr.getPlugin(pluginId);
				if (plugin == null) {
					responses.add(new ServerResponse(target, messageId, SendMessageStatus.UnknownPlugin));
					continue;
				}
				plugins = Immutable.singletonList(plugin);
			}
			
			for (IPluginProxy plugin : plugins) {
				String pluginTarget = "plugin:" + plugin.getPluginId();
				try {
					Optional<?> result = plugin.sendMessage(sessionId, messageId, message.getData());
					if (result.isPresent()) {
						responses.add(new ServerResponse(pluginTarget, messageId, (List) result.get()));
					}
				}
				catch (SendMessageException ex) {
					// A plugin's SendMessageException becomes its response; any other Throwable is
					// also logged at debug level before becoming a response, so one failing plugin
					// does not stop delivery to the rest.
					responses.add(new ServerResponse(pluginTarget, messageId, ex));
				}
				catch (Throwable ex) {
					log().debug(ex);
					responses.add(new ServerResponse(pluginTarget, messageId, ex));
				}
			}
		}
		return responses;
	}
	
	/**
	 * A null time limit waits without bound, a zero or negative limit tries once, and a positive
	 * limit waits at most that long; null is returned when the lock was not obtained. A thread
	 * already holding this session's lock reads directly, which avoids the recursive-lock
	 * exception.
	 */
	@Override
	public ISessionInformation getSessionInformation(UUID sessionId, Duration timeLimit)
			throws UnknownSessionException {
		if (sessionId == null) throw new NullArgumentException("sessionId");
		
		SessionRef sref = m_sessions.get(sessionId);
		if (sref == null) {
			throw new UnknownSessionException("unknown session: %s", sessionId);
		}
		
		// If we already have a lock, no need to lock any more:
		if (sref.isLockedByCurrentThread()) {
			return new SessionInformation(sessionId, sref);
		}
		
		// Try lock the session and do the work:
		if (timeLimit == null) {
			sref.lock();
		}
		else {
			long limitSecs = timeLimit.getSeconds();
			int limitNanos = timeLimit.getNano();
			final long time;
			final TimeUnit unit;
			
			// Example: Duration.ofMillis(-5) has getSeconds() of -1, so it takes this try-once
			// branch just as Duration.ZERO does; a limit of 0 seconds and some nanos goes to the
			// timed branch.
			if (limitSecs < 0 || (limitSecs == 0 && limitNanos == 0)) {
				if (!sref.tryLock()) {
					return null;
				}
			}
			else {
				// 9223372035 is the largest whole-second count for which seconds times 10^9 plus
				// up to 999999999 nanos stays below Long.MAX_VALUE: 9223372035 * 10^9 + 999999999
				// = 9223372035999999999. Longer limits fall back to whole seconds and drop the
				// nanos.
				if (limitSecs <= 9223372035L) { // avoid overflow of the nanosecond value
					time = (limitSecs * 1000000000) + limitNanos;
					unit = TimeUnit.NANOSECONDS;
				}
				else {
					time = limitSecs;
					unit = TimeUnit.SECONDS;
				}
				if (!sref.tryLock(time, unit)) {
					return null;
				}
			}
		}
		
		try {
			return new SessionInformation(sessionId, sref);
		}
		finally {
			sref.unlock();
		}
	}
	
	/**
	 * The id may be a session id or a session context id; session ids are looked up first. Blocks
	 * for the lock, resumes a Suspended session from its state file, and returns a handle that
	 * owns the lock and updates the access time on close. Any failure after locking releases the
	 * lock before the exception propagates.
	 */
	@Override
	public LockedSession acquireSession(UUID id) throws UnknownSessionException, SessionResumeException {
		if (id == null) throw new NullArgumentException("sessionId");
		
		SessionRef sref;
		SessionContext sctx;
		
		sref = m_sessions.get(id);
		if (sref == null) {
			sctx = m_sessionContexts.get(id);
			if (sctx == null) {
				throw new UnknownSessionException("unknown session (context): %s", id);
			}
			sref = sctx.getSessionRef();
		}
		else {
			sctx = null;
		}
		
		// Obtain session lock (long wait possible)
		sref.lock();
		try {
			switch (sref.getState()) {
				case Active:
					// -ok-
					break;
				case Suspended:
					// Resuming needs the session id, which differs from the passed id when a
					// context id was given.
					resumeSession((sctx != null) ? sctx.getSessionId() : id, sref);
					assert(sref.getState() == SessionState.Active);
					break;
				case Closed:
					// A thread that looked up the entry before another thread closed it finds it
					// Closed once it gets the lock; that is reported like an unknown id.
					throw new UnknownSessionException("unknown session (context): %s", id);
				default:
					throw new AssertionError(sref.getState());
			}
			return new LockedSessionImpl(sref, sctx, /*updateAccessTime*/true);
		}
		catch (Throwable ex) {
			sref.unlock();
			throw ex;
		}
	}
	
	/**
	 * Like acquireSession but never waits and never resumes: it returns null when the lock is
	 * busy, a handle without a Session for a Suspended session, and, for an Active one, a handle
	 * that leaves the access time unchanged on close, so such access does not delay suspension.
	 */
	@Override
	public LockedSession tryAcquireActiveSession(UUID id) throws UnknownSessionException {
		if (id == null) throw new NullArgumentException("sessionId");
		
		SessionRef sref;
		SessionContext sctx;
		
		sref = m_sessions.get(id);
		if (sref == null) {
			sctx = m_sessionContexts.get(id);
			if (sctx == null) {
				throw new UnknownSessionException("unknown session (context): %s", id);
			}
			sref = sctx.getSessionRef();
		}
		else {
			sctx = null;
		}
		
		// Try to obtain the session lock:
		if (!sref.tryLock()) {
			return null;
		}
		try {
			switch (sref.getState()) {
				case Active:
					return new LockedSessionImpl(sref, sctx, /*updateAccessTime*/false);
				case Suspended:
					return new SuspendedLockedSessionImpl(sref, sctx);
				case Closed:
					throw new UnknownSessionException("unknown session (context): %s", id);
				default:
					throw new AssertionError(sref.getState());
			}
		}
		catch (Throwable ex) {
			sref.unlock();
			throw ex;
		}
	}
	
	/**
	 * Only for threads that already hold the session lock, such as inside a LockedSession; returns
	 * null while the session is Suspended. Only session ids are looked up here, not context ids.
	 */
	@Override
	public Session getSession(UUID sessionId) throws UnknownSessionException {
		if (sessionId == null) throw new NullArgumentException("sessionId");
		
		SessionRef sref = m_sessions.get(sessionId);
		if (sref == null) {
			throw new UnknownSessionException("unknown session: %s", sessionId);
		}
		if (!sref.isLockedByCurrentThread()) {
			throw new SessionNotLockedException("session not locked by current thread");
		}
		return (sref.getState() == SessionState.Active) ? sref.getSession() : null;
	}
	
	@Override
	public Map<String, ? extends IPropertyDef<?>> getSessionPropertyDefinitions() {
		return s_sessionPropDefs;
	}
	
	@Override
	public void addListener(ISessionManagerListener listener) {
		if (listener == null) {
			throw new NullArgumentException("listener");
		}
		
		// A listener may be registered once; adding an equal listener again is an error, whereas
		// removing an unregistered listener is silently ignored.
		if (!m_listeners.add(listener)) {
			throw new IllegalStateException("already registered");
		}
	}
	
	@Override
	public void removeListener(ISessionManagerListener listener) {
		m_listeners.remove(listener);
	}
	
	// ... implementation: accessed by Session ................................
	
	Path getSessionDir(UUID sessionId) {
		// A session's working directory is named after its UUID inside the server's session cache
		// directory; it also holds the state file.
		return m_sessionCacheDir.resolve(sessionId.toString());
	}
	
	/**
	 * Returns a cached configuration with its use count incremented, or builds one. Builds for
	 * keys that differ only in default encoding are serialized on one IntHolder monitor from
	 * m_startupLocks, whose value counts the threads using it so the entry can be removed when the
	 * last one leaves. The cache is checked again inside the monitor, so concurrent callers for
	 * one key build it once.
	 */
	StartupConfig getStartupConfig(StartupConfig.Key key)
			throws StartupFileException, LocaleInitializationException, DataRegistrationException {
		StartupConfig sc;
		
		if ((sc = getKnownStartupConfig(key)) != null) {
			return sc;
		}
		
		// Locks are grouped by the key without encoding because a request without encoding may
		// resolve to the same configuration as one naming the startup file's encoding.
		final StartupConfig.Key lockKey = key.withoutDefaultEncoding();
		IntHolder lock;
		
		synchronized (m_startupLocks) {
			lock = m_startupLocks.computeIfAbsent(lockKey, (k) -> new IntHolder());
			++lock.value;
		}
		try {
			synchronized (lock) {
				if ((sc = getKnownStartupConfig(key)) != null) {
					return sc;
				}
				
				SessionStartupFile startupFile = new SessionStartupFile(m_app, m_app.getRootDir(), key.getStartupFile());
				boolean defaultEncodingOverride;
				
				Charset defaultEncoding = key.getDefaultEncoding();
				if (defaultEncoding == null) {
					// Use startup file's default encoding:
					defaultEncodingOverride = false;
					// A key without encoding is completed with the startup file's own encoding, so
					// the configuration is cached under a full key.
					key = key.withDefaultEncoding(startupFile.getDefaultEncoding());
				}
				else if (defaultEncoding.equals(startupFile.getDefaultEncoding())) {
					defaultEncodingOverride = false;
				}
				else {
					// An explicit encoding that differs from the file's own is applied to the
					// startup file and marks an override; such a configuration is cached only
					// under its full key.
					defaultEncodingOverride = true;
					startupFile.setDefaultEncoding(defaultEncoding);
				}
				
				Map<String, Object> sessionProps = getSessionProperties(startupFile);
				Locale locale = getLocale(startupFile);
				IPackageManager pkgMgr = getPackageManager(startupFile, key.getPackageGroupIds());
				DispRef<ICatalogManager> catMgr = getCatalogManager(pkgMgr);
				IMaterialManager matFct = getMaterialFactory(pkgMgr);
				DispRef<IOFMLDatabaseManager> ofdbMgr = getOFMLDatabaseManager(pkgMgr);
				// The OFML database manager is unwrapped here because the OAM and OCD managers
				// below are built on top of it.
				IOFMLDatabaseManager ofdb = ofdbMgr.get();
				DispRef<IOAMDatabaseManager> oadbMgr = getOAMDatabaseManager(pkgMgr, ofdb);
				IOCDProductDbManager optionDbMgr = getOCDProductDbManager(pkgMgr, ofdb);
				IODBManager odbMgr = getODBManager(pkgMgr);
				DispRef<IOFMLPriceProfileManager> pprMgr = getOFMLPriceProfileManager(pkgMgr);
				DispRef<IRenderingSetupManager> rsMgr = getRenderingSetupManager(pkgMgr);
				
				// Register library directories with the OFML data server:
				for (IPackageProfile profile : pkgMgr.getPackageProfiles()) {
					for (Path libDir : profile.getLibraryPath()) {
						m_eaiServer.getOfmlDataServer().addDataDirectory(libDir);
					}
				}
				
				sc = new StartupConfig(key, startupFile, locale, sessionProps, pkgMgr, catMgr, matFct, ofdbMgr, oadbMgr, optionDbMgr, odbMgr, pprMgr, rsMgr);
				
				// Register new startup configuration:
				m_startups.put(key, sc);
				// Example: a request without encoding for a file whose encoding is UTF-8 registers
				// the configuration under both (file, UTF-8) and (file, no encoding), so later
				// requests of either kind share it.
				if (!defaultEncodingOverride) {
					m_startups.put(key.withoutDefaultEncoding(), sc);
				}
				
				// The caller receives the configuration with its use count already incremented,
				// matching what the cache-hit path in getKnownStartupConfig returns.
				return sc.incrementUseCount();
			}
		}
		finally {
			synchronized (m_startupLocks) {
				// The lock entry is removed only by the last thread using it, and only while it
				// still maps to this same holder.
				if (--lock.value == 0) {
					m_startupLocks.remove(lockKey, lock);
				}
			}
		}
	}
	
	/**
	 * Releases the license feature held under the session id; a failure is logged rather than
	 * thrown, so the caller's close path continues.
	 */
	void releaseLicenseFeature(UUID sessionId) {
		try {
			m_app.getLicenseManager().releaseFeature(sessionId);
		}
		catch (LicenseManagementException ex) {
			log().errp(ex, "license manager failed to release feature %s", sessionId);
		}
	}
	
	// ... Internal ...........................................................
	
	private ILogger log() {
		return Logger.get(m_app, LOG_FACILITY.get());
	}
	
	/**
	 * Builds the unmodifiable table of session property definitions once, when the class is
	 * loaded; getSessionProperties reads each of them from a startup file.
	 */
	private static Map<String, PropertyDef<?>> initSessionPropDefs() {
		HashMap<String, PropertyDef<?>> defs = new HashMap<String, PropertyDef<?>>();
		PropertyDef<?> def;
		
		def = new IntegerPropertyDef("egr.eai.ws.catalog.preferred_icon_size", 0, 0, 4096);
		defs.put(def.getKey(), def);
		
		def = new StringListPropertyDef("egr.eai.ws.basket.material_icon_format",
				Immutable.asList(".png", ".svg", ".jpg"), "\\.\\w+");
		defs.put(def.getKey(), def);
		
		def = new StringPropertyDef("egr.eai.ws.session.startup.modified_time", "", true);
		defs.put(def.getKey(), def);
		
		def = new BooleanPropertyDef("egr.eai.project.auto_init_languages", false);
		defs.put(def.getKey(), def);
		
		def = new BooleanPropertyDef("egr.eai.basket.preserve_price_date", false);
		defs.put(def.getKey(), def);
		
		return Collections.unmodifiableMap(defs);
	}
	
	/**
	 * Produces one value per defined session property: the definition's default when the startup
	 * file lacks it, otherwise the parsed and validated value. A parse or validation failure
	 * aborts the whole startup configuration with StartupFileFormatException naming the file and
	 * property.
	 */
	private Map<String, Object> getSessionProperties(SessionStartupFile startupFile)
			throws StartupFileFormatException {
		Map<String, Object> sessionProps = new HashMap<String, Object>();
		
		for (IPropertyDef propDef : getSessionPropertyDefinitions().values()) {
			String spropName = propDef.getKey();
			String strVal = startupFile.getProperty(spropName, null);
			Object objVal;
			
			if (strVal == null) {
				objVal = propDef.getDefaultValue();
			}
			else {
				try {
					objVal = propDef.validate(propDef.parse(strVal));
				}
				catch (ParseException | ArgumentException ex) {
					throw new StartupFileFormatException(ex,
							"startup file %s contains invalid value for session property %s",
							startupFile.getConfigFileName(), spropName);
				}
			}
			
			sessionProps.put(spropName, objVal);
		}
		return sessionProps;
	}
	
	/**
	 * "unlimited" maps to Integer.MAX_VALUE; an empty, malformed or non-positive value falls back
	 * to 100, the latter two with a config log. Example: "3000000000" parses as an unsigned int to
	 * a negative value, so it is rejected and yields 100; "-5" is already rejected by
	 * parseUnsignedInt.
	 */
	private int getMaxSessionsProperty() {
		final String propName = "egr.eai.server.max_sessions";
		final String propValue = Funcs.getProperty(m_app, propName, "");
		int value;
		
		if (propValue.equals("unlimited")) {
			value = Integer.MAX_VALUE;
		}
		else if (propValue.isEmpty()) {
			value = 0;
		}
		else {
			try {
				value = Integer.parseUnsignedInt(propValue);
				if (value <= 0) {
					throw new NumberFormatException();
				}
			}
			catch (NumberFormatException ex) {
				log().config("value '%s' of '%s' is not a valid positive decimal integer", propValue, propName);
				value = 0;
			}
		}
		
		return (value != 0) ? value : 100;
	}
	
	/**
	 * A missing or invalid suspend timeout stays null here; getDefaultSuspendTimeout later turns
	 * null into MAX_DURATION.
	 */
	private Duration getSessionSuspendTimeoutProperty() {
		return getDurationProperty("egr.eai.server.session_suspend_timeout");
	}
	
	private Duration getSessionTimeoutProperty() {
		Duration timeout;
		
		timeout = getDurationProperty("egr.eai.server.session_timeout");
		if (timeout == null) {
			// Default close timeout of 300 seconds when the property is absent or invalid.
			timeout = Duration.ofSeconds(300);
		}
		
		return timeout;
	}
	
	/**
	 * Invalid values are logged at config level and treated as absent, so the caller picks its
	 * default.
	 */
	private Duration getDurationProperty(String propName) {
		try {
			return Funcs.getDurationProperty(m_app, propName, null);
		}
		catch (PropertyValueException ex) {
			log().config(ex.getMessage());
			return null;
		}
	}
	
	/**
	 * An empty name or "default" takes the application's locale; only on application major version
	 * 2 is a name of the form xx_YY followed by a dot and suffix cut to its first five characters.
	 */
	private Locale getLocale(SessionStartupFile startupFile) throws LocaleInitializationException {
		String localeName = startupFile.getLocaleName();
		
		if (localeName.isEmpty() || localeName.equals("default")) {
			localeName = m_app.getLocale().getName();
		}
		else if (m_app.getVersion().major() == 2 && localeName.matches("[a-z]{2}_[A-Z]{2}\\..*")) {
			// Cut off the suffix after the language and country code
			// (such as in "de_DE.36"):
			localeName = localeName.substring(0, 5);
		}
		return new Locale(localeName);
	}
	
	/**
	 * Registers the catalog profiles with catalog ids updated, then the merged data profiles, then
	 * the package groups. Lock failures are collected across all three steps so every directory
	 * that could not be locked is logged before CannotLockDataException is thrown. Then
	 * dependencies are checked and the catalog profiles initialized.
	 */
	private IPackageManager getPackageManager(SessionStartupFile startupFile, Set<UUID> requiredGroups)
			throws DataRegistrationException {
		IPackageManager pkgMgr = m_dsrCache.newPackageManager(Version.NULL, startupFile);
		boolean lockError = false;
		
		// Register default data profiles:
		lockError |= registerPackages(pkgMgr, startupFile.getCatalogProfiles(), true);
		
		List<Path> mergedDataProfiles = pkgMgr.mergeDataProfiles(startupFile.getDataProfiles());
		lockError |= registerPackages(pkgMgr, mergedDataProfiles, false);
		
		// Register required package groups:
		Set<UUID> pkgGroupIds = startupFile.getPackageGroups();
		// The groups to register are the startup file's groups plus the caller's required ones;
		// the copy into a LinkedHashSet keeps the file's groups first and leaves the file's own
		// set unchanged.
		if (!pkgGroupIds.isEmpty()) {
			if (!requiredGroups.isEmpty()) {
				pkgGroupIds = new LinkedHashSet<UUID>(pkgGroupIds);
				pkgGroupIds.addAll(requiredGroups);
			}
		}
		else {
			pkgGroupIds = requiredGroups;
		}
		lockError |= registerPackageGroups(pkgMgr, pkgGroupIds);
		
		if (lockError) {
			for (Path cannotLockPath : pkgMgr.getNotLockablePaths()) {
				log().warnp("directory could not be locked: %s", cannotLockPath);
			}
			throw new CannotLockDataException("data directory couldn't be locked");
		}
		
		// Check that all default packages are usable:
		if (!pkgMgr.checkDependencies()) {
			throw new PackageDependencyException("default packages not usable due to dependency check");
		}
		
		pkgMgr.initializeCatalogProfiles();
		return pkgMgr;
	}
	
	/**
	 * Adds one listener's startup properties to the merged map. Keys must be dot-separated
	 * identifiers and values non-null; a key already present with a different value is a conflict
	 * that fails the open, while an equal value is accepted.
	 */
	private void mergeStartupProperties(HashMap<String, String> startups, Map<String, String> props)
			throws SessionInitializationException {
		for (Map.Entry<String, String> entry : props.entrySet()) {
			final String key = entry.getKey();
			final String newValue = entry.getValue();
			
			if (!isValidStartupPropertyKey(key)) {
				throw new SessionInitializationException(
						"invalid session property key returned by session manager listener");
			}
			if (newValue == null) {
				throw new SessionInitializationException(
						"session property value returned by session manager listener is null");
			}
			
			String oldValue = startups.putIfAbsent(key, newValue);
			if (oldValue != null && !oldValue.equals(newValue)) {
				throw new SessionInitializationException(
						"conflicting session property values returned by session manager listener for property '%s' ('%s' and '%s')",
						key, oldValue, newValue);
			}
		}
	}
	
	/**
	 * Returns true only when some package could not be locked. Without a package group set nothing
	 * is registered; ids whose group is missing or not found are skipped, the latter with a
	 * warning.
	 */
	private boolean registerPackageGroups(IPackageManager pkgMgr, Set<UUID> pkgGroupIds) throws DataRegistrationException {
		if (pkgGroupIds.isEmpty()) {
			return false;
		}
		
		final IPackageGroupSet pkgGroupSet = pkgMgr.getPackageGroupSet();
		if (pkgGroupSet == null) {
			log().infop("no package group has been set");
			return false;
		}
		
		LinkedHashSet<IPackageGroup> pkgGroups = new LinkedHashSet<IPackageGroup>();
		for (UUID pkgGroupId : pkgGroupIds) {
			try {
				IPackageGroup pkgGroup = pkgGroupSet.getPackageGroup(pkgGroupId);
				if (pkgGroup != null) {
					pkgGroups.add(pkgGroup);
				}
			}
			catch (PackageGroupNotFoundException ex) {
				// ignore
				log().warn(ex.getMessage());
			}
		}
		
		// The groups' data profiles are merged into one list and registered like the default data
		// profiles.
		List<Path> mergedDataProfiles = pkgGroupSet.getPackageGroupManager().getMergedDataProfiles(pkgGroups);
		return registerPackages(pkgMgr, mergedDataProfiles, false);
	}
	
	/**
	 * Invalid or conflicting profiles are reported through Notification and skipped; lock failures
	 * are remembered and returned as true so the caller can fail after every profile has been
	 * tried.
	 */
	private boolean registerPackages(IPackageManager pkgMgr, List<Path> dataProfiles, boolean updateCatalogIds)
			throws DataRegistrationException {
		boolean lockError = false;
		
		for (Path dataProfile : dataProfiles) {
			try {
				pkgMgr.registerPackages(dataProfile, updateCatalogIds);
			}
			catch (PackageProfileFormatException ex) {
				Notification.error(log(), ex, i18n("ignoring invalid package profile %1").arg(dataProfile));
			}
			catch (ConflictingPackageException ex) {
				Notification.error(log(), ex, i18n("ignoring package profile %1 due to conflict with previously registered package").arg(dataProfile));
			}
			catch (CannotLockDataException ex) {
				lockError = true;
			}
		}
		
		return lockError;
	}
	
	private DispRef<ICatalogManager> getCatalogManager(IPackageManager pkgMgr) {
		return CatalogManagerFactory.newInstance(m_app, pkgMgr);
	}
	
	private IMaterialManager getMaterialFactory(IPackageManager pkgMgr) {
		return MaterialManagerFactory.newInstance(m_app, pkgMgr);
	}
	
	private DispRef<IOFMLDatabaseManager> getOFMLDatabaseManager(IPackageManager pkgMgr) {
		return OFMLDatabaseManagerFactory.newInstance(m_app, pkgMgr);
	}
	
	private DispRef<IOAMDatabaseManager> getOAMDatabaseManager(IPackageManager pkgMgr, IOFMLDatabaseManager ofdbMgr) {
		return OAMDatabaseManagerFactory.newInstance(m_app, pkgMgr, ofdbMgr);
	}
	
	private IOCDProductDbManager getOCDProductDbManager(IPackageManager pkgMgr, IOFMLDatabaseManager ofdbMgr) {
		return OCDProductDbManagerFactory.newInstance(m_app, pkgMgr, ofdbMgr);
	}
	
	private IODBManager getODBManager(IPackageManager pkgMgr) {
		return ODBManagerFactory.newInstance(m_app, pkgMgr);
	}
	
	private DispRef<IOFMLPriceProfileManager> getOFMLPriceProfileManager(IPackageManager pkgMgr) {
		return OFMLPriceProfileManagerFactory.newInstance(m_app, pkgMgr, m_pprCache);
	}
	
	private DispRef<IRenderingSetupManager> getRenderingSetupManager(IPackageManager pkgMgr) {
		return RenderingSetupManagerFactory.newInstance(m_app, pkgMgr);
	}
	
	/**
	 * An out-of-date cached configuration is retired and treated as a miss. A current one is
	 * returned only if its use count could be incremented before another thread retired it;
	 * otherwise null sends the caller on to build a new one.
	 */
	private StartupConfig getKnownStartupConfig(StartupConfig.Key key) {
		StartupConfig sc;
		
		sc = m_startups.get(key);
		if (sc != null) {
			if (sc.isOutOfDate()) {
				retireStartupConfig(sc);
			}
			else if (sc.incrementUseCountUnlessRetired()) {
				return sc;
			}
		}
		return null;
	}
	
	/**
	 * Removes the configuration under its full key and, if that succeeded, under its key without
	 * encoding; the conditional remove leaves an alias that already maps to a newer configuration
	 * in place. Only a call whose setRetired returns true queues it for disposal, so it enters the
	 * queue at most once.
	 */
	private void retireStartupConfig(StartupConfig sc) {
		final StartupConfig.Key key = sc.getKey();
		boolean removed;
		
		removed = m_startups.remove(key, sc);
		if (!removed) {
			log().debug("failed to retire startup config");
		}
		else {
			m_startups.remove(key.withoutDefaultEncoding(), sc);
		}
		
		if (removed && sc.setRetired()) {
			m_retiredStartups.add(sc);
		}
	}
	
	private Duration getDefaultCloseTimeout() {
		return m_closeTimeout;
	}
	
	private Duration getDefaultSuspendTimeout() {
		// A null suspend timeout becomes the longest representable duration, so idle sessions are
		// in practice not suspended by time unless their own property sets a timeout.
		final Duration timeout = m_suspendTimeout;
		return timeout != null ? timeout : MAX_DURATION;
	}
	
	/**
	 * Skips sessions whose lock is busy this round. A session whose last keep-alive is at least
	 * its close timeout old is closed; otherwise an Active session idle for at least its suspend
	 * timeout is suspended. Example: with a close timeout of 300 s and a keep-alive 301 s ago, the
	 * session is closed even if it is Suspended.
	 */
	private void expireSessions() {
		final Timestamp now = Timestamp.now();
		
		// Iterating a ConcurrentHashMap while closeSession removes entries from it does not throw
		// ConcurrentModificationException.
		for (Map.Entry<UUID, SessionRef> entry : m_sessions.entrySet()) {
			SessionRef sref = entry.getValue();
			
			if (sref.tryLock()) {
				try {
					final SessionState state = sref.getState();
					
					if (state != SessionState.Closed) {
						final Duration closeTimeout = sref.getCloseTimeout();
						if (sref.getLastKeepAliveTime().until(now).compareTo(closeTimeout) >= 0) {
							closeSession(entry.getKey(), sref);
						}
						else if (state == SessionState.Active) {
							final Duration suspendTimeout = sref.getSuspendTimeout();
							if (sref.getLastAccessTime().until(now).compareTo(suspendTimeout) >= 0) {
								suspendSession(entry.getKey(), sref);
							}
						}
					}
				}
				finally {
					sref.unlock();
				}
			}
		}
	}
	
	/**
	 * Looks only at entries under full keys, since the same configuration may also be stored under
	 * its key without encoding; each out-of-date one found is retired.
	 */
	private void retireStartupConfigs() {
		for (Map.Entry<StartupConfig.Key, StartupConfig> entry : m_startups.entrySet()) {
			if (entry.getKey().getDefaultEncoding() != null) {
				final StartupConfig sc = entry.getValue();
				if (sc.isOutOfDate()) {
					retireStartupConfig(sc);
				}
			}
		}
	}
	
	/**
	 * Disposes of retired configurations that report themselves disposable; the rest stay queued
	 * for a later reaper round.
	 */
	private void disposeStartupConfigs() {
		for (Iterator<StartupConfig> iter = m_retiredStartups.iterator(); iter.hasNext(); ) {
			StartupConfig sc = iter.next();
			if (sc.isDisposable()) {
				iter.remove();
				sc.dispose(log());
			}
		}
	}
	
	/**
	 * The caller holds the session lock and the session is not Closed. A Suspended session is
	 * first resumed when listeners exist, so aboutToCloseSession receives a live Session; if
	 * resuming fails it is closed in Suspended state without that notification.
	 */
	private void closeSession(UUID sessionId, SessionRef sref) {
		if (sref.getState() == SessionState.Suspended && !m_listeners.isEmpty()) {
			// To properly notify the suspended session's listeners, we must resume it
			// before we continue with the termination logic:
			
			try {
				resumeSession(sessionId, sref);
				assert(sref.getState() == SessionState.Active);
			}
			catch (SessionResumeException ex) {
				log().warn(ex, "close-session failed to resume session - listeners won't be invoked");
			}
		}
		
		switch (sref.getState()) {
			case Active: {
				Session session = sref.getSession();
				// Listeners are told before the session leaves the map and before Session.close
				// runs, so they can still use it.
				invokeListeners(ISessionManagerListener::aboutToCloseSession, session);
				disposeSessionRef(sessionId, sref);
				m_activeSessions.decrementAndGet();
				session.close();
				break;
			}
			case Suspended:
				disposeSessionRef(sessionId, sref);
				// A Suspended session has no live Session to close; only the global cache entries
				// tied to its state file are unlocked.
				Session.unlockGlobalCacheEntries(m_app, getSessionStateFile(sessionId));
				// Removing the session state file will happen below.
				// Closing the Session instance is not necessary.
				break;
			default:
				throw new AssertionError(sref.getState());
		}
		
		// Deletes the working directory, including any state file; the sessionClosed listeners and
		// the statistics event follow only after that.
		deleteSessionDir(sessionId);
		invokeListeners(ISessionManagerListener::sessionClosed, sessionId);
		
		Funcs.postStatisticsEvent(m_app, () -> new SessionCloseEvent(sessionId));
	}
	
	/**
	 * Unpublishes the session's contexts and the session so lookups no longer find them, then
	 * marks the entry Closed; threads already waiting on its lock will see Closed.
	 */
	private void disposeSessionRef(UUID sessionId, SessionRef sref) {
		// Unregister all external session contexts:
		for (SessionContext context : sref.getSessionContexts()) {
			m_sessionContexts.remove(context.getContextId());
		}
		
		// Remove session from the collection of open sessions:
		m_sessions.remove(sessionId);
		
		// Update session to reference closed state:
		sref.setClosed();
	}
	
	/**
	 * The caller holds the lock of an Active session. Any listener returning false vetoes; a veto
	 * or a refusal by the session restarts the access timer, so the next attempt waits a full
	 * suspend timeout again. On success the session has saved itself to the state file and the
	 * entry drops its Session reference.
	 */
	private void suspendSession(UUID sessionId, SessionRef sref) {
		assert(sref.getState() == SessionState.Active);
		Session session = sref.getSession();
		
		// Query session manager listeners who can veto session suspension:
		boolean vetoed = !invokeBooleanListeners(ISessionManagerListener::aboutToSuspendSession, session);
		if (vetoed) {
			// Restart session timer:
			sref.updateAccessTime();
			return;
		}
		
		// Suspend session, implicitly saving it to disk:
		if (!session.suspend(getSessionStateFile(sessionId))) {
			// Session prohibiting suspension, restart session timer:
			sref.updateAccessTime();
			return;
		}
		
		// Update session to reference suspended state:
		sref.setSuspended();
		m_activeSessions.decrementAndGet();
		
		// Invoke listeners:
		invokeListeners(ISessionManagerListener::sessionSuspended, sessionId);
	}
	
	/**
	 * Rebuilds the Session from the state file with the startup configurations kept in the
	 * SessionRef, adds the URI resolver and marks the entry Active; the listed checked failures
	 * are wrapped in SessionResumeException and leave the entry Suspended.
	 */
	private void resumeSession(UUID sessionId, SessionRef sref) throws SessionResumeException {
		assert(sref.getState() == SessionState.Suspended);
		
		try {
			StartupConfigSet startups = sref.getStartupConfigs();
			Path stateFile = getSessionStateFile(sessionId);
			
			// Create the session:
			Session session = new Session(m_eaiServer, this, sessionId, startups, stateFile);
			session.addURIResolver(m_uriResolver);
			
			// Update session to reference active state:
			sref.setResumed(session);
			m_activeSessions.incrementAndGet();
			
			// Invoke listeners:
			invokeListeners(ISessionManagerListener::sessionResumed, session);
		}
		catch (FileCacheConfigurationException | BasketInitializationException
				| ProjectInitializationException | InvalidProjectFileException | ProjectCacheIOException
				| LocaleInitializationException | IOException | XMLStreamException
				| XMLSchemaException ex) {
			throw new SessionResumeException(ex, "failed to resume session");
		}
	}
	
	/**
	 * Calls every listener; a listener's Throwable is logged at debug level and neither stops the
	 * others nor reaches the caller.
	 */
	private <T> void invokeListeners(BiConsumer<ISessionManagerListener, T> method, T value) {
		for (ISessionManagerListener listener : m_listeners) {
			try {
				method.accept(listener, value);
			}
			catch (Throwable ex) {
				log().debug(ex);
			}
		}
	}
	
	/**
	 * Returns true unless some listener returned false; a null return or a thrown exception counts
	 * as approval, and every listener is called even after a veto. Example: returns of true, null
	 * and false give false.
	 */
	private <T> boolean invokeBooleanListeners(BiFunction<ISessionManagerListener, T, Boolean> method, T value) {
		boolean result = true;
		
		for (ISessionManagerListener listener : m_listeners) {
			try {
				Boolean retval = method.apply(listener, value);
				result &= (retval == null) || retval.booleanValue();
			}
			catch (Throwable ex) {
				log().debug(ex);
			}
		}
		return result;
	}
	
	/**
	 * Every session uses the same relative state-file path inside its own directory.
	 */
	private Path getSessionStateFile(UUID sessionId) {
		return getSessionDir(sessionId).resolve(m_relStateFilePath);
	}
	
	/**
	 * Does nothing when the directory is missing. The visitor collects errors and carries on; the
	 * first collected error is rethrown only to be logged, so a partial deletion never reaches the
	 * caller.
	 */
	private void deleteSessionDir(UUID sessionId) {
		Path sessionDir = getSessionDir(sessionId);
		if (!Files.exists(sessionDir)) {
			return;
		}
		
		try {
			DeleteFileTreeVisitor visitor = new DeleteFileTreeVisitor(DeleteFileTreeVisitor.ErrorAction.CollectPrimary);
			Files.walkFileTree(sessionDir, visitor);
			List<Pair<Path, IOException>> errors = visitor.getErrors();
			
			if (!errors.isEmpty()) {
				throw errors.get(0).getSecond();
			}
		}
		catch (IOException ex) {
			log().err(ex, "failed to delete session's working directory %s", sessionDir);
		}
	}
	
	/**
	 * Builds a path made of the session-state subdirectory and a file name of "session." plus the
	 * URL-flavoured Base64 form of a random UUID's 16 bytes plus ".state"; it is made once per
	 * manager.
	 */
	private static Path makeRelativeStateFilePath(FileSystem fsys) {
		try {
			// generate random session state file name:
			StringBuilder sb = new StringBuilder();
			
			sb.append("session.");
			Base64.format(Util.gUUIDtoBytes(UUID.randomUUID()), 0, 16, sb, Base64FormatFlag.URL);
			sb.append(".state");
			
			return fsys.getPath(SCFileType.SessionState.getSubdirName(), sb.toString());
		}
		catch (IOException ex) { throw new AssertionError(ex); }
	}
	
	/**
	 * Accepts one or more dot-separated segments, each starting with an ASCII letter or underscore
	 * followed by ASCII letters, digits or underscores. Examples: "a.b_1" passes; "a." and "a..b"
	 * fail because the next segment starts with the end or a dot; "1a", "a-b" and the empty string
	 * fail.
	 */
	private static boolean isValidStartupPropertyKey(String key) {
		if (key == null) {
			return false;
		}
		
		CharacterIterator sci = new StringCharacterIterator(key);
		char c, n;
		
		for (c = sci.current(); CType.isAsciiAlpha(c) || c == '_'; ) {
			for (n = sci.next(); CType.isAsciiAlNum(n) || n == '_'; ) {
				n = sci.next();
			}
			// A dot starts the next segment; c takes its first character, which the outer loop
			// condition then checks.
			if (n == '.') {
				c = sci.next();
				continue;
			}
			
			// valid only if the end of the string (CharacterIterator.DONE) was reached
			return n == CharacterIterator.DONE;
		}
		return false;
	}
	
	// ... static .............................................................
	
	private static MsgStr i18n(String key) {
		// Looks up a translatable message under this class.
		return Translator.i18n(SessionManager.class, key);
	}
	
	// ... Fields .............................................................
	
	private final IApplication m_app;
	/**
	 * Same object as m_app, kept with its concrete type for the data server, HTTP server and
	 * session cache directory.
	 */
	private final EAIServer m_eaiServer;
	private final IDSRCache m_dsrCache;
	private final IOFMLPriceProfileCache m_pprCache;
	/**
	 * Limit on open (Active and Suspended) sessions checked by openSession; between 1 and
	 * Integer.MAX_VALUE.
	 */
	private final int m_maxSessions;
	/**
	 * May be null, meaning no time-based suspension by default.
	 */
	private final Duration m_suspendTimeout;
	private final Duration m_closeTimeout;
	/**
	 * Every session that is not Closed, keyed by session id; entries are removed by
	 * disposeSessionRef.
	 */
	private final ConcurrentHashMap<UUID, SessionRef> m_sessions;
	/**
	 * Context id to context for every context of every open session, letting acquireSession accept
	 * context ids.
	 */
	private final ConcurrentHashMap<UUID, SessionContext> m_sessionContexts;
	/**
	 * Number of sessions in Active state; raised on open and resume, lowered on suspend and on
	 * closing an Active session.
	 */
	private final AtomicInteger m_activeSessions;
	private final Path m_sessionCacheDir;
	private final java.nio.file.Path m_relStateFilePath;
	/**
	 * Guarded by synchronizing on the map itself; each holder is also the monitor that serializes
	 * builds for one key without encoding.
	 */
	private final HashMap<StartupConfig.Key, IntHolder> m_startupLocks;
	/**
	 * Shared startup configurations, each stored under its full key and, unless its encoding was
	 * overridden, also under the key without encoding.
	 */
	private final ConcurrentHashMap<StartupConfig.Key, StartupConfig> m_startups;
	/**
	 * Retired configurations waiting for the reaper to dispose of them.
	 */
	private final ConcurrentLinkedQueue<StartupConfig> m_retiredStartups;
	private final ReaperThread m_reaper;
	private final URIResolver m_uriResolver;
	/**
	 * Copy-on-write, so listener calls can iterate while other threads add or remove listeners.
	 */
	private final CopyOnWriteArraySet<ISessionManagerListener> m_listeners;
	
	// ... static ............................................................
	
	private static final Map<String, PropertyDef<?>> s_sessionPropDefs = initSessionPropDefs();
	/**
	 * Span from Timestamp.MIN to Timestamp.MAX, used as the suspend timeout when none is
	 * configured.
	 */
	private static final Duration MAX_DURATION;
	
	static {
		MAX_DURATION = Timestamp.MIN.until(Timestamp.MAX);
	}
}
