/*
 * Keeps a session's open projects in a map keyed by ObjectKey, tracks which one is current, and
 * runs a single auto-save timer for the current project. Every creation path (new, open,
 * create-empty, load, resume) puts the project in the map before initializing it. If
 * initialization throws, the project is closed, or in resume finished, and the exception is
 * rethrown. Projects call back into the manager for the session, temporary directory, factories,
 * close permission and listener notification, and report their disposal through projectDisposed.
 * Session project events reach handleEvent and are passed on to every registered IProjectListener.
 * Suspend runs as prepareSuspend, then finishSuspend or suspendFailed; resume runs as resume, then
 * finishResume.
 */
package egr.eai.impl.project;

import egr.eai.basket.BasketInitializationException;
import egr.eai.basket.IBasket;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.Event;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.IStartupConfig;
import egr.eai.gf.IGFPlanningContext;
import egr.eai.ofml.IOFMLManager;
import egr.eai.project.AutoSaveResult;
import egr.eai.project.IAutoSaveHandler;
import egr.eai.project.IProject;
import egr.eai.project.IProjectInitializationCallbacks;
import egr.eai.project.IProjectListener;
import egr.eai.project.IProjectManager;
import egr.eai.project.ISaveConfig;
import egr.eai.project.InconsistentProjectStateException;
import egr.eai.project.InvalidProjectFileException;
import egr.eai.project.ProjectCacheIOException;
import egr.eai.project.ProjectFileIOException;
import egr.eai.project.ProjectFileNotFoundException;
import egr.eai.project.ProjectInitializationException;
import egr.eai.project.ProjectManagerFactory;
import egr.eai.project.events.ProjectClosedEvent;
import egr.eai.project.events.ProjectEvent;
import egr.eai.project.events.ProjectLoadedEvent;
import egr.eai.project.events.ProjectNameChangedEvent;
import egr.eai.project.events.ProjectResetChangedEvent;
import egr.eai.project.events.ProjectSavedEvent;
import egr.eai.project.events.ProjectSetChangedEvent;
import egr.eai.util.DelegatingEventListener;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;
import egr.eai.util.WaitCursor;
import egr.generic.DispRef;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.ObjectKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiConsumer;

final class ProjectManager implements IProjectManager
{
    /**
     * Set once by dispose and never cleared; from then on checkDisposed makes the guarded methods
     * throw, and projectDisposed ignores callbacks, so projects disposed inside dispose do not
     * change m_projects while it is iterated.
     */
    private boolean m_disposed;
    /**
     * Forwards only the six listed project event classes to handleEvent; it is registered with the
     * session in initialize and disposed in dispose.
     */
    private final DelegatingEventListener<ProjectEvent> m_eventListener;
    /**
     * Copy-on-write, so adding the same listener twice keeps one entry, and listeners may add or
     * remove listeners while a notification loop runs over a snapshot.
     */
    private final CopyOnWriteArraySet<IProjectListener> m_listeners = new CopyOnWriteArraySet<>();
    private final ISession m_session;
    private final IProjectInitializationCallbacks m_projInitCBs;
    private IGFPlanningContext m_gfPlCtx;
    private ISaveConfig m_saveCfg;
    private IAutoSaveHandler m_autoSaveHandler;
    /**
     * Key of the pending timer registration, or null when no auto-save is scheduled;
     * autoSaveCallout reads it to tell whether the timer was stopped while the callback was due.
     */
    private ObjectKey m_autoSaveCallout;
    private boolean m_alwaysSaveFmlAndEnv = true;
    private String m_projSuffix = "obk"; // never start with '.'!
    private Path m_tmpDir;
    /**
     * Keeps insertion order, so getProjects, prepareSuspend and dispose visit projects in the
     * order they were added.
     */
    private final LinkedHashMap<ObjectKey, Project> m_projects = new LinkedHashMap<>(4);
    /**
     * Null until a project is made current, and null again once that project reports its disposal
     * through projectDisposed.
     */
    private Project m_current;

    /**
     * Only validates and stores its arguments; initialize must run afterwards, as the Factory
     * does, before the instance is usable.
     */
    private ProjectManager(ISession session, IProjectInitializationCallbacks projInitCBs)
    {
        if (session == null) {
            throw new NullArgumentException("session");
        }
        if (projInitCBs == null) {
            throw new NullArgumentException("projInitCBs");
        }
        m_session = session;
        m_projInitCBs = projInitCBs;
        m_eventListener =
                new DelegatingEventListener<>(
                        e -> handleEvent(e),
                        ProjectLoadedEvent.class, ProjectSavedEvent.class,
                        ProjectClosedEvent.class, ProjectSetChangedEvent.class,
                        ProjectResetChangedEvent.class, ProjectNameChangedEvent.class);
    }

    /**
     * Requires an existing, absolute temporary directory. Only non-interactive sessions are
     * accepted; only they get a save config and the event registration.
     */
    private void initialize()
    {
        m_tmpDir = m_session.getTmpDir();
        if (m_tmpDir == null) {
            throw new AssertionError("no temporary directory");
        }
        if (!m_tmpDir.isAbsolute()) {
            throw new AssertionError("temporary directory not absolute: " + m_tmpDir);
        }
        if (!Files.isDirectory(m_tmpDir)) {
            throw new AssertionError("unusable temporary directory: " + m_tmpDir);
        }
        if (!m_session.isInteractiveSession())
        {
            m_saveCfg = new DummySaveConfig();
            m_eventListener.register(m_session);
        }
        else
        {
            // registry based save config missing
            throw new UnsupportedOperationException("IRegDbSaveConfig not supported yet");
        }
    } // initialize()

    /**
     * Idempotent. m_disposed is set before the projects are disposed so that their projectDisposed
     * callbacks return early instead of removing entries during this loop.
     */
    private void dispose()
    {
        if (m_disposed) {
            return;
        }
        m_disposed = true;
        m_session.removeTimerCallout(m_autoSaveCallout);
        for (Project proj: m_projects.values()) {
            proj.dispose();
        }
        m_eventListener.dispose();
    } // dispose()

    public void setPlanningContext(IGFPlanningContext gfPlCtx)
    {
        m_gfPlCtx = gfPlCtx;
    }

    /**************************************************************************
     * IProjectManager
     *************************************************************************/
    @Override
    public Collection<IProject> getProjects()
    {
        // Read-only live view: later additions and removals show through it, but callers cannot
        // modify the map.
        return Collections.unmodifiableCollection(m_projects.values());
    }

    /**
     * Unlike tryGetProject, an unknown key raises ArgumentException instead of returning null;
     * neither method checks for disposal.
     */
    @Override
    public IProject getProject(ObjectKey projectKey) throws ArgumentException
    {
        if (projectKey == null) {
            throw new NullArgumentException("projectKey");
        }
        IProject proj = m_projects.get(projectKey);
        if (proj == null) {
            throw new ArgumentException("projectKey", "unknown project");
        }
        return proj;
    }

    public IProject tryGetProject(ObjectKey projectKey)
    {
        if (projectKey == null) {
            throw new NullArgumentException("projectKey");
        }
        return m_projects.get(projectKey);
    }

    public IProject getCurrentProject()
    {
        checkDisposed();
        Project proj = m_current;
        if (proj == null) {
            throw new IllegalStateException("no current project"); //$NON-NLS-1$
        }
        return proj;
    }

    public IProject tryGetCurrentProject()
    {
        return m_current;
    }

    /**
     * The project is registered before initialize so it is known to the manager while it
     * initializes; on failure it is closed and the original exception propagates. The auto-save
     * timer is restarted even when makeCurrent is false.
     */
    public IProject newProject(boolean makeCurrent) throws ProjectInitializationException
    {
        checkDisposed();
        Project proj;
        try (WaitCursor waitCur = new WaitCursor(m_session)) {
            proj = new Project(this, /*config*/ null);
            m_projects.put(proj.getProjectKey(), proj);
            try {
                proj.initialize(false);
            } catch (Throwable exc) {
                proj.close();
                throw exc;
            }
        }
        if (makeCurrent) {
            Project oldCurrent = m_current;
            // m_current is switched before the old project is closed, so canProjectBeClosed sees
            // the old one as non-current and lets it close.
            m_current = proj;
            if (oldCurrent != null) {
                oldCurrent.close();
            }
        }
        restartAutoSaveTimer();
        return proj;
    } // newProject()

    /**
     * Same sequence as newProject, but the project is initialized from the given project file, so
     * file and cache exceptions can surface from initialize.
     */
    public IProject openProject(final Path projFilePath, boolean makeCurrent)
        throws ProjectInitializationException,
            ProjectFileNotFoundException, InvalidProjectFileException,
            ProjectFileIOException, ProjectCacheIOException
    {
        checkDisposed();
        Project proj;
        try (WaitCursor waitCur = new WaitCursor(m_session)) {
            proj = new Project(this, /*config*/ null);
            m_projects.put(proj.getProjectKey(), proj);
            try {
                proj.initialize(projFilePath);
            } catch (Throwable exc) {
                proj.close();
                throw exc;
            }
        }
        if (makeCurrent) {
            Project oldCurrent = m_current;
            m_current = proj;
            if (oldCurrent != null) {
                oldCurrent.close();
            }
        }
        restartAutoSaveTimer();
        return proj;
    } // openProject()

    /**
     * Unlike newProject, there is no wait cursor, the current project stays the same and the timer
     * is left alone. A null config is accepted; a non-null one must be known to the session.
     */
    @Override
    public IProject createEmptyProject(IStartupConfig config) throws ProjectInitializationException
    {
        checkDisposed();
        if (config != null && !m_session.isKnownStartupConfig(config)) {
            throw new IllegalArgumentException("unknown startup");
        }
        Project proj = new Project(this, config);
        m_projects.put(proj.getProjectKey(), proj);
        try {
            proj.initialize(false);
        } catch (Throwable exc) {
            proj.close();
            throw exc;
        }
        return proj;
    } // createEmptyProject()

    /**
     * File-loading counterpart of createEmptyProject: it does not touch the current project or the
     * auto-save timer.
     */
    @Override
    public IProject loadProject(IStartupConfig config, final Path projFilePath)
        throws ProjectInitializationException, ProjectFileNotFoundException,
            InvalidProjectFileException, ProjectFileIOException,
            ProjectCacheIOException
    {
        checkDisposed();
        if (config != null && !m_session.isKnownStartupConfig(config)) {
            throw new IllegalArgumentException("unknown startup");
        }
        Project proj = new Project(this, config);
        m_projects.put(proj.getProjectKey(), proj);
        try {
            proj.initialize(projFilePath);
        } catch (Throwable exc) {
            proj.close();
            throw exc;
        }
        return proj;
    } // loadProject()

    /**
     * Closes the previous current project unless it is the same instance that was passed in;
     * re-setting the current project therefore closes nothing.
     */
    public void setCurrentProject(IProject project)
    {
        Project oldCurrent = replaceCurrentProject(project);
        if (oldCurrent != null && oldCurrent != project) {
            oldCurrent.close();
        }
    } // setCurrentProject()

    /**
     * Returns the previous current project without closing it, so closing it is the caller's job.
     * The key lookup plus identity check rejects a different object that carries a known key.
     */
    @Override
    public Project replaceCurrentProject(IProject project)
    {
        checkDisposed();
        if (project == null) {
            throw new NullArgumentException("project");
        }
        Project proj = m_projects.get(project.getProjectKey()); // fast lookup
        if (proj == null || proj != project) { // unlikely
            throw new IllegalArgumentException("unknown project");
        }
        Project oldCurrent = m_current;
        m_current = proj;
        restartAutoSaveTimer();
        return oldCurrent;
    } // replaceCurrentProject()

    public void setProjectSuffix(String suffix)
    {
        checkDisposed();
        if (suffix == null) {
            throw new NullArgumentException("suffix");
        }
        // Rejects "" and ".obk"; "obk" is accepted.
        if (suffix.isEmpty() || suffix.charAt(0) == '.') {
            throw new IllegalArgumentException("suffix: not a valid suffix");
        }
        m_projSuffix = suffix;
    } // setProjectSuffix()

    public String getProjectSuffix()
    {
        checkDisposed();
        return m_projSuffix;
    } // getProjectSuffix()

    @Override
    public void addListener(IProjectListener listener)
    {
        checkDisposed();
        if (listener == null) {
            throw new NullArgumentException("listener");
        }
        m_listeners.add(listener);
    }

    @Override
    public void removeListener(IProjectListener listener)
    {
        m_listeners.remove(listener);
    }

    public ISaveConfig getSaveConfig()
    {
        return m_saveCfg;
    }

    public void setAutoSaveHandler(IAutoSaveHandler handler)
    {
        m_autoSaveHandler = handler;
    } // setAutoSaveHandler()

    public IAutoSaveHandler getAutoSaveHandler()
    {
        return m_autoSaveHandler;
    } // getAutoSaveHandler()

    /**
     * Turns on/off whether FML and environment are always saved.
     */
    public void setAlwaysSavingFmlAndEnv(boolean value)
    {
        m_alwaysSaveFmlAndEnv = value;
    } // setAlwaysSavingFmlAndEnv()

    /**
     * @see #setAlwaysSavingFmlAndEnv(boolean)
     */
    public boolean isAlwaysSavingFmlAndEnv()
    {
        return m_alwaysSaveFmlAndEnv;
    } // isAlwaysSavingFmlAndEnv()

    /**
     * Stops the timer first so no auto-save runs during suspend. If a project throws, the timer
     * stays stopped until suspendFailed. Two projects yield an immutable map with two entries,
     * each holding a startup config.
     */
    public Map<ObjectKey, IStartupConfig> prepareSuspend(final Path targetDir)
        throws ProjectCacheIOException, InconsistentProjectStateException
    {
        checkDisposed();
        Collection<Project> projs = m_projects.values();
        Map<ObjectKey, IStartupConfig> stateMap = new HashMap<>(projs.size());
        stopAutoSaveTimer();
        for (Project p: projs) {
            IStartupConfig startupCfg = p.prepareSuspend(targetDir);
            stateMap.put(p.getProjectKey(), startupCfg);
        }
        return Immutable.copyMap(stateMap);
    } // prepareSuspend()

    public void finishSuspend()
    {
        // Iterates over a copy, so the map may change while the projects finish suspending.
        Collection<Project> projs = new ArrayList<>(m_projects.values());
        for (Project p: projs) {
            p.finishSuspend();
        }
    } // finishSuspend()

    public void suspendFailed()
    {
        // Re-arms the timer that prepareSuspend stopped; throws if the manager is already
        // disposed.
        startAutoSaveTimer();
    }

    /**
     * Every entry is checked before any project is built, so a null key or unknown config creates
     * nothing, and a null map or directory throws. A failure later leaves the projects already
     * restored in the map. The timer is not started here; finishResume does that.
     */
    public void resume(
        Map<ObjectKey, IStartupConfig> stateMap, Path cacheSourceDir)
        throws ProjectInitializationException, InvalidProjectFileException,
            ProjectCacheIOException
    {
        checkDisposed();
        for (Map.Entry<ObjectKey, IStartupConfig> e: stateMap.entrySet()) {
            Objects.requireNonNull(e.getKey());
            if (!m_session.isKnownStartupConfig(e.getValue())) {
                throw new IllegalArgumentException("unknown startup");
            }
        }
        if (!cacheSourceDir.isAbsolute()) {
            throw new IllegalArgumentException(
                "path of state directory must be absolute");
        }
        for (Map.Entry<ObjectKey, IStartupConfig> e: stateMap.entrySet()) {
            ObjectKey projKey = e.getKey();
            IStartupConfig config = e.getValue();
            // Reuses the suspended project's key, so keys returned by prepareSuspend stay valid
            // after resume.
            Project proj = new Project(this, config, cacheSourceDir, projKey);
            m_projects.put(proj.getProjectKey(), proj);
            try {
                proj.initialize(true);
                proj.loadBasketState(cacheSourceDir);
            } catch (Throwable exc) {
                // A failed load is finished rather than closed, then the exception is rethrown.
                proj.finishSuspend(); // load failed
                throw exc;
            }
        }
    } // resume()

    public void finishResume(Path cacheSourceDir)
    {
        for (Project p: m_projects.values()) {
            p.finishResume(cacheSourceDir);
        }
        startAutoSaveTimer();
    } // finishResume()

    /**
     * No-op after dispose. The two-argument remove only removes the entry if the key maps to this
     * very instance. Losing the current project also stops the timer, since auto-save only targets
     * m_current.
     */
    void projectDisposed(Project proj)
    {
        if (m_disposed) {
            return;
        }
        if (!m_projects.remove(proj.getProjectKey(), proj)) {
            log().debug("unknown project");
        }
        if (m_current == proj) {
            m_current = null;
            stopAutoSaveTimer();
        }
    } // projectDisposed()

    Path getTmpDir()
    {
        return m_tmpDir;
    } // getTmpDir()

    ISession getSession()
    {
        return m_session;
    } // getSession()

    IGFPlanningContext getGFPlanningContext()
    {
        return m_gfPlCtx;
    } // getGFPlanningContext()

    DispRef<IOFMLManager> newOFMLManagerInstance(Project p)
    {
        return m_projInitCBs.newOFMLManager(p);
    } // newOFMLManagerInstance()

    DispRef<IBasket> newBasketInstance(Project p, IOFMLManager omgr)
        throws BasketInitializationException
    {
        return m_projInitCBs.newBasket(p, omgr);
    } // newBasketInstance()

    /**
     * The current project may close only when it is the sole project. With A current and B open, A
     * cannot close but B can.
     */
    boolean canProjectBeClosed(Project proj)
    {
        return proj != m_current || m_projects.size() == 1;
    }

    /**
     * Each listener call is wrapped by Funcs.eCatchAll with the logger, so one throwing listener
     * does not keep the others from being notified.
     */
    void notifyAboutToCloseProject(Project proj)
    {
        ILogger log = log();
        final ObjectKey projectKey = proj.getProjectKey();
        for (IProjectListener li: m_listeners) {
            Funcs.eCatchAll(log, () -> li.aboutToCloseProject(projectKey));
        }
    } // notifyAboutToCloseProject()

    void notifyAboutToSaveProject(Project proj)
    {
        ILogger log = log();
        final ObjectKey projectKey = proj.getProjectKey();
        for (IProjectListener li: m_listeners) {
            Funcs.eCatchAll(log, () -> li.aboutToSaveProject(projectKey));
        }
    } // notifyAboutToSaveProject()

    /**
     * The stop call is needed because startAutoSaveTimer and stopAutoSaveTimer both throw once
     * disposed.
     */
    void restartAutoSaveTimer()
    {
        stopAutoSaveTimer();
        startAutoSaveTimer();
    } // restartAutoSaveTimer()

    /**
     * Any pending registration is removed first, so at most one callout exists. With a zero
     * interval, meaning auto-save is off or unconfigured, the field stays null and nothing is
     * scheduled.
     */
    void startAutoSaveTimer()
    {
        checkDisposed();
        ObjectKey callout = m_autoSaveCallout;
        if (callout != null) {
            m_autoSaveCallout = null;
            log().debug("auto save is pending");
            m_session.removeTimerCallout(callout);
        }
        long interval = getAutoSaveInterval();
        if (interval <= 0) {
            return;
        }
        Duration due = Duration.ofMillis(interval);
        // The first run comes one full interval after now, for example 300 s after a new project
        // is made current.
        m_autoSaveCallout = m_session.registerTimerCallout(
                this::autoSaveCallout, due, "egr.eai.project.manager.auto-save");
    } // startAutoSaveTimer()

    void stopAutoSaveTimer()
    {
        checkDisposed();
        ObjectKey callout = m_autoSaveCallout;
        if (callout != null) {
            m_autoSaveCallout = null;
            m_session.removeTimerCallout(callout);
        }
    } // stopAutoSaveTimer()

    private ILogger log()
    {
        return Logger.get(m_session, LOG_FACILITY.get());
    } // log()

    private void checkDisposed()
    {
        if (m_disposed) {
            throw new ObjectDisposedException(this);
        }
    } // checkDisposed()

    /**
     * The returned Duration is the next delay, and null ends the timer. The key is cleared on
     * entry and restored only when a delay is returned, so after a null return m_autoSaveCallout
     * is null.
     */
    private Duration autoSaveCallout()
    {
        final ObjectKey callout = m_autoSaveCallout;
        m_autoSaveCallout = null;
        Project current;
        // A null key means the timer was stopped before this run, so it does not reschedule
        // itself.
        if (callout == null || (current = m_current) == null) {
            return null;
        }
        // Without unsaved changes, or with auto-save disabled on the project, the handler is
        // skipped and the check repeats every minute.
        if (!current.isChanged() || current.isAutoSaveDisabled()) {
            // retry later
            m_autoSaveCallout = callout;
            return Duration.ofMinutes(1);
        }
        if (m_autoSaveHandler == null) {
            log().debug("no auto save handler");
            return null;
        }
        boolean prompt = isAutoSavePromptEnabled();
        long nextInterval;
        // TryAgain retries in 10 s; any other result waits the configured interval, so 300 s
        // becomes 300000 ms.
        if (m_autoSaveHandler.autoSave(prompt) == AutoSaveResult.TryAgain) {
            nextInterval = 10_000; // retry after 10 seconds
        } else {
            nextInterval = getAutoSaveInterval();
            if (nextInterval <= 0) {
                // no rescheduling
                return null;
            }
        }
        m_autoSaveCallout = callout;
        return Duration.ofMillis(nextInterval);
    } // autoSaveCallout()

    /**
     * Events are matched by exact class, so a subclass of a listed event ends in the debug branch.
     * Set and reset events both map to projectStateChanged.
     */
    private void handleEvent(final Event evt)
    {
        if (!(evt instanceof ProjectEvent)) {
            return;
        }
        ProjectEvent pe = (ProjectEvent)evt;
        final Class<?> eventClass = pe.getClass();
        final ObjectKey projectKey = pe.getProjectKey();
        final BiConsumer<IProjectListener,ObjectKey> notifier;
        // The chosen method reference is applied to each listener below, each call isolated by
        // eCatchAll.
        if (eventClass == ProjectLoadedEvent.class) {
            notifier = IProjectListener::projectLoaded;
        } else if (eventClass == ProjectSavedEvent.class) {
            notifier = IProjectListener::projectSaved;
        } else if (eventClass == ProjectClosedEvent.class) {
            notifier = IProjectListener::projectClosed;
        } else if (eventClass == ProjectSetChangedEvent.class) {
            notifier = IProjectListener::projectStateChanged;
        } else if (eventClass == ProjectResetChangedEvent.class) {
            notifier = IProjectListener::projectStateChanged;
        } else if (eventClass == ProjectNameChangedEvent.class) {
            notifier = IProjectListener::projectNameChanged;
        } else {
            log().debug(
                "event %s not handled by project manager", evt.getClass());
            return;
        }
        final ILogger log = log();
        for (IProjectListener l: m_listeners) {
            Funcs.eCatchAll(log, () -> notifier.accept(l, projectKey));
        }
    } // handleEvent()

    /**
     * Returns milliseconds, or 0 when auto-save cannot or should not run; callers treat 0 as "do
     * not schedule".
     */
    private long getAutoSaveInterval()
    {
        if (m_autoSaveHandler == null || m_saveCfg == null) {
            return 0; // no auto save handler or save config
        }
        if (!m_saveCfg.isAutoSaveEnabled()) {
            return 0;
        }
        int interval = m_saveCfg.getAutoSaveInterval();
        if (interval <= 0) {
            log().debug("invalid auto save interval: %d", interval);
            return 0;
        }
        // The long cast precedes the multiplication, so large second counts such as 3000000 do not
        // overflow int (3000000000 ms).
        return ((long)interval) * 1000; // convert to millis
    } // getAutoSaveInterval()

    /**
     * Without a save config, auto-save runs without a prompt.
     */
    private boolean isAutoSavePromptEnabled()
    {
        if (m_saveCfg == null) {
            return false;
        }
        return m_saveCfg.isAutoSavePromptEnabled();
    } // isAutoSavePromptEnabled()

    /***************************************************************************
     * Inner type Factory
     **************************************************************************/
    public static final class Factory extends ProjectManagerFactory
    {
        /**
         * Builds and initializes the manager. If initialize throws, no DispRef is created;
         * otherwise disposing the returned reference calls dispose.
         */
        protected DispRef<ProjectManager> _newInstance(
            ISession session, IProjectInitializationCallbacks projInitCBs)
        {
            ProjectManager mgr = new ProjectManager(session, projInitCBs);
            mgr.initialize();
            return DispRef.wrap(mgr, ProjectManager::dispose);
        }
    } // class Factory
} // class ProjectManager
