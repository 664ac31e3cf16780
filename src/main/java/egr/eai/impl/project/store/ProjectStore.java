package egr.eai.impl.project.store;

import egr.eai.basket.BasketSaveOptions;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.LocaleInitializationException;
import egr.eai.exceptions.PropertyValueException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.IStartupConfig;
import egr.eai.fw.ITimerCallout;
import egr.eai.fw.StartupFileException;
import egr.eai.fw.auth.UserInformation;
import egr.eai.fw.fscache.FileCacheException;
import egr.eai.impl.project.Keyword;
import egr.eai.impl.project.db.AddressData;
import egr.eai.impl.project.db.NumberSchemeData;
import egr.eai.impl.project.db.PRDBTransaction;
import egr.eai.impl.project.db.PriceListData;
import egr.eai.impl.project.db.ProjectData;
import egr.eai.impl.project.db.ProjectDatabase;
import egr.eai.impl.project.db.ProjectGroupData;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.impl.project.db.ProjectSettingsData;
import egr.eai.impl.project.db.SettingsData;
import egr.eai.impl.project.db.TransactionRunner;
import egr.eai.impl.project.db.UserInfoData;
import egr.eai.impl.project.db.VersionData;
import egr.eai.project.IProject;
import egr.eai.project.IProjectListener;
import egr.eai.project.IProjectSettings;
import egr.eai.project.ProjectException;
import egr.eai.project.ProjectState;
import egr.eai.project.addr.IAddress;
import egr.eai.project.addr.IContact;
import egr.eai.project.store.AutoSaveOptions;
import egr.eai.project.store.DeleteProjectsOptions;
import egr.eai.project.store.IProjectStore;
import egr.eai.project.store.IProjectStoreConfigParams;
import egr.eai.project.store.IStoredProjectData;
import egr.eai.project.store.IllegalProjectStoreOperationException;
import egr.eai.project.store.InvalidPriceListException;
import egr.eai.project.store.ListCompletionsOptions;
import egr.eai.project.store.ListProjectsOptions;
import egr.eai.project.store.LockStatus;
import egr.eai.project.store.LockingMode;
import egr.eai.project.store.Permission;
import egr.eai.project.store.PermissionDeniedException;
import egr.eai.project.store.PriceList;
import egr.eai.project.store.ProjectAlreadyExistsException;
import egr.eai.project.store.ProjectBackup;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.project.store.ProjectGroup;
import egr.eai.project.store.ProjectLockException;
import egr.eai.project.store.ProjectNotFoundException;
import egr.eai.project.store.ProjectNumberScheme;
import egr.eai.project.store.ProjectStoreBackup;
import egr.eai.project.store.ProjectStoreException;
import egr.eai.project.store.ProjectStoreFactory;
import egr.eai.project.store.ProjectStoreIOException;
import egr.eai.project.store.ProjectStoreInconsistencyException;
import egr.eai.project.store.ProjectStoreInitializationException;
import egr.eai.project.store.RestoreProjectOptions;
import egr.eai.project.store.RestoreProjectStoreOptions;
import egr.eai.project.store.SaveProjectOptions;
import egr.eai.project.store.UnknownPriceListException;
import egr.eai.project.store.UnknownProjectGroupException;
import egr.eai.server.IServerSession;
import egr.eai.server.ISessionManager;
import egr.eai.server.ISessionManagerListener;
import egr.eai.server.LockedSession;
import egr.eai.server.SCFileType;
import egr.eai.server.SessionNotLockedException;
import egr.eai.server.UnknownSessionException;
import egr.eai.util.Funcs;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.epr.iana.LanguageSubtagRegistry;
import egr.epr.iso3166.ISO3166;
import egr.generic.BTreeSet;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageMap;
import egr.generic.NullArgumentException;
import egr.generic.ObjectKey;
import egr.generic.Pair;
import egr.generic.PatternMatcher;
import egr.generic.SortedArraySet;
import egr.generic.Strings;
import egr.generic.Timestamp;
import egr.generic.scram.ClientFinalMessage;
import egr.generic.scram.ClientFirstMessage;
import egr.generic.scram.SCRAMMessage;
import egr.generic.scram.ServerError;
import egr.generic.scram.ServerFinalMessage;
import egr.generic.scram.ServerFirstMessage;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Mutable state lives only in concurrent maps keyed by data domain, session ID or lock UUID,
 * because calls come from session threads, session manager events and timer callouts alike.
 */
final class ProjectStore implements IProjectStore {
	// Constant
	static final Duration LOCK_TIMEOUT = Duration.ofMinutes(10);
	/**
	 * Refresh period of a registered lock, half of LOCK_TIMEOUT, which refreshLockCallout hands to
	 * the database on every refresh, so a lock is refreshed twice within each timeout span.
	 */
	static final Duration LOCK_REFRESH_TIMEOUT = Duration.ofMinutes(5);
	/**
	 * Lower bounds that AutoSaveHandler applies to the configured interval and idle time; for
	 * example, a configured interval of 30 seconds is raised to 1 minute and an idle time of 1
	 * second to 2 seconds.
	 */
	static final Duration MIN_AUTO_SAVE_INTERVAL = Duration.ofMinutes(1);
	static final Duration MIN_AUTO_SAVE_IDLE_TIME = Duration.ofSeconds(2);

	// Instance data
	private final IApplication m_app;
	private final ISessionManager m_sessionMng;
	/**
	 * Kept in a field so that the very same listener object is handed to addListener in
	 * initialize().
	 */
	private final ISessionManagerListener m_sessionMngListener;
	/**
	 * Absolute root of the OBK file tree; buildProjectFilePath places every project file in a
	 * five-character subdirectory directly below it.
	 */
	private final Path m_obkRoot;
	private final ProjectDatabase m_projDb;
	/**
	 * Two-way cache of data domain names and database IDs, filled only by getDataDomainId once a
	 * domain is found or created; unknown domains are not cached and are asked for again on every
	 * call.
	 */
	private final ConcurrentHashMap<String, Short> m_dataDomainByName = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<Short, String> m_dataDomainById = new ConcurrentHashMap<>();
	/**
	 * SCRAM exchange state per session ID, written by scramSHA256first, removed by
	 * scramSHA256final and dropped when the session closes, so at most one exchange per session is
	 * pending.
	 */
	private final ConcurrentHashMap<UUID, AuthState> m_authStates = new ConcurrentHashMap<>();
	/**
	 * Registered project locks by lock UUID; refreshLockCallout keeps refreshing a lock only while
	 * this map still holds the very same ProjectLock object, so removing or replacing the entry
	 * stops the old refresh.
	 */
	private final ConcurrentHashMap<UUID, ProjectLock> m_projectLocks = new ConcurrentHashMap<>();
	/**
	 * One auto-save handler per session, added in sessionOpened, swapped by setAutoSaveOptions and
	 * removed by AutoSaveHandler.dispose.
	 */
	private final ConcurrentHashMap<UUID, AutoSaveHandler> m_autoSaves = new ConcurrentHashMap<>();

	/**
	 * Called only from Factory, which has already rejected a null app or session manager and calls
	 * initialize() afterwards; the constructor creates directories and the database object but
	 * does not yet listen to sessions.
	 */
	private ProjectStore(IApplication app, ISessionManager sessionMng, IProjectStoreConfigParams params)
	throws ProjectStoreInitializationException, ProjectDatabaseException {
		assert app != null;
		assert sessionMng != null;

		m_app = app;
		m_sessionMng = sessionMng;
		// Anonymous adapter that forwards each session manager event to the private handler of the
		// same name, keeping those handlers out of the public interface of the class.
		m_sessionMngListener = new ISessionManagerListener() {
			@Override
			public void sessionOpened(IServerSession session) {
				ProjectStore.this.sessionOpened(session);
			}

			@Override
			public void aboutToCloseSession(IServerSession session) {
				ProjectStore.this.aboutToCloseSession(session);
			}

			@Override
			public void sessionClosed(UUID sessionId) {
				ProjectStore.this.sessionClosed(sessionId);
			}

			@Override
			public boolean aboutToSuspendSession(IServerSession session) {
				return ProjectStore.this.aboutToSuspendSession(session);
			}

			@Override
			public void sessionResumed(IServerSession session) {
				ProjectStore.this.sessionResumed(session);
			}
		};

		// Checked after the listener object is built but before any file system work, so a missing
		// configuration creates no directories.
		if (params == null) {
			throw new ProjectStoreInitializationException("project store configuration is missing");
		}

		try {
			Path rootDir = app.getRootDir();
			Path obkRoot = params.getOBKRoot();
			// A relative OBK root is resolved against the application root directory, e.g. a
			// configured 'obk' becomes rootDir/obk.
			if (!obkRoot.isAbsolute()) {
				obkRoot = rootDir.resolve(obkRoot);
			}
			// createDirectories also succeeds when the directory exists already, so opening an
			// existing store works, and it returns the path stored in m_obkRoot.
			m_obkRoot = Files.createDirectories(obkRoot);
		}
		catch (IOException ioException) {
			throw new ProjectStoreInitializationException(ioException, "failed to create project database directories");
		}

		// Created last, once the OBK root exists; its own initialize() runs later, in initialize()
		// of this class.
		m_projDb = ProjectDatabase.newInstance(app, params);
	}

	/**
	 * Saves the project as a new stored version: its content goes to a fresh OBK file,
	 * SaveProjectTransaction records it in the database, and only then are the resulting group,
	 * version, price list and lock copied back into the project. Null options mean defaults;
	 * autoSaveProject also calls this with auto-delete set.
	 */
	@Override
	public URI saveProject(IProject project, SaveProjectOptions options)
	throws ProjectDatabaseException, ProjectStoreIOException, ProjectAlreadyExistsException, ProjectNotFoundException,
		   IllegalProjectStoreOperationException, UnknownProjectGroupException, PermissionDeniedException, ProjectLockException,
		   UnknownPriceListException, ProjectStoreInconsistencyException, ProjectException, FileCacheException {

		if (project == null) {
			throw new NullArgumentException("project");
		}
		if (options == null) {
			options = new SaveProjectOptions();
		}

		final ISession session = project.getSession();

		// Allocate a file ID and build the corresponding path in the project store:
		final long fileId = run(false, transaction -> {
			// The file ID is allocated in its own committed transaction, so the ID stays used even
			// if a later step of the save fails.
			long newId = transaction.project().getNewFileId();
			transaction.commit();
			return newId;
		});
		// create=true makes sure the five-character subdirectory exists before saveAs writes into
		// it.
		final Path path = buildProjectFilePath(fileId, true);
		// A file already at a freshly allocated ID means that the database and the file tree
		// disagree; no project content has been written yet, so failing here leaves no stray file
		// behind.
		if (Files.exists(path)) {
			throw new ProjectStoreInconsistencyException("'%s' already exists", path);
		}

		// Stays null unless a new project number is set below; the outer catch block uses it to
		// put the previous number back.
		String oldProjectNumber = null;
		// An empty project group marks a project that has never been saved to the store, so only a
		// first save can draw a project number.
		if (project.getProjectGroup().isEmpty()) {
			// This is the first time that the project is being saved. Set its project number
			// if a project group is specified, and the project group is equipped with a project number scheme:
			final String projectGroup = options.getProjectGroup();
			// Without a group in the options no number is drawn; otherwise the group lookup and
			// number generation share one committed transaction, so a drawn number is used up even
			// if the save fails later.
			if (!projectGroup.isEmpty()) {
				final short dataDomainId = getDataDomainId(session.getDataDomain(), false);
				final String newProjectNumber = run(false, transaction -> {
					final ProjectSchema schema = transaction.project();
					final ProjectGroupData projGroupData = schema.lookupProjectGroup(dataDomainId, projectGroup);
					final NumberSchemeData pns = projGroupData != null ? projGroupData.number_scheme : null;
					// A missing group or a group without a number scheme yields an empty number,
					// which skips the settings update below.
					final String pnr = pns != null ? schema.getNextProjectNumber(pns) : "";
					transaction.commit();
					return pnr;
				});
				if (!newProjectNumber.isEmpty()) {
					final IProjectSettings projSettings = project.getProjectSettings();
					// Remember the old project number, so that it can be restored if saving fails:
					oldProjectNumber = projSettings.getProjectNumber();
					try {
						projSettings.setProjectNumber(newProjectNumber);
					}
					catch (ReadOnlyPropertyException exc) {
						// The project number is expected to be writable on an unsaved project, so
						// a read-only property is treated as a programming error.
						throw new AssertionError(exc);
					}
				}
			}
		}

		SaveProjectTransaction tx;
		try {
			// Save project to file in project store:
			final BasketSaveOptions _options = new BasketSaveOptions();
			try {
				// The file is written before the database transaction, so a committed database
				// entry never refers to a file that has not been written.
				project.saveAs(path, _options);
			}
			catch (ArgumentException exc) {
				// saveAs gets a path built here and default options, so an argument error is not
				// expected.
				throw new AssertionError(exc);
			}

			// Write the project into the project database:
			try {
				// SaveProjectTransaction.run performs and commits the database update and keeps
				// the results that are read back below.
				tx = SaveProjectTransaction.run(this, project, options, fileId);
			}
			catch (Throwable exc) {
				// Do not leave the file from above in the project store in case the transaction could not be completed:
				egr.generic.Util.gCatchAll(exc, () -> Files.delete(path));
				// The original exception propagates after the attempt to delete the file, so the
				// caller sees the cause of the failure and not the cleanup.
				throw exc;
			}
		}
		catch (Throwable exc) {
			// In case we already changed the project number of the project, restore it before continuing:
			if (oldProjectNumber != null) {
				// This catch covers failures of both the file write and the transaction, since
				// both sit inside the outer try, so a changed project number is restored in either
				// case.
				egr.generic.Util.gCatchAll(exc, oldProjectNumber, pnr -> project.getProjectSettings().setProjectNumber(pnr));
			}
			throw exc;
		}

		// Non-null when the transaction reported an older auto-delete version's file for removal;
		// it is deleted only after the commit, so a failed save never loses that file.
		final Long autoDeleteObkFileId = tx.getAutoDeleteObkFileId();
		if (autoDeleteObkFileId != null) {
			// Remove the OBK file reported by the transaction as to be deleted:
			deleteProjectFile(autoDeleteObkFileId.longValue());
		}

		// Store the new values:
		setProjectGroup(project, tx.getProjectGroupData());
		project.setProjectVersion(tx.getProjectVersion());
		project.setPriceList(tx.getPriceListId());
		final UUID newLockId = tx.getNewLockId();
		// A nil UUID means that this save did not hand out a lock; only real lock IDs get a
		// refresh timer.
		if (!egr.generic.Util.gIsNilUUID(newLockId)) {
			project.setLockId(newLockId);
			registerLock(tx.getProjectDBID(), newLockId);
		}
		final UUID sessionId = session.getSessionId();
		// Recording the save time puts the project under the session's auto-save handler, which
		// considers only projects with a lastSaves entry, and restarts its interval from now.
		final AutoSaveHandler autoSave = m_autoSaves.get(sessionId);
		if (autoSave == null) {
			log().debug("no auto-save handler for session %s", sessionId);
		}
		else {
			autoSave.lastSaves.put(project.getProjectKey(), Timestamp.now());
		}

		return project.getURI();
	}

	/**
	 * Loads one stored version named by a store URI into the session and applies lockMode.
	 * Database data is read first, then the OBK file is loaded with the start-up configuration of
	 * the version's price list, and then a separate lock transaction runs; any failure after
	 * loading closes the new project again.
	 */
	@Override
	public IProject loadProject(ISession session, URI uri, LockingMode lockMode, IProject currentProject)
	throws ArgumentException, ProjectDatabaseException, ProjectNotFoundException, PermissionDeniedException,
		   InvalidPriceListException, ProjectLockException, ProjectException {

		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (uri == null) {
			throw new NullArgumentException("uri");
		}
		if (lockMode == null) {
			throw new NullArgumentException("lockMode");
		}

		final ProjectURI projUri = ProjectURI.decode(uri);
		// A URI of another data domain is rejected before any database access.
		if (!projUri.data_domain.equals(session.getDataDomain())) {
			throw new ArgumentException("uri", "session/URI data domain mismatch");
		}

		// Read project data from project store:
		final LoadProjectTransaction tx = LoadProjectTransaction.run(this, session, projUri);

		// Read the project file:
		final IStartupConfig startupConfig = getStartupConfiguration(session, tx.getPriceListId(), tx.getStartup());
		// No create flag here: the subdirectory of an existing stored version is expected to exist
		// already.
		final Path path = buildProjectFilePath(tx.getOBKFileId());
		final IProject project = session.getProjectManager().loadProject(startupConfig, path);

		try {
			// Acquire a lock if the project is to be locked:
			final ProjectData projData = tx.getProjectData();
			final VersionData versData = tx.getVersionData();
			final ProjectGroupData projGroupData = tx.getProjectGroupData();
			// When the URI refers to currentProject, that project's lock ID is passed to the lock
			// transaction; otherwise the nil UUID is passed.
			final LockProjectTransaction tx2 = LockProjectTransaction.run(this,
				session, projData, versData, projGroupData, tx.getUserPermissions(), lockMode,
				projUri.referencesProject(currentProject, true) ? currentProject.getLockId() : egr.generic.Util.NIL_UUID);

			// Store the acquired information in the loaded and locked project, and register the lock UUID:
			final UUID newLockId = tx2.getLockId();
			setProjectGroup(project, projGroupData);
			project.setProjectVersion(versData.version);
			project.setPriceList(tx.getPriceListId());
			project.setLockId(newLockId);
			// Only a real lock gets registered for refresh; the nil UUID means that the project
			// was loaded without a lock.
			if (!egr.generic.Util.gIsNilUUID(newLockId)) {
				registerLock(tx2.getProjectDBID(), newLockId);
			}
		}
		catch (Throwable exc) {
			// Closing here keeps a project that was loaded but could not be locked or set up from
			// staying open in the session.
			project.close();
			throw exc;
		}
		final UUID sessionId = session.getSessionId();
		// As in saveProject, the lastSaves entry puts the loaded project under auto-save, with its
		// first interval starting now.
		final AutoSaveHandler autoSave = m_autoSaves.get(sessionId);
		if (autoSave == null) {
			log().debug("no auto-save handler for session %s", sessionId);
		}
		else {
			autoSave.lastSaves.put(project.getProjectKey(), Timestamp.now());
		}
		return project;
	}

	/**
	 * Creates an unsaved, empty project bound to a project group and price list after
	 * NewProjectTransaction has read them, together with a project number and start-up directory.
	 * The project gets no version, lock or auto-save entry; those come with its first saveProject.
	 */
	@Override
	public IProject newProject(ISession session, String pgrpId, String plstId)
	throws ArgumentException, ProjectDatabaseException, UnknownProjectGroupException, PermissionDeniedException,
		   InvalidPriceListException, ProjectException {

		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (pgrpId == null) {
			throw new NullArgumentException("pgrpId");
		}
		if (plstId == null) {
			throw new NullArgumentException("plstId");
		}

		// Read project group and price list data from project store:
		final NewProjectTransaction tx = NewProjectTransaction.run(this, session, pgrpId, plstId);

		// Create an empty project referring to the price list:
		final IStartupConfig startupConfig = getStartupConfiguration(session, plstId, tx.getStartup());
		final IProject project = session.getProjectManager().createEmptyProject(startupConfig);

		try {
			try {
				// Set the project number, if any:
				final String projNo = tx.getProjectNumber();
				// An empty project number from the transaction leaves the project's number
				// untouched.
				if (!projNo.isEmpty()) {
					project.getProjectSettings().setProjectNumber(projNo);
				}
			}
			catch (ReadOnlyPropertyException exc) {
				throw new AssertionError(exc);
			}

			// Store the acquired information in the new project:
			setProjectGroup(project, tx.getProjectGroupData());
			project.setPriceList(tx.getPriceListId());
		}
		catch (Throwable exc) {
			// Closed on any failure, so the session does not keep a half-prepared project.
			project.close();
			throw exc;
		}
		return project;
	}

	/**
	 * Queries or changes the lock of an open project. The result means: for Default, whether it is
	 * locked; for NoLock, whether a lock was released; for TryLock, Lock and ForceLock, whether a
	 * lock is held afterwards.
	 */
	@Override
	public boolean updateProjectLock(IProject project, LockingMode lockMode)
	throws ArgumentException, ProjectDatabaseException, ProjectNotFoundException, ProjectLockException {

		if (project == null) {
			throw new NullArgumentException("project");
		}
		if (lockMode == null) {
			throw new NullArgumentException("lockMode");
		}

		switch (lockMode) {
			case Default: // check if currently locked
				return project.isLocked();
			case NoLock: { // release lock if currently locked
				final UUID lockId = project.getLockId();
				if (egr.generic.Util.gIsNilUUID(lockId)) { // project was not locked
					return false;
				}
				final boolean success = releaseLock(lockId); // may throw if database error
				project.setLockId(egr.generic.Util.NIL_UUID); // regardless of success
				return success;
			}
			case TryLock: case Lock: case ForceLock: {
				// The requested mode goes to the lock transaction; a nil lock ID in its result
				// means that no lock was obtained, and the project's lock ID stays as it was.
				final LockProjectTransaction tx = LockProjectTransaction.run(this, project, lockMode);

				// Register the acquired lock:
				final UUID lockId = tx.getLockId();
				if (egr.generic.Util.gIsNilUUID(lockId)) { // lock could not be acquired
					return false;
				}
				if (!project.getLockId().equals(lockId)) {
					// If the new and old lock UUIDs are the same, the lock is already registered:
					project.setLockId(lockId);
					registerLock(tx.getProjectDBID(), lockId);
				}
				return true;
			}
			default:
				// Any other LockingMode value is rejected as an argument error.
				throw new ArgumentException("lockMode", "'%s' not allowed here", lockMode);
		}
	}

	/**
	 * Deletes the projects or versions named by URIs in the session's data domain and returns the
	 * URIs actually deleted. OBK files are removed only after DeleteProjectsTransaction has
	 * committed, so a failing transaction keeps every file.
	 */
	@Override
	public Set<URI> deleteProjects(ISession session, Set<URI> uris, DeleteProjectsOptions options)
	throws ArgumentException, ProjectDatabaseException, UnknownProjectGroupException, PermissionDeniedException,
		   ProjectNotFoundException, ProjectLockException {

		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (uris == null) {
			throw new NullArgumentException("uris");
		}
		// Null elements are rejected up front, before any URI is decoded.
		if (uris.stream().anyMatch(uri -> uri == null)) {
			throw new NullArgumentException("uri");
		}
		if (options == null) {
			options = new DeleteProjectsOptions();
		}

		final String dataDomain = session.getDataDomain();
		final boolean ignoreVersionNumbers = options.getIgnoreVersionNumbers();
		final BTreeSet<ProjectURI> projUris = new BTreeSet<>();

		// Check the URIs and put them in a sorted set:
		for (final URI uri : uris) {
			ProjectURI projUri = ProjectURI.decode(uri);
			if (!projUri.data_domain.equals(dataDomain)) {
				throw new ArgumentException("uri", "wrong data domain");
			}
			// With ignoreVersionNumbers each URI is reduced to its project, so all versions of
			// that project are addressed.
			if (ignoreVersionNumbers) {
				projUri = projUri.withoutVersion();
			}
			// The sorted set also drops exact duplicates, e.g. the same URI given twice, or two
			// versioned URIs of one project that became equal after losing their versions.
			projUris.add(projUri);
		}

		// Determine the IDs of the referred to project groups and eliminate duplicates if there is a versionless URI:
		final SortedArraySet<String> groupIds = new SortedArraySet<>();
		ProjectURI previousUri = null;
		for (final Iterator<ProjectURI> it = projUris.iterator(); it.hasNext();) {
			final ProjectURI uri = it.next();
			// A URI is dropped when the URI kept just before it is versionless and names the same
			// project, since the whole project is deleted anyway; each kept URI adds its project
			// group to groupIds for the transaction.
			if (previousUri != null && previousUri.version == null && uri.referencesSameProject(previousUri)) {
				it.remove();
			}
			else {
				groupIds.add(uri.proj_group);
				previousUri = uri;
			}
		}

		final DeleteProjectsTransaction tx = DeleteProjectsTransaction.run(this, session, getDataDomainId(dataDomain, false), projUris, options, groupIds);

		// deleteProjectFile only logs failures, so a file that cannot be removed does not undo the
		// committed deletion.
		for (final Long fileId : tx.getOBKFileIds()) {
			deleteProjectFile(fileId.longValue());
		}

		// LinkedHashSet keeps the order in which the transaction reports the deleted URIs.
		final LinkedHashSet<URI> deleted = new LinkedHashSet<>();
		for (final ProjectURI uri : tx.getDeletedURIs()) {
			deleted.add(uri.encode());
		}
		return deleted;
	}

	/**
	 * Reports the effective settings of the session's auto-save handler, i.e. after the minimum
	 * interval and idle time have been applied; a session without a handler is an
	 * IllegalArgumentException.
	 */
	@Override
	public AutoSaveOptions getAutoSaveOptions(ISession session) {
		if (session == null) {
			throw new NullArgumentException("session");
		}

		final UUID sessionId = session.getSessionId();
		final AutoSaveHandler autoSave = m_autoSaves.get(sessionId);
		if (autoSave == null) {
			throw new IllegalArgumentException("unknown session with ID " + sessionId);
		}
		return autoSave.toOptions();
	}

	/**
	 * Replaces the session's handler by one built from the old handler and the options: empty
	 * options keep the old values, and lastSaves is carried over, so the due times of tracked
	 * projects survive the change.
	 */
	@Override
	public void setAutoSaveOptions(ISession session, AutoSaveOptions options) {
		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (options == null) {
			throw new NullArgumentException("options");
		}

		final UUID sessionId = session.getSessionId();
		final AutoSaveHandler oldHandler = m_autoSaves.get(sessionId);
		if (oldHandler == null) {
			throw new IllegalArgumentException("unknown session with ID " + sessionId);
		}

		// The old handler is disposed first, so its timer and project listener are gone before the
		// new one registers; dispose removes the map entry only while it still maps to the old
		// handler, and put then installs the new one.
		oldHandler.dispose(session);
		final AutoSaveHandler newHandler = new AutoSaveHandler(oldHandler, options);
		m_autoSaves.put(sessionId, newHandler);
		newHandler.registerCallbacks(session);
	}

	/**
	 * Looks up the stored project by data domain, project ID and group in a read-only transaction
	 * and returns its lock status, or null when no such project is stored.
	 */
	@Override
	public LockStatus getLockStatus(IProject project)
	throws ProjectDatabaseException {
		if (project == null) {
			throw new NullArgumentException("project");
		}

		final short dataDomainId = getDataDomainId(project.getSession().getDataDomain(), false);
		final UUID projectId = project.getProjectId();
		final String projGroup = project.getProjectGroup();

		final ProjectData projData = run(true, (transaction) -> transaction.project().lookupProject(dataDomainId, projectId, Optional.of(projGroup)));
		return projData != null ? projData.getLockStatus() : null;
	}

	/**
	 * Releases a lock registered by this store. The entry is removed before the database call,
	 * which also makes the refresh callout stop at its next run; an unregistered lock ID returns
	 * false without touching the database.
	 */
	@Override
	public boolean releaseLock(UUID lockId)
	throws ProjectDatabaseException {
		final ProjectLock projLock = m_projectLocks.remove(lockId);
		if (projLock == null) {
			return false;
		}

		return run(false, (transaction) -> {
			final boolean success = transaction.project().releaseProjectLock(projLock.projDBID, lockId);
			transaction.commit();
			return success;
		});
	}

	/**
	 * Lists stored project data matching the options; an unknown data domain (ID -1, not created
	 * here) yields an empty list instead of an error.
	 */
	@Override
	public List<IStoredProjectData> listProjects(ISession session, ListProjectsOptions options)
	throws ArgumentException, ProjectDatabaseException {
		final ProjectURI uri = checkListProjectsOptions(session, options);

		final String dataDomain = session.getDataDomain();
		final short dataDomainId = getDataDomainId(dataDomain, false);
		if (dataDomainId == -1) {
			return Immutable.emptyList();
		}

		// Execute a read-only transaction:
		return run(true, (transaction) -> listProjects(session, transaction, dataDomainId, options, uri));
	}

	/**
	 * Pages through project IDs by creation time, for administrators only; limit must be positive,
	 * and the second element of the result comes straight from ProjectSchema.lookupProjectIds.
	 */
	@Override
	public Pair<List<UUID>, Optional<Instant>> listProjectIds(ISession session, Optional<Instant> fromCTime, Optional<Instant> toCTime, final int limit)
	throws ProjectDatabaseException, PermissionDeniedException {
		if (fromCTime == null) {
			throw new NullArgumentException("fromCTime");
		}
		if (toCTime == null) {
			throw new NullArgumentException("toCTime");
		}
		if (limit <= 0) {
			throw new IllegalArgumentException("limit: must be greater than zero");
		}

		final String dataDomain = session.getDataDomain();
		final short dataDomainId = getDataDomainId(dataDomain, false);
		if (dataDomainId == -1) {
			return new Pair<>(Immutable.emptyList(), Optional.empty());
		}

		return run(true, (transaction) -> listProjectIds(session, transaction, dataDomainId, fromCTime, toCTime, limit));
	}

	/**
	 * Lists completion strings: options with a filter attribute use the filter completions, all
	 * others the search completions.
	 */
	@Override
	public List<String> listCompletions(ISession session, ListCompletionsOptions options)
	throws ArgumentException, ProjectDatabaseException {
		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (options == null) {
			throw new NullArgumentException("options");
		}
		Util.validateProjectGroupPattern(options.getProjectGroupPattern());

		final String dataDomain = session.getDataDomain();
		final short dataDomainId = getDataDomainId(dataDomain, false);
		if (dataDomainId == -1) {
			return Immutable.emptyList();
		}

		return run(true, (transaction) -> {
			final ProjectSchema schema = transaction.project();
			return options.getFilterAttribute() != null
				? schema.listFilterCompletions(dataDomainId, options)
				: schema.listSearchCompletions(dataDomainId, options);
		});
	}

	/**
	 * Adds a price list, creating the data domain if it is new; the ID, start-up and display name
	 * are validated before any database access, and the administrator check runs in the same
	 * transaction as the insert.
	 */
	@Override
	public void addPriceList(ISession session, String plstId, String startup, String displayName)
	throws ArgumentException, ProjectDatabaseException, PermissionDeniedException {
		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (plstId == null) {
			throw new NullArgumentException("plstId");
		}
		if (startup == null) {
			throw new NullArgumentException("startup");
		}
		if (displayName == null) {
			throw new NullArgumentException("displayName");
		}

		final String plstId2 = IDCheck.validateUnicodeIdentifier("plstId", plstId);
		final String startup2 = Util.validateStartup(startup);
		final String displayName2 = Util.validateDisplayName("displayName", displayName);

		final String dataDomain = session.getDataDomain();
		final short dataDomainId = getDataDomainId(dataDomain, true);
		// With create=true the database is expected to return an ID, so -1 here is treated as a
		// programming error.
		if (dataDomainId == -1) {
			throw new AssertionError();
		}

		run(false, transaction -> {
			final ProjectSchema schema = transaction.project();
			UserPermissions.get(session, schema, dataDomainId).checkAdmin("add price list");
			schema.addPriceList(dataDomainId, plstId2, startup2, displayName2);
			transaction.commit();
			return null;
		});
	}

	/**
	 * Each Optional left empty leaves that attribute unchanged; present values are validated
	 * before the transaction starts, and the administrator check runs inside it.
	 */
	@Override
	public void updatePriceList(
		ISession session, String plstId, Optional<String> startup, Optional<Collection<String>> userRoles, Optional<LanguageMap<String>> displayNames
	)
	throws ArgumentException, ProjectDatabaseException, PermissionDeniedException {
		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (plstId == null) {
			throw new NullArgumentException("plstId");
		}
		if (startup == null) {
			throw new NullArgumentException("startup");
		}
		if (userRoles == null) {
			throw new NullArgumentException("userRoles");
		}
		if (displayNames == null) {
			throw new NullArgumentException("displayNames");
		}

		final String plstId2 = Util.normalize(plstId);
		final Optional<String> startup2 = Util.validateOptional(startup, Util::validateStartup);
		final Optional<Set<String>> userRoles2 = Util.validateOptional(userRoles, roles -> Util.validateUserRoles("userRoles", roles));
		final Optional<LanguageMap<String>> displayNames2 = Util.validateOptional(displayNames, map -> Util.validateDisplayNames("displayNames", false, map));

		final String dataDomain = session.getDataDomain();
		final short dataDomainId = getDataDomainId(dataDomain, false);

		// Argument and permission errors raised inside the worker travel out wrapped in
		// UpdateTransactionException, because a worker declares only one exception type besides
		// ProjectDatabaseException; rethrow() restores the original checked exception.
		try {
			run(false, transaction -> {
				updatePriceList(session, transaction, dataDomainId, plstId2, startup2, userRoles2, displayNames2);
				transaction.commit();
				return null;
			});
		}
		catch (UpdateTransactionException exc) {
			throw exc.rethrow();
		}
	}

	/**
	 * Removes a price list after an administrator check in the same transaction; the ID is only
	 * normalized before use.
	 */
	@Override
	public void removePriceList(ISession session, String plstId)
	throws ProjectDatabaseException, PermissionDeniedException {
		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (plstId == null) {
			throw new NullArgumentException("plstId");
		}

		final String plstId2 = Util.normalize(plstId);
		final String dataDomain = session.getDataDomain();
		final short dataDomainId = getDataDomainId(dataDomain, false);

		run(false, transaction -> {
			final ProjectSchema schema = transaction.project();
			UserPermissions.get(session, schema, dataDomainId).checkAdmin("remove price list");
			schema.removePriceList(dataDomainId, plstId2);
			transaction.commit();
			return null;
		});
	}

	/**
	 * Returns the price lists whose IDs match the pattern, each marked with whether it is
	 * available to the session's user.
	 */
	@Override
	public Collection<PriceList> getPriceLists(ISession session, String plstIdPattern)
	throws ProjectDatabaseException {
		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (plstIdPattern == null) {
			throw new NullArgumentException("plstIdPattern");
		}

		final String plstIdPattern2 = Util.normalize(plstIdPattern);
		final String dataDomain = session.getDataDomain();
		final short dataDomainId = getDataDomainId(dataDomain, false);

		return run(true, transaction -> {
			final ProjectSchema schema = transaction.project();
			return convertPriceLists(UserPermissions.get(session, schema, dataDomainId), schema.lookupPriceLists(dataDomainId, plstIdPattern2));
		});
	}

	/**
	 * Adds a number scheme, creating the data domain if needed. A missing min defaults to 1 and a
	 * missing max to the largest value the pattern allows; min is checked against 0, max against
	 * min, and max must not exceed the pattern's limit, e.g. max 5000 with a pattern limited to
	 * 999 is rejected.
	 */
	@Override
	public void addNumberScheme(ISession session, String pnsId, String pattern, OptionalLong min, OptionalLong max)
	throws ArgumentException, ProjectDatabaseException, PermissionDeniedException {
		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (pattern == null) {
			throw new NullArgumentException("pattern");
		}
		if (min == null) {
			throw new NullArgumentException("minValue");
		}
		if (max == null) {
			throw new NullArgumentException("maxValue");
		}

		final String pnsId2 = IDCheck.validateUnicodeIdentifier("pnsId", pnsId);
		final String pattern2 = Util.validateNumberSchemePattern("pattern", pattern);

		final long minValue, maxValue, maxValueFromPattern;
		maxValueFromPattern = Util.getMaximumValueFromPattern(pattern2);
		minValue = min.orElse(1L);
		maxValue = max.orElse(maxValueFromPattern);
		Util.validateNumberSchemeValueRange(minValue, 0, "min");
		Util.validateNumberSchemeValueRange(maxValue, minValue, "max");
		// The pattern limit is checked after the range checks, so an explicitly given max that the
		// pattern cannot format is rejected here.
		if (maxValue > maxValueFromPattern) {
			throw new ArgumentException("maxValue", "maximum value greater than maximum value imposed by pattern (%d)", maxValueFromPattern);
		}

		final String dataDomain = session.getDataDomain();
		final short dataDomainId = getDataDomainId(dataDomain, true);

		run(false, transaction -> {
			final ProjectSchema schema = transaction.project();
			UserPermissions.get(session, schema, dataDomainId).checkAdmin("add number scheme");
			schema.addNumberScheme(dataDomainId, pnsId2, pattern2, minValue, maxValue);
			transaction.commit();
			return null;
		});
	}

	/**
	 * Only the shape of present values is checked here; the checks that combine new and stored
	 * values run inside the transaction in the private overload.
	 */
	@Override
	public void updateNumberScheme(
		ISession session, String pnsId, Optional<String> pattern, OptionalLong min, OptionalLong max, OptionalLong nextValue, Optional<ZoneId> zoneId
	)
	throws ArgumentException, ProjectDatabaseException, PermissionDeniedException {
		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (pnsId == null) {
			throw new NullArgumentException("pnsId");
		}
		if (pattern == null) {
			throw new NullArgumentException("pnsPattern");
		}
		if (min == null) {
			throw new NullArgumentException("minValue");
		}
		if (max == null) {
			throw new NullArgumentException("maxValue");
		}
		if (nextValue == null) {
			throw new NullArgumentException("nextValue");
		}
		if (zoneId == null) {
			throw new NullArgumentException("zoneId");
		}

		final String pnsId2 = Util.normalize(pnsId);
		final Optional<String> pattern2 = Util.validateOptional(pattern, p -> Util.validateNumberSchemePattern("pnsPattern", p));
		if (min.isPresent()) {
			Util.validateNumberSchemeValueRange(min.getAsLong(), 0, "min");
		}
		if (max.isPresent()) {
			Util.validateNumberSchemeValueRange(max.getAsLong(), 0, "max");
		}
		final String dataDomain = session.getDataDomain();
		final short dataDomainId = getDataDomainId(dataDomain, false);
		try {
			run(false, transaction -> {
				updateNumberScheme(session, transaction, dataDomainId, pnsId2, pattern2, min, max, nextValue, zoneId);
				transaction.commit();
				return null;
			});
		}
		catch (UpdateTransactionException exc) {
			throw exc.rethrow();
		}
	}

	/**
	 * Removes a number scheme after an administrator check in the same transaction; the ID is only
	 * normalized before use.
	 */
	@Override
	public void removeNumberScheme(ISession session, String pnsId)
	throws ProjectDatabaseException, PermissionDeniedException {
		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (pnsId == null) {
			throw new NullArgumentException("pnsId");
		}

		final String pnsId2 = Util.normalize(pnsId);
		final String dataDomain = session.getDataDomain();
		final short dataDomainId = getDataDomainId(dataDomain, false);

		run(false, transaction -> {
			final ProjectSchema schema = transaction.project();
			UserPermissions.get(session, schema, dataDomainId).checkAdmin("remove number scheme");
			schema.removeNumberScheme(dataDomainId, pnsId2);
			transaction.commit();
			return null;
		});
	}

	/**
	 * Returns the number schemes whose IDs match the pattern, converted to API objects in a
	 * read-only transaction.
	 */
	@Override
	public Collection<ProjectNumberScheme> getNumberSchemes(ISession session, String pnsIdPattern)
	throws ProjectDatabaseException {
		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (pnsIdPattern == null) {
			throw new NullArgumentException("pnsIdPattern");
		}

		final String pnsIdPattern2 = Util.normalize(pnsIdPattern);
		final String dataDomain = session.getDataDomain();
		final short dataDomainId = getDataDomainId(dataDomain, false);

		return run(true, transaction -> convertNumberSchemes(transaction.project().lookupNumberSchemes(dataDomainId, pnsIdPattern2)));
	}

	/**
	 * Adds a project group. The names are trimmed, a folder needs a non-empty subgroup title, and
	 * the ID must be a valid project group ID; the parent checks run later inside the transaction.
	 */
	@Override
	public void addProjectGroup(ISession session, String pgrpId, boolean folder, String simpleName, String subgroupTitle)
	throws ArgumentException, ProjectDatabaseException, PermissionDeniedException {
		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (pgrpId == null) {
			throw new NullArgumentException("pgrpId");
		}
		if (simpleName == null) {
			throw new NullArgumentException("simpleName");
		}
		if (subgroupTitle == null) {
			throw new NullArgumentException("subgroupTitle");
		}

		final String pgrpId2, simpleName2, subgroupTitle2;
		if (!IDCheck.isValidProjectGroup(pgrpId))
			throw new ArgumentException("pgrpId", "invalid project group ID");
		simpleName2 = Strings.gTrim(simpleName);
		if (simpleName2.isEmpty())
			throw new ArgumentException("simpleName", "empty project group display name");
		subgroupTitle2 = Strings.gTrim(subgroupTitle);
		if (folder && subgroupTitle2.isEmpty()) // a folder needs a subgroup title
			throw new ArgumentException("subgroupTitle", "empty subgroup title");
		pgrpId2 = pgrpId;

		final String dataDomain = session.getDataDomain();
		final short dataDomainId = getDataDomainId(dataDomain, true);

		try {
			run(false, (transaction) -> {
				addProjectGroup(session, transaction, dataDomainId, pgrpId2, folder, simpleName2, subgroupTitle2);
				transaction.commit();
				return null;
			});
		}
		catch (UpdateTransactionException exc) {
			throw exc.rethrow();
		}
	}

	/**
	 * Each Optional left empty keeps that attribute. An empty numberScheme string passes
	 * unvalidated, while a non-empty one must be a Unicode identifier; folder rules against the
	 * stored data are checked in the private overload.
	 */
	@Override
	public void updateProjectGroup(
		ISession session, String pgrpId, Optional<Boolean> folder, Optional<String> numberScheme, Optional<Set<String>> priceLists, Optional<Map<String, Flags<Permission>>> permissions,
		Optional<LanguageMap<String>> simpleNames, Optional<LanguageMap<String>> fullNames, Optional<LanguageMap<String>> subgroupTitles
	)
	throws ArgumentException, ProjectDatabaseException, PermissionDeniedException {
		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (pgrpId == null) {
			throw new NullArgumentException("pgrpId");
		}
		if (folder == null) {
			throw new NullArgumentException("folder");
		}
		if (numberScheme == null) {
			throw new NullArgumentException("numberScheme");
		}
		if (priceLists == null) {
			throw new NullArgumentException("priceLists");
		}
		if (permissions == null) {
			throw new NullArgumentException("permissions");
		}
		if (simpleNames == null) {
			throw new NullArgumentException("simpleNames");
		}
		if (fullNames == null) {
			throw new NullArgumentException("fullNames");
		}
		if (subgroupTitles == null) {
			throw new NullArgumentException("subgroupTitles");
		}

		final Optional<String> numberScheme2 = Util.validateOptional(numberScheme, ns -> ns.isEmpty() ? "" : IDCheck.validateUnicodeIdentifier("numberScheme", ns));
		final Optional<Set<String>> priceLists2 = Util.validateOptional(priceLists, pl -> Util.validatePriceLists("priceLists", pl));
		final Optional<Map<String, Flags<Permission>>> permissions2 = Util.validateOptional(permissions, perms -> Util.validatePermissions("permissions", perms));
		final Optional<LanguageMap<String>> simpleNames2 = Util.validateOptional(simpleNames, names -> Util.validateDisplayNames("simpleNames", false, names));
		final Optional<LanguageMap<String>> fullNames2 = Util.validateOptional(fullNames, names -> Util.validateDisplayNames("fullNames", true, names));
		final Optional<LanguageMap<String>> subgroupTitles2 = Util.validateOptional(subgroupTitles, titles -> Util.validateDisplayNames("subgroupTitles", true, titles));

		final String dataDomain = session.getDataDomain();
		final short dataDomainId = getDataDomainId(dataDomain, false);
		try {
			run(false, (transaction) -> {
				updateProjectGroup(session, transaction, dataDomainId, pgrpId, folder, numberScheme2, priceLists2, permissions2, simpleNames2, fullNames2, subgroupTitles2);
				transaction.commit();
				return null;
			});
		}
		catch (UpdateTransactionException exc) {
			throw exc.rethrow();
		}
	}

	/**
	 * Removes a project group after an administrator check in the same transaction.
	 */
	@Override
	public void removeProjectGroup(ISession session, String pgrpId)
	throws ProjectDatabaseException, PermissionDeniedException {
		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (pgrpId == null) {
			throw new NullArgumentException("pgrpId");
		}

		final String dataDomain = session.getDataDomain();
		final short dataDomainId = getDataDomainId(dataDomain, false);

		run(false, transaction -> {
			final ProjectSchema schema = transaction.project();
			UserPermissions.get(session, schema, dataDomainId).checkAdmin("remove project group");
			schema.removeProjectGroup(dataDomainId, pgrpId);
			transaction.commit();
			return null;
		});
	}

	/**
	 * Returns the project groups matching the pattern, each carrying the session user's
	 * permissions on it and the availability of its price lists.
	 */
	@Override
	public Collection<ProjectGroup> getProjectGroups(ISession session, String pgrpIdPattern)
	throws ProjectDatabaseException {
		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (pgrpIdPattern == null) {
			throw new NullArgumentException("pgrpIdPattern");
		}

		final String dataDomain = session.getDataDomain();
		final short dataDomainId = getDataDomainId(dataDomain, false);

		return run(true, transaction -> {
			final ProjectSchema schema = transaction.project();
			return convertProjectGroups(UserPermissions.get(session, schema, dataDomainId), schema.lookupProjectGroups(dataDomainId, pgrpIdPattern));
		});
	}

	/**
	 * Parses the client's first SCRAM-SHA-256 message and returns the server's first message as
	 * text; a message that cannot be parsed yields an InvalidEncoding error message instead of an
	 * exception. Must come before scramSHA256final on the same session.
	 */
	@Override
	public String scramSHA256first(ISession session, String _clientFirstMessage)
	throws ProjectDatabaseException {
		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (_clientFirstMessage == null) {
			throw new NullArgumentException("message");
		}

		ServerFirstMessage serverFirstMessage;
		try {
			final ClientFirstMessage clientFirstMessage = new ClientFirstMessage(_clientFirstMessage);
			serverFirstMessage = scramSHA256first(session, clientFirstMessage);
		}
		catch (ParseException exc) {
			log().debug("SCRAM-SHA-256 (first): %s", exc.getMessage());
			serverFirstMessage = new ServerFirstMessage(ServerError.InvalidEncoding);
		}

		return serverFirstMessage.toString();
	}

	/**
	 * Parses the client's final message and returns the server's final message as text, carrying
	 * either the server signature or an error; a parse failure yields InvalidEncoding.
	 */
	@Override
	public String scramSHA256final(ISession session, String clientFinalMessage) {
		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (clientFinalMessage == null) {
			throw new NullArgumentException("message");
		}

		ServerFinalMessage serverFinalMessage;
		try {
			final ClientFinalMessage _clientFinalMessage = new ClientFinalMessage(clientFinalMessage);
			serverFinalMessage = scramSHA256final(session, _clientFinalMessage);
		}
		catch (ParseException exc) {
			log().debug("SCRAM-SHA-256 (final): %s", exc.getMessage());
			serverFinalMessage = new ServerFinalMessage(ServerError.InvalidEncoding);
		}

		return serverFinalMessage.toString();
	}

	/**
	 * Lists the users of a data domain with their roles, built from the database records without
	 * any key material.
	 */
	@Override
	public Collection<UserInformation> listUsers(String dataDomain)
	throws ArgumentException, ProjectDatabaseException {

		if (dataDomain == null) {
			throw new NullArgumentException("dataDomain");
		}
		if (!IDCheck.isValidDataDomain(dataDomain)) {
			throw new ArgumentException("dataDomain", "invalid data domain");
		}

		final short dataDomainId = getDataDomainId(dataDomain, false);

		return run(true, transaction -> listUsers(transaction, dataDomainId));
	}

	/**
	 * Adds a password user, creating the data domain if it is new; the password must not be empty
	 * after validation.
	 */
	@Override
	public void addUser(String dataDomain, UserInformation userInfo, String password)
	throws ArgumentException, ProjectDatabaseException {

		if (dataDomain == null) {
			throw new NullArgumentException("dataDomain");
		}
		if (userInfo == null) {
			throw new NullArgumentException("userInfo");
		}
		if (password == null) {
			throw new NullArgumentException("password");
		}

		if (!IDCheck.isValidDataDomain(dataDomain)) {
			throw new ArgumentException("dataDomain", "invalid data domain");
		}
		password = IDCheck.validateUserNameOrPassword("password", password, true);
		if (password.isEmpty()) {
			throw new ArgumentException("password", "empty password");
		}

		final short dataDomainId = getDataDomainId(dataDomain, true);

		// Effectively final copy of the reassigned parameter, so that the lambda can capture it.
		final String _password = password;

		run(false, transaction -> {
			addUser(transaction, dataDomainId, userInfo, _password);
			transaction.commit();
			return null;
		});
	}

	/**
	 * Changes a user's password and roles. An empty password keeps the current one. roleUpdateMode
	 * 's' sets, 'a' appends and 'r' removes the given roles; e.g. 'a' with {b} on a user holding
	 * {a} yields {a, b}.
	 */
	@Override
	public void modifyUser(String dataDomain, String userName, String password, char roleUpdateMode, Collection<String> userRoles)
	throws ArgumentException, ProjectDatabaseException {

		if (dataDomain == null) {
			throw new NullArgumentException("dataDomain");
		}
		if (userName == null) {
			throw new NullArgumentException("userName");
		}
		if (password == null) {
			throw new NullArgumentException("password");
		}
		if (userRoles == null) {
			throw new NullArgumentException("userRoles");
		}

		if (!IDCheck.isValidDataDomain(dataDomain)) {
			throw new ArgumentException("dataDomain", "invalid data domain");
		}
		userName = IDCheck.validateUserNameOrPassword("userName", userName, false);
		if (userName.isEmpty()) {
			throw new ArgumentException("userName", "empty user name");
		}
		password = IDCheck.validateUserNameOrPassword("password", password, true);
		// indexOf returns -1 for any character other than s, a and r.
		if ("sar".indexOf(roleUpdateMode) == -1) {
			throw new ArgumentException("roleUpdateMode", "invalid value (neither (s)et, (a)ppend nor (r)emove)");
		}
		final SortedArraySet<String> rolesCopy = UserInformation.validateRoles("userRole", userRoles);

		final short dataDomainId = getDataDomainId(dataDomain, false);

		final String _userName = userName;
		final String _password = password;

		run(false, transaction -> {
			modifyUser(transaction, dataDomainId, _userName, _password, roleUpdateMode, rolesCopy);
			transaction.commit();
			return null;
		});
	}

	/**
	 * Deletes the named users in one transaction. Names are validated and de-duplicated in a
	 * sorted set; an unknown name aborts the whole call before commit unless ignoreUnknown is set.
	 */
	@Override
	public void deleteUsers(String dataDomain, Collection<String> userNames, boolean ignoreUnknown)
	throws ArgumentException, ProjectDatabaseException {

		if (dataDomain == null) {
			throw new NullArgumentException("dataDomain");
		}
		if (userNames == null) {
			throw new NullArgumentException("userNames");
		}

		if (!IDCheck.isValidDataDomain(dataDomain)) {
			throw new ArgumentException("dataDomain", "invalid data domain");
		}
		final SortedArraySet<String> namesCopy = new SortedArraySet<>(userNames.size());
		for (final String n : userNames) {
			if (n == null) {
				throw new NullArgumentException("userName");
			}
			final String name = IDCheck.validateUserNameOrPassword("userName", n, false);
			if (name.isEmpty()) {
				throw new ArgumentException("userName", "empty user name");
			}
			namesCopy.add(name);
		}

		final short dataDomainId = getDataDomainId(dataDomain, false);

		run(false, transaction -> {
			deleteUsers(transaction, dataDomainId, namesCopy, ignoreUnknown);
			transaction.commit();
			return null;
		});
	}

	/**
	 * Returns the administrator roles of a data domain from a read-only transaction.
	 */
	@Override
	public Set<String> listAdminRoles(String dataDomain)
	throws ArgumentException, ProjectDatabaseException {

		if (dataDomain == null) {
			throw new NullArgumentException("dataDomain");
		}
		if (!IDCheck.isValidDataDomain(dataDomain)) {
			throw new ArgumentException("dataDomain", "invalid data domain");
		}

		final short dataDomainId = getDataDomainId(dataDomain, false);

		return run(true, transaction -> transaction.project().lookupAdminRoles(dataDomainId));
	}

	/**
	 * Adds an administrator role, creating the data domain if it is new; the role must not be
	 * empty after validation.
	 */
	@Override
	public void addAdminRole(String dataDomain, String adminRole)
	throws ArgumentException, ProjectDatabaseException {

		if (dataDomain == null) {
			throw new NullArgumentException("dataDomain");
		}
		if (adminRole == null) {
			throw new NullArgumentException("adminRole");
		}

		if (!IDCheck.isValidDataDomain(dataDomain)) {
			throw new ArgumentException("dataDomain", "invalid data domain");
		}
		adminRole = IDCheck.validateUserNameOrPassword("adminRole", adminRole, true);
		if (adminRole.isEmpty()) {
			throw new ArgumentException("adminRole", "empty administrator role");
		}

		final short dataDomainId = getDataDomainId(dataDomain, true);

		final String _adminRole = adminRole;

		run(false, transaction -> {
			transaction.project().addAdminRole(dataDomainId, _adminRole);
			transaction.commit();
			return null;
		});
	}

	/**
	 * Deletes administrator roles in one transaction, after validating and de-duplicating the
	 * given names.
	 */
	@Override
	public void deleteAdminRoles(String dataDomain, Collection<String> adminRoles, boolean ignoreUnknown)
	throws ArgumentException, ProjectDatabaseException {

		if (dataDomain == null) {
			throw new NullArgumentException("dataDomain");
		}
		if (adminRoles == null) {
			throw new NullArgumentException("adminRoles");
		}

		if (!IDCheck.isValidDataDomain(dataDomain)) {
			throw new ArgumentException("dataDomain", "invalid data domain");
		}
		final SortedArraySet<String> rolesCopy = new SortedArraySet<>(adminRoles.size());
		for (final String r : adminRoles) {
			if (r == null) {
				throw new NullArgumentException("adminRole");
			}
			final String adminRole = IDCheck.validateUserNameOrPassword("adminRole", r, false);
			if (adminRole.isEmpty()) {
				throw new ArgumentException("adminRole", "empty administrator role");
			}
			rolesCopy.add(adminRole);
		}

		final short dataDomainId = getDataDomainId(dataDomain, false);

		run(false, transaction -> {
			final ProjectSchema schema = transaction.project();
			for (final String adminRole : rolesCopy) {
				// Throwing before commit means no role is deleted at all when one is unknown and
				// ignoreUnknown is false.
				if (!schema.deleteAdminRole(dataDomainId, adminRole) && !ignoreUnknown) {
					throw new ArgumentException("adminRole", "unknown administrator role");
				}
			}
			transaction.commit();
			return null;
		});
	}

	/**
	 * Returns the database contents of the session's data domain without any OBK files; the
	 * administrator check runs in the read-only transaction.
	 */
	@Override
	public ProjectStoreBackup getProjectStoreBackup(ISession session) throws ArgumentException, ProjectDatabaseException, PermissionDeniedException {
		if (session == null) {
			throw new NullArgumentException("session");
		}

		final String dataDomain = session.getDataDomain();
		final short dataDomainId = getDataDomainId(dataDomain, false);

		return run(true, transaction -> getProjectStoreBackup(session, transaction, dataDomainId));
	}

	@Override
	public void restoreProjectStore(ISession session, ProjectStoreBackup pstoreBackup, RestoreProjectStoreOptions options)
	throws ArgumentException, ProjectDatabaseException, PermissionDeniedException, IllegalProjectStoreOperationException {

		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (pstoreBackup == null) {
			throw new NullArgumentException("pstoreBackup");
		}
		if (options == null) {
			throw new NullArgumentException("options");
		}

		RestoreProjectStoreTransaction.run(this, session, pstoreBackup, options);
	}

	/**
	 * Returns one ProjectBackup per stored version of the project, each pointing at an OBK file;
	 * an unknown data domain gives an empty list. Errors from the worker come back wrapped in
	 * ProjectBackupException and are unwrapped by rethrow().
	 */
	@Override
	public List<ProjectBackup> getProjectBackup(ISession session, UUID projId) throws ArgumentException, ProjectDatabaseException, PermissionDeniedException, ProjectStoreIOException {
		final String dataDomain = session.getDataDomain();
		final short dataDomainId = getDataDomainId(dataDomain, false);
		if (dataDomainId == -1) {
			// Data domain does not exist, so the result is empty:
			return Immutable.emptyList();
		}

		try {
			return run(true, (transaction) -> getProjectBackup(session, transaction, dataDomainId, projId));
		}
		catch (ProjectBackupException exc) {
			throw exc.rethrow();
		}
	}

	/**
	 * Imports the versions of one project from backups: copies each OBK file under a newly
	 * allocated file ID, runs RestoreProjectTransaction with the mapping from backup data to file
	 * ID, and finally deletes files that ended up unused or whose versions were overwritten.
	 */
	@Override
	public void restoreProject(ISession session, List<ProjectBackup> projBackup, RestoreProjectOptions options)
	throws ArgumentException, ProjectDatabaseException, PermissionDeniedException, UnknownProjectGroupException, UnknownPriceListException,
		   ProjectStoreIOException, ProjectStoreInconsistencyException {

		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (projBackup == null) {
			throw new NullArgumentException("projBackup");
		}
		if (options == null) {
			throw new NullArgumentException("options");
		}

		// Validation problems surface as IllegalArgumentException or NullPointerException, the
		// latter from requireNonNull or from EnumSet.of on a null type, and become an
		// ArgumentException on projBackup.
		try {
			checkProjectBackup(projBackup);
		}
		catch (IllegalArgumentException | NullPointerException exc) { // wrap exception:
			throw new ArgumentException("projBackup", exc.getMessage());
		}

		// Import the OBK files into the project store:
		final int n = projBackup.size();
		// IDs of files copied so far by this call; the outer catch block deletes exactly these on
		// failure.
		Set<Long> fileIds = new HashSet<>();
		try {
			// IdentityHashMap ties each file ID to the very data object of its backup entry, so
			// two backup entries with equal data still keep separate files.
			final Map<IStoredProjectData, Long> fileIdsByData = new IdentityHashMap<>(n);
			for (final ProjectBackup versBackup : projBackup) {
				// Allocate a file ID and build the corresponding path in the project store:
				final Long fileIdWrapper = run(false, (transaction) -> {
					final long fileId = transaction.project().getNewFileId();
					transaction.commit();
					return fileId;
				});
				final Path dstPath = buildProjectFilePath(fileIdWrapper.longValue(), true);
				try {
					Files.copy(versBackup.getOBKPath(), dstPath);
					fileIds.add(fileIdWrapper);
				}
				catch (FileAlreadyExistsException exc) {
					throw new ProjectStoreInconsistencyException("'%s' already exists", dstPath);
				}
				catch (IOException exc) { // more serious problem
					try {
						// A partly copied file is removed; a failure of that removal is attached
						// to the copy error instead of hiding it.
						Files.deleteIfExists(dstPath);
					}
					catch (IOException exc2) { // keep as suppressed exception
						exc.addSuppressed(exc2);
					}
					throw new ProjectStoreIOException(exc, "failed to import OBK file");
				}
				fileIdsByData.put(versBackup.getProjectData(), fileIdWrapper);
			}

			// Import the project data:
			final RestoreProjectTransaction tx = RestoreProjectTransaction.run(this, session, fileIdsByData, options);
			// Delete the imported OBK files that are not referenced by the transaction:
			final Set<Long> fileIds_ = fileIds;
			// The transaction has committed at this point, so emptying fileIds keeps the catch
			// block from deleting files the database now refers to.
			fileIds = Immutable.emptySet(); // keep the catch block below from deleting the imported files
			// What remains are imported files that the transaction did not reference.
			fileIds_.removeAll(tx.getIdsOfReferencedFiles());
			deleteProjectFiles(fileIds_);

			// Delete the OBK files of the project versions whose data in the project database was overwritten:
			deleteProjectFiles(tx.getIdsOfFilesToDelete());
		}
		catch (Throwable exc) {
			// Delete the OBK files that were imported if the restore transaction did not commit:
			deleteProjectFiles(fileIds);
			throw exc;
		}
	}

	/**
	 * Starts a database transaction directly on the project database, without the
	 * TransactionRunner used by run().
	 */
	PRDBTransaction beginTransaction(boolean readOnly)
	throws ProjectDatabaseException {
		return m_projDb.beginTransaction(readOnly);
	}

	/**
	 * Maps a data domain name to its database ID, cache first; returns -1 when the domain is
	 * unknown and create is false. The lookup runs in a committed write transaction, since
	 * create=true may insert the domain.
	 */
	short getDataDomainId(String dataDomain, boolean create)
	throws ProjectDatabaseException {
		// Look up the cache first:
		final Short fromCache = m_dataDomainByName.get(dataDomain);
		if (fromCache != null) {
			return fromCache.shortValue();
		}

		final Short dataDomainId = run(false, transaction -> {
			Short id = transaction.project().getDataDomainId(dataDomain, create);
			transaction.commit();
			return id;
		});
		if (dataDomainId != null) { // data domain found or created
			// putIfAbsent on both maps lets concurrent first lookups of one domain agree; a
			// different value already cached for either key would mean two IDs for one domain,
			// which throws AssertionError.
			final String conflict = m_dataDomainById.putIfAbsent(dataDomainId, dataDomain);
			if (conflict != null && !conflict.equals(dataDomain)) {
				throw new AssertionError();
			}
			final Short conflictDbid = m_dataDomainByName.putIfAbsent(dataDomain, dataDomainId);
			if (conflictDbid != null && !conflictDbid.equals(dataDomainId)) {
				throw new AssertionError();
			}
		}
		return dataDomainId != null ? dataDomainId.shortValue() : (short)-1;
	}

	private ILogger log() {
		return Logger.get(m_app, LOG_FACILITY.get());
	}

	/**
	 * Second construction step run by Factory: the database is initialised before the listener is
	 * added, so no session event reaches the store before its database is ready.
	 */
	private void initialize()
	throws ProjectStoreInitializationException, ProjectDatabaseException {

		// Perform project database initialization:
		m_projDb.initialize();

		// Begin listening to server session manager:
		m_sessionMng.addListener(m_sessionMngListener);
	}

	/**
	 * Builds the start-up configuration of a price list's start-up directory; an empty directory
	 * means no configuration (null), which is passed on to the project manager. Start-up, locale
	 * and data registration errors become InvalidPriceListException naming the price list.
	 */
	private IStartupConfig getStartupConfiguration(ISession session, String plstId, String startupDirectory)
	throws InvalidPriceListException {

		if (startupDirectory.isEmpty()) {
			// No start-up directory, no start-up configuration:
			return null;
		}

		// Attempt to access start-up directory and create start-up configuration:
		try {
			return session.getStartupConfig(startupDirectory, Collections.emptySet());
		}
		catch (StartupFileException | LocaleInitializationException | DataRegistrationException exc) {
			throw new InvalidPriceListException(exc, "invalid price list '%s'", plstId);
		}
	}

	/**
	 * Validates the list options and decodes their optional project URI, which must belong to the
	 * session's domain and match the options' project group pattern; returns null when no URI is
	 * given.
	 */
	private ProjectURI checkListProjectsOptions(ISession session, ListProjectsOptions options)
	throws ArgumentException {

		if (session == null) {
			throw new NullArgumentException("session");
		}
		if (options == null) {
			throw new NullArgumentException("options");
		}
		Util.validateProjectGroupPattern(options.getProjectGroupPattern());

		final ProjectURI uri;
		final URI u = options.getProjectURI();
		if (u == null) {
			uri = null;
		}
		else {
			uri = ProjectURI.decode(u);
			if (!uri.data_domain.equals(session.getDataDomain())) {
				throw new ArgumentException("options", "session/URI data domain mismatch");
			}
			if (!new PatternMatcher(options.getProjectGroupPattern()).match(uri.proj_group)) {
				throw new ArgumentException("options", "project group pattern vs. URI mismatch");
			}
		}
		return uri;
	}

	/**
	 * Without a URI all matching project settings visible to the user are fetched. With a URI the
	 * group must exist and grant List permission; otherwise the result is empty rather than an
	 * error, so a missing group and a forbidden one look the same to the caller.
	 */
	private List<IStoredProjectData> listProjects(ISession session, PRDBTransaction transaction, short dataDomainId, ListProjectsOptions options, ProjectURI uri)
	throws ArgumentException, ProjectDatabaseException {

		final ProjectSchema schema = transaction.project();
		final UserPermissions userPermissions = UserPermissions.get(session, schema, dataDomainId);

		// Get information on all projects matching the options and the URI (if given):
		final List<ProjectSettingsData> projSettingsData;
		if (uri == null) {
			projSettingsData = schema.lookupAllProjectSettings(options, dataDomainId, userPermissions);
		}
		else {
			// Find project group:
			final ProjectGroupData projGroupData = schema.lookupProjectGroup(dataDomainId, uri.proj_group);
			if (projGroupData == null) { // no match
				return Immutable.emptyList();
			}

			// Check if user has List permission for project group (which could be a folder):
			if (!userPermissions.getProjectGroupPermissions(projGroupData).test(Permission.List)) {
				return Immutable.emptyList(); // like above
			}

			// Find the project versions matching the URI:
			projSettingsData = schema.lookupAllProjectSettings(options, uri, dataDomainId, userPermissions);
		}

		return getStoredProjectData(session, schema, projSettingsData, options);
	}

	/**
	 * Runs in the caller's read-only transaction; the administrator check comes before the lookup,
	 * so non-administrators get PermissionDeniedException and no IDs.
	 */
	private Pair<List<UUID>, Optional<Instant>> listProjectIds(ISession session,
		PRDBTransaction transaction, short dataDomainId, Optional<Instant> fromCTime, Optional<Instant> toCTime, final int limit
	)
	throws ProjectDatabaseException, PermissionDeniedException {

		final ProjectSchema schema = transaction.project();
		final UserPermissions userPermissions = UserPermissions.get(session, schema, dataDomainId);

		// Allow listing to administrators only:
		userPermissions.checkAdmin("list project IDs");

		return schema.lookupProjectIds(dataDomainId, fromCTime, toCTime, limit);
	}

	/**
	 * Runs inside the caller's transaction and wraps argument and permission errors so that run()
	 * can carry them as one exception type.
	 */
	private void updatePriceList(ISession session, PRDBTransaction transaction, short dataDomainId, String plstId,
			Optional<String> startup, Optional<Set<String>> userRoles, Optional<LanguageMap<String>> displayNames
	)
	throws ProjectDatabaseException, UpdateTransactionException {
		try {
			final ProjectSchema schema = transaction.project();
			UserPermissions.get(session, schema, dataDomainId).checkAdmin("update price list");
			schema.updatePriceList(dataDomainId, plstId, startup, userRoles, displayNames);
		}
		catch (ArgumentException exc) {
			throw UpdateTransactionException.get(exc);
		}
		catch (PermissionDeniedException exc) {
			throw UpdateTransactionException.get(exc);
		}
	}

	/**
	 * Merges each given value with the stored one and checks the combined scheme, but writes only
	 * the given values.
	 */
	private void updateNumberScheme(ISession session, PRDBTransaction transaction, short dataDomainId, String pnsId, Optional<String> pnsPattern, OptionalLong minValue, OptionalLong maxValue, OptionalLong nextValue, Optional<ZoneId> zoneId)
	throws ProjectDatabaseException, UpdateTransactionException {
		try {
			final ProjectSchema schema = transaction.project();
			UserPermissions.get(session, schema, dataDomainId).checkAdmin("update number scheme");
			final NumberSchemeData pns = schema.lookupNumberScheme(dataDomainId, pnsId);
			if (pns == null) {
				throw new ArgumentException("pnsId", "unknown number scheme");
			}

			final long min, max, next;
			final String pattern;
			pattern = pnsPattern.orElse(pns.pattern);
			min = minValue.orElse(pns.min_value);
			max = maxValue.orElse(pns.max_value);
			next = nextValue.orElse(pns.next_value);
			// The error names the argument that caused the conflict: max if given, else min;
			// stored values alone are assumed consistent, so reaching the last branch is an
			// assertion.
			if (max < min) {
				if (maxValue.isPresent()) {
					throw new ArgumentException("maxValue", "maximum value cannot be less than minimum value");
				}
				else if (minValue.isPresent()) {
					throw new ArgumentException("minValue", "minimum value cannot be greater than maximum value");
				}
				else {
					throw new AssertionError();
				}
			}
			// Example: a stored max of 5000 with a new pattern limited to 999 fails on pnsPattern,
			// while a new max of 5000 with the stored pattern fails on maxValue.
			final long maxValueFromPattern = Util.getMaximumValueFromPattern(pattern);
			if (max > maxValueFromPattern) {
				if (maxValue.isPresent()) {
					throw new ArgumentException("maxValue", "maximum value greater than maximum value imposed by pattern (%d)", maxValueFromPattern);
				}
				else if (pnsPattern.isPresent()) {
					throw new ArgumentException("pnsPattern", "%%n has insufficient width for maximum value");
				}
				else {
					throw new AssertionError();
				}
			}
			// next may range from min to max + 1, e.g. min 1 and max 999 allow 1 to 1000; writing
			// next - 1 > max avoids the overflow that max + 1 would cause when max is
			// Long.MAX_VALUE.
			if (next < min) {
				throw new ArgumentException("nextValue", "next value must not be less than minimum value");
			}
			else if (next - 1 > max) {
				throw new ArgumentException("nextValue", "next value must be at most one greater than maximum value");
			}

			// Only the original Optionals are passed, so attributes that were not given stay
			// untouched in the database.
			schema.updateNumberScheme(dataDomainId, pnsId, pnsPattern, minValue, maxValue, nextValue, zoneId);
		}
		catch (ArgumentException exc) {
			throw UpdateTransactionException.get(exc);
		}
		catch (PermissionDeniedException exc) {
			throw UpdateTransactionException.get(exc);
		}
	}

	/**
	 * A dotted ID names a subgroup whose parent is the ID up to the last dot, e.g. 'a.b.c' has
	 * parent 'a.b', which must exist and be a folder; an ID without a dot is top level and gets a
	 * null parent.
	 */
	private void addProjectGroup(ISession session, PRDBTransaction transaction, short dataDomainId, String groupId, boolean folder, String simpleName, String subgroupTitle)
	throws ProjectDatabaseException, UpdateTransactionException {
		try {
			final ProjectSchema schema = transaction.project();
			final UserPermissions userPermissions = UserPermissions.get(session, schema, dataDomainId);
			userPermissions.checkAdmin("add project group");

			Short parentDbid = null;
			int lastDot = groupId.lastIndexOf('.');
			if (lastDot >= 0) {
				final ProjectGroupData parent = schema.lookupProjectGroup(dataDomainId, groupId.substring(0, lastDot));
				if (parent == null) {
					throw new ArgumentException("pgrpId", "parent group does not exist");
				}
				if (!parent.folder) {
					throw new ArgumentException("pgrpId", "parent group is not a folder");
				}
				parentDbid = parent.dbid;
			}
			schema.addProjectGroup(dataDomainId, groupId, folder, parentDbid, simpleName, subgroupTitle);
		}
		catch (ArgumentException exc) {
			throw UpdateTransactionException.get(exc);
		}
		catch (PermissionDeniedException exc) {
			throw UpdateTransactionException.get(exc);
		}
	}

	/**
	 * Enforces the folder rules: a folder needs subgroup titles (the new ones if given, else the
	 * stored ones), turning a plain group into a folder requires it to hold no projects, clearing
	 * the folder flag requires no subgroups, and a folder's subgroup titles cannot be cleared.
	 */
	private void updateProjectGroup(ISession session, PRDBTransaction transaction, short dataDomainId, String groupId, Optional<Boolean> folder, Optional<String> newNumberScheme, Optional<Set<String>> newPriceLists, Optional<Map<String, Flags<Permission>>> newPermissions, Optional<LanguageMap<String>> newSimpleNames, Optional<LanguageMap<String>> newFullNames, Optional<LanguageMap<String>> newSubgroupTitles)
	throws ProjectDatabaseException, UpdateTransactionException {
		try {
			final ProjectSchema schema = transaction.project();
			final UserPermissions userPermissions = UserPermissions.get(session, schema, dataDomainId);
			userPermissions.checkAdmin("update project group");
			final ProjectGroupData projGroup = schema.lookupProjectGroup(dataDomainId, groupId);
			if (projGroup == null) {
				throw new ArgumentException("pgrpId", "unknown project group");
			}
			if (folder.isPresent()) {
				if (folder.get()) {
					final LanguageMap<String> _subgroupTitles = newSubgroupTitles.isPresent() ? newSubgroupTitles.get() : projGroup.subgroup_titles;
					if (_subgroupTitles.isEmpty()) {
						throw new ArgumentException("folder", "must not be true if there are no subgroup titles");
					}
					if (!projGroup.folder // if this is already a folder, there should be no projects in it
					&& schema.projectGroupContainsProjects(dataDomainId, groupId)) {
						throw new ArgumentException("folder", "must not be true if project group contains projects");
					}
				}
				else if (projGroup.folder // removing the folder flag should only happen if no subgroups are present
				&& schema.projectGroupHasSubgroups(dataDomainId, groupId)) {
					throw new ArgumentException("folder", "must not be false if there are existing subgroups");
				}
			}
			else if (newSubgroupTitles.isPresent() && newSubgroupTitles.get().isEmpty()) {
				if (projGroup.folder) { // trying to remove the last subgroup title from a folder
					throw new ArgumentException("subgroupTitles", "must not reset subgroup title(s) for folder group");
				}
			}
			schema.updateProjectGroup(dataDomainId, projGroup.dbid, folder, newNumberScheme, newPriceLists, newPermissions,
				newSimpleNames, newFullNames, newSubgroupTitles);
		}
		catch (ArgumentException exc) {
			throw UpdateTransactionException.get(exc);
		}
		catch (PermissionDeniedException exc) {
			throw UpdateTransactionException.get(exc);
		}
	}

	/**
	 * All database work goes through TransactionRunner with one worker, which may throw
	 * ProjectDatabaseException plus one further checked exception type; that limit is why several
	 * callers wrap their errors.
	 */
	private <R, EXCEPTION extends Exception> R run(boolean readOnly, TransactionRunner.Worker<R, EXCEPTION> worker)
	throws ProjectDatabaseException, EXCEPTION {

		return TransactionRunner.run(m_projDb, readOnly, worker);
	}

	private void deleteProjectFiles(Collection<Long> fileIds) {
		for (final Long fileId : fileIds) {
			deleteProjectFile(fileId.longValue());
		}
	}

	/**
	 * Used once the database no longer needs the file, so a failed delete is logged as a warning
	 * and leaves an orphan file instead of failing the operation.
	 */
	private void deleteProjectFile(long fileId) {
		final Path filePath = buildProjectFilePath(fileId);
		try {
			Files.delete(filePath);
		}
		catch (IOException exc) { // minor problem: ignore
			log().warn(exc, "failed to delete %s from project store", filePath);
		}
	}

	/**
	 * Variant without directory creation, for files of versions already stored; the checked I/O
	 * exception cannot arise here, so it becomes an AssertionError.
	 */
	private Path buildProjectFilePath(long fileId) {

		// No directories are created here, so no I/O error is expected:
		try {
			return buildProjectFilePath(fileId, false);
		}
		catch (ProjectStoreIOException exc) {
			throw new AssertionError(exc);
		}
	}

	/**
	 * Maps a file ID to a five-character subdirectory and a five-character file name with '.obk'.
	 * The ID is written as ten digits with leading zeros, spread over both parts; the three lowest
	 * digits always go to the file name. Examples: 42 gives 00000/00042.obk, 123456 gives
	 * 00123/00456.obk, 1234567890 gives 13567/24890.obk.
	 */
	private Path buildProjectFilePath(long fileId, boolean create)
	throws ProjectStoreIOException {

		if (fileId <= 0 || fileId > 9999999999L) { // something wrong with unique ID
			throw new IllegalArgumentException("file ID out of range");
		}

		// Fourteen characters: ten digits followed by '.obk'; digit positions not reached by the
		// loop keep '0'.
		final char[] chars = new char[14];
		Arrays.fill(chars, 0, 10, '0');
		".obk".getChars(0, 4, chars, 10);
		// Scatter the decimal digits of the file ID over the subdirectory name (first five characters) and the file name:
		int index = 0;
		// Digits are taken least significant first, and index counts the digit position that picks
		// the target character.
		while (fileId != 0) {
			final char c = (char)('0' + (char)(fileId % 10));
			fileId /= 10;
			switch (index) {
				case 0:
					chars[9] = c;
					break;
				case 1:
					chars[8] = c;
					break;
				case 2:
					chars[7] = c;
					break;
				case 3:
					chars[4] = c;
					break;
				case 4:
					chars[3] = c;
					break;
				case 5:
					chars[2] = c;
					break;
				case 6:
					chars[6] = c;
					break;
				case 7:
					chars[1] = c;
					break;
				case 8:
					chars[5] = c;
					break;
				case 9:
					chars[0] = c;
					break;
			}
			++index;
		}

		final String pfsubdir = new String(chars, 0, 5);
		final String projFilename = new String(chars, 5, 9);

		try {
			Path projFilePath = m_obkRoot.resolve(pfsubdir);
			if (create) {
				// Only the subdirectory is created, never the file itself.
				projFilePath = Files.createDirectories(projFilePath);
			}
			return projFilePath.resolve(projFilename);
		}
		catch (IOException exc) {
			throw new ProjectStoreIOException(exc, "failed to create directory for project file");
		}
	}

	/**
	 * Checks the client's first message and, for a known user, answers with the extended nonce,
	 * the user's salt and iteration count. Both messages are kept per session for the final step;
	 * failures return a ServerFirstMessage carrying an error rather than throwing.
	 */
	private ServerFirstMessage scramSHA256first(ISession session, final ClientFirstMessage clientFirstMessage)
	throws ProjectDatabaseException {

		final AuthState authState = new AuthState();

		if (clientFirstMessage.getGS2Header().getChannelBindingFlag() == 'p') {
			// Channel binding is not supported:
			return new ServerFirstMessage(ServerError.ChannelBindingNotSupported);
		}

		final String userName;
		try {
			userName = Strings.gValidateUserNameOrPassword(clientFirstMessage.getUserName(), false);
			// An empty name after validation and an invalid name are both answered with
			// InvalidUsernameEncoding.
			if (userName.isEmpty()) {
				log().info("SCRAM-SHA-256 (first): empty user name");
				return new ServerFirstMessage(ServerError.InvalidUsernameEncoding);
			}
		}
		catch (IllegalArgumentException exc) {
			log().info("SCRAM-SHA-256 (first): %s", exc.getMessage());
			return new ServerFirstMessage(ServerError.InvalidUsernameEncoding);
		}

		final short dataDomainId = getDataDomainId(session.getDataDomain(), false);
		final UserInfoData userInfo = run(true, transaction -> transaction.project().lookupUser(dataDomainId, userName, true));
		// An unknown user ends the exchange here, before any state is stored for the session.
		if (userInfo == null) {
			return new ServerFirstMessage(ServerError.UnknownUser);
		}
		authState.userInfo = userInfo;

		final String clientNonce = clientFirstMessage.getNonce();
		// The server nonce starts with the client nonce; scramSHA256final requires the client to
		// echo this whole value.
		final String serverNonce = clientNonce + SCRAMMessage.computeNonce(20);
		final ServerFirstMessage serverFirstMessage = new ServerFirstMessage(serverNonce, userInfo.salt, userInfo.iter_count);
		authState.clientFirstMessage = clientFirstMessage;
		authState.serverFirstMessage = serverFirstMessage;
		// put replaces any unfinished exchange of the same session.
		m_authStates.put(session.getSessionId(), authState);

		return serverFirstMessage;
	}

	/**
	 * Completes the exchange. The stored state is removed first, so each first message allows a
	 * single final attempt; then the echoed nonce and the client proof are checked, server
	 * sessions get the user's name and roles, and the server signature is returned.
	 */
	private ServerFinalMessage scramSHA256final(ISession session, final ClientFinalMessage clientFinalMessage) {
		final AuthState authState = m_authStates.remove(session.getSessionId());
		if (authState == null) {
			log().debug("SCRAM-SHA-256 (final): scramSHA256first() must be being called first");
			return new ServerFinalMessage(ServerError.OtherError);
		}

		String nonce = clientFinalMessage.getNonce();
		if (!nonce.equals(authState.serverFirstMessage.getNonce())) {
			log().debug("SCRAM-SHA-256 (final): nonce mismatch");
			return new ServerFinalMessage(ServerError.OtherError);
		}

		// Create a buffer containng the auth message, i.e. a concatenation of all the client and server messages exchanged so far:
		final StringBuilder buffer = new StringBuilder(); // AuthMessage := client-first-message-bare + "," + server-first-message + "," + client-final-message-without-proof

		authState.clientFirstMessage.appendWithoutHeaderTo(buffer);
		buffer.append(',');
		authState.serverFirstMessage.appendTo(buffer);
		buffer.append(',');

		clientFinalMessage.appendWithoutProofTo(buffer);
		final byte[] authMessage = buffer.toString().getBytes(StandardCharsets.UTF_8);

		final byte[] serverSignature;
		try {
			// Compute the client signature and verify the client proof (see RFC 5802):
			final String algorithmName = "HmacSHA256";
			final Mac mac = Mac.getInstance(algorithmName); // may throw (see below)
			// The client signature is the HMAC of the AuthMessage keyed with the stored key.
			mac.init(new SecretKeySpec(authState.userInfo.stored_key, algorithmName));
			final byte[] clientSignature = mac.doFinal(authMessage);
			final byte[] clientProof = clientFinalMessage.getProof();
			final int len = clientSignature.length;
			// The proof must have the 32-byte length of an HMAC-SHA256 result; any other length is
			// rejected before the XOR.
			if (len != clientProof.length) {
				log().debug("SCRAM-SHA-256 (final): proof length mismatch");
				return new ServerFinalMessage(ServerError.InvalidProof);
			}

			// XOR of signature and proof recovers the client key; its SHA-256 hash must equal the
			// stored key, which checks knowledge of the password without the password being kept.
			final byte[] clientKey_ = new byte[len];
			for (int i = 0; i < len; ++i) {
				clientKey_[i] = (byte)(clientSignature[i] ^ clientProof[i]);
			}
			if (!Arrays.equals(MessageDigest.getInstance("SHA-256").digest(clientKey_), authState.userInfo.stored_key)) {
				return new ServerFinalMessage(ServerError.InvalidProof);
			}
			// The same Mac is keyed again with the server key to sign the AuthMessage for the
			// client.
			mac.init(new SecretKeySpec(authState.userInfo.server_key, algorithmName));
			serverSignature = mac.doFinal(authMessage);
		}
		catch (NoSuchAlgorithmException | InvalidKeyException exc) { // we should not get here
			// HmacSHA256 and SHA-256 are standard Java algorithms and the keys are byte arrays, so
			// these exceptions are not expected.
			throw new AssertionError();
		}

		// Only server sessions get user information; other sessions receive the signature without
		// being marked as authenticated.
		if (session instanceof IServerSession) {
			final IServerSession serverSession = (IServerSession)session;
			// Remember user information:
			final UserInformation userInfo = new UserInformation(authState.userInfo.user_name, authState.userInfo.roles);
			try {
				serverSession.setUserInformation(userInfo);
			}
			catch (IllegalStateException exc) { // user already authenticated
				return new ServerFinalMessage(ServerError.UserAlreadyAuthenticated);
			}
		}

		return new ServerFinalMessage(serverSignature);
	}

	private Collection<UserInformation> listUsers(PRDBTransaction transaction, short dataDomainId)
	throws ProjectDatabaseException {

		return Immutable.map(transaction.project().lookupUsers(dataDomainId, false, true), (user) -> new UserInformation(user.user_name, user.roles));
	}

	/**
	 * Stores a new user with a fresh random 12-byte salt and 4096 iterations; only the derived
	 * stored and server keys are written, never the password. The user's own name is removed from
	 * the role set.
	 */
	private void addUser(PRDBTransaction transaction, short dataDomainId, UserInformation userInfo, String password)
	throws ProjectDatabaseException {

		// Generate a random 12-byte salt:
		final byte[] salt = new byte[12];
		(new SecureRandom()).nextBytes(salt);

		// Iteration count for the salted password:
		final int iter_count = 4096;

		final Pair<byte[], byte[]> pwKeys = computePasswordKeys(password, salt, iter_count);
		final byte[] storedKey = pwKeys.getFirst();
		final byte[] serverKey = pwKeys.getSecond();
		final String userName = userInfo.getName();
		final SortedArraySet<String> userRoles = new SortedArraySet<>(userInfo.getRoles());
		userRoles.remove(userName);
		transaction.project().addUser(dataDomainId, userName, salt, storedKey, serverKey, iter_count, userRoles);
	}

	/**
	 * needsRoles is false only for modes 'a' and 'r' with no roles given, in which case roles are
	 * neither loaded nor changed.
	 */
	private void modifyUser(PRDBTransaction transaction, short dataDomainId, String userName, String password, char roleUpdateMode, Set<String> userRoles)
	throws ArgumentException, ProjectDatabaseException {

		final ProjectSchema schema = transaction.project();

		// If the roles are to be set (replacing any previous set of roles in
		// the database) or some roles to be appended/removed are specified, then
		// get the roles as well:
		final boolean needsRoles = roleUpdateMode == 's' || !userRoles.isEmpty();
		final UserInfoData userInfo = schema.lookupUser(dataDomainId, userName, needsRoles);
		if (userInfo == null) {
			throw new ArgumentException("userName", "unknown user name");
		}

		if (!password.isEmpty()) {
			// Compute the password keys;
			final Pair<byte[], byte[]> pwKeys = computePasswordKeys(password, userInfo.salt, userInfo.iter_count);
			final byte[] storedKey = pwKeys.getFirst();
			final byte[] serverKey = pwKeys.getSecond();

			// Set the new password keys for the current user:
			if (!schema.updateUserPasswordKeys(userInfo.dbid.intValue(), storedKey, serverKey)) {
				// The user was just found by lookupUser, so a failed key update is treated as
				// impossible.
				throw new AssertionError();
			}
		}
		if (needsRoles) {
			// Create a new set of roles based on user data and the user roles given as an argument:
			SortedArraySet<String> roles;
			switch (roleUpdateMode) {
				case 'a': // append
					roles = new SortedArraySet<>(userInfo.roles);
					roles.addAll(userRoles);
					break;
				case 'r': // remove
					roles = new SortedArraySet<>(userInfo.roles);
					roles.removeAll(userRoles);
					break;
				case 's':
					roles = new SortedArraySet<>(userRoles);
					break;
				default:
					// Not reached from the public modifyUser, which has already rejected any other
					// mode.
					throw new IllegalArgumentException("invalid role update mode");
			}

			// Make sure the user's name is not contained in the set of user roles:
			roles.remove(userName);

			// Update the set of user roles in the database:
			transaction.project().updateUserRoles(userInfo.dbid, roles);
		}
	}

	/**
	 * Runs inside the caller's transaction; an unknown name throws before commit unless
	 * ignoreUnknown is set, so earlier deletions in the loop are not committed either.
	 */
	private void deleteUsers(PRDBTransaction transaction, short dataDomainId, Set<String> userNames, boolean ignoreUnknown)
	throws ArgumentException, ProjectDatabaseException {

		final ProjectSchema schema = transaction.project();
		for (final String userName : userNames) {
			if (!schema.deleteUser(dataDomainId, userName) && !ignoreUnknown) {
				throw new ArgumentException("userName", "unknown user name");
			}
		}
	}

	/**
	 * Registers the lock and starts its refresh callout after LOCK_REFRESH_TIMEOUT; registering
	 * the same lock ID again replaces the entry, which makes the older ProjectLock's callout stop
	 * at its next run.
	 */
	private void registerLock(int projDBID, UUID lockId) {

		// Create a new lock refresh handler:
		final ProjectLock projectLock = new ProjectLock(projDBID, lockId);
		m_projectLocks.put(lockId, projectLock);

		// Set up the project lock for periodic refresh:
		m_app.registerTimerCallout(projectLock, LOCK_REFRESH_TIMEOUT, "egr.eai.project.store.lock-refresh");
	}

	/**
	 * Every session opened through the session manager gets an auto-save handler built from its
	 * session properties.
	 */
	private void sessionOpened(IServerSession session) {
		final AutoSaveHandler handler = new AutoSaveHandler(session);
		m_autoSaves.put(handler.sessionId, handler);
		handler.registerCallbacks(session);
	}

	/**
	 * With onSessionClose set, each open project that has a lastSaves entry is saved before the
	 * session goes away; the handler is disposed in finally even if saving throws.
	 */
	private void aboutToCloseSession(IServerSession session) {
		final UUID sessionId = session.getSessionId();
		final AutoSaveHandler autoSave = m_autoSaves.get(sessionId);
		if (autoSave == null) {
			log().debug("no auto-save handler for session %s", sessionId);
		}
		else try {
			if (autoSave.onSessionClose) {
				final Timestamp now = Timestamp.now();
				final Collection<? extends IProject> projects = session.getProjectManager().getProjects();
				for (final IProject project : projects) {
					final ObjectKey key = project.getProjectKey();
					if (autoSave.lastSaves.containsKey(key)) {
						autoSaveProject(session, project); // errors are handled there
						autoSave.lastSaves.put(key, now);
					}
				}
			}
		}
		finally {
			autoSave.dispose(session);
		}
	}

	/**
	 * Pending SCRAM state is dropped so that a closed session leaves nothing behind in
	 * m_authStates.
	 */
	private void sessionClosed(UUID sessionId) {
		// Remove the authentication state of the session, if any:
		m_authStates.remove(sessionId);
	}

	/**
	 * Uses the periodical flag, not onSessionClose, to decide on saving tracked projects before
	 * the session is suspended; returns true in every case.
	 */
	private boolean aboutToSuspendSession(IServerSession session) {
		final UUID sessionId = session.getSessionId();
		final AutoSaveHandler autoSave = m_autoSaves.get(sessionId);
		if (autoSave == null) {
			log().debug("no auto-save handler for session %s", sessionId);
		}
		else if (autoSave.periodical) {
			final Timestamp now = Timestamp.now();
			final Collection<? extends IProject> projects = session.getProjectManager().getProjects();
			for (final IProject project : projects) {
				final ObjectKey key = project.getProjectKey();
				if (autoSave.lastSaves.containsKey(key)) {
					autoSaveProject(session, project); // errors are handled there
					autoSave.lastSaves.put(key, now);
				}
			}
		}
		return true;
	}

	/**
	 * Only the project listener is registered again on resume; the handler object, its timer
	 * callout and lastSaves persist across the suspension.
	 */
	private void sessionResumed(IServerSession session) {
		final UUID sessionId = session.getSessionId();
		final AutoSaveHandler autoSave = m_autoSaves.get(sessionId);
		if (autoSave == null) {
			log().debug("no auto-save handler for session %s", sessionId);
		}
		else {
			autoSave.registerSessionCallbacks(session);
		}
	}

	/**
	 * Called through the handler's project listener before a project closes; with onProjectClose
	 * set a tracked project is saved, and failures to find the session or project are only logged
	 * at debug level.
	 */
	private void aboutToCloseProject(AutoSaveHandler autoSave, ObjectKey key) {
		if (!autoSave.onProjectClose) {
			return;
		}

		// Auto-save on close:
		try {
			final ISession session = m_sessionMng.getSession(autoSave.sessionId);
			if (autoSave.lastSaves.containsKey(key)) {
				autoSaveProject(session, session.getProjectManager().getProject(key));
				autoSave.lastSaves.put(key, Timestamp.now());
			}
		}
		catch (UnknownSessionException | SessionNotLockedException | ArgumentException exc) {
			log().debug(exc);
		}
	}

	/**
	 * Returns the delay until the next refresh, or null to stop. A lock whose database refresh
	 * reports failure is dropped from m_projectLocks; database errors are logged as errors and
	 * also stop the refresh.
	 */
	private Duration refreshLockCallout(ProjectLock projectLock) {
		// Called repeatedly by the timer callout of the project lock. Database errors are logged,
		// other exceptions are only logged at debug level:
		final UUID lockId = projectLock.lockId;
		if (m_projectLocks.get(lockId) != projectLock) { // the lock was released or replaced
			return null; // do not re-start the timer
		}
		try {
			final boolean success = run(false, transaction -> {
				final boolean _success = transaction.project().refreshProjectLock(projectLock.projDBID, lockId, LOCK_TIMEOUT);
				transaction.commit();
				return _success;
			});
			if (!success) {
				// Remove the project lock handler:
				m_projectLocks.remove(lockId);
				return null;
			}
		}
		catch (ProjectDatabaseException exc) {
			log().err(exc, "failed to refresh project lock");
			return null;
		}
		catch (Throwable exc) {
			log().debug(exc);
			return null;
		}
		return LOCK_REFRESH_TIMEOUT;
	}

	/**
	 * Timer callout of a periodical handler; returns the delay until the next run, or null to stop
	 * for a disposed handler, an unknown session or any unexpected error.
	 */
	private Duration autoSaveCallout(AutoSaveHandler autoSave) {
		final UUID sessionId = autoSave.sessionId;
		// try-with-resources releases the acquired session whenever the callout returns.
		try (final LockedSession ls = m_sessionMng.tryAcquireActiveSession(sessionId)) {
			final Timestamp now = Timestamp.now();
			if (ls == null) {
				// Session busy: retry after the idle time plus one second, e.g. 11 seconds with
				// the default 10-second idle time.
				return autoSave.idleTime.plusSeconds(1); // try again later
			}
			final boolean disposed = autoSave.isDisposed();
			if (disposed) {
				return null;
			}
			final IServerSession session = ls.getSession();
			// Without a session object, due projects are not saved but their timestamps move to
			// now, so they become due again one interval later.
			if (session == null) {
				// No session available, so simply remember the new time of auto-save for each
				// project that is due:
				for (final Map.Entry<ObjectKey, Timestamp> e : autoSave.lastSaves.entrySet()) {
					if (e.getValue().plus(autoSave.interval).compareTo(now) <= 0) {
						e.setValue(now);
					}
				}
			}
			else {
				// Auto-save each project that is due, provided the session has been idle long enough:
				boolean idleVerified = false;
				final Collection<? extends IProject> projects = session.getProjectManager().getProjects();
				for (final IProject project : projects) {
					final ObjectKey projectKey = project.getProjectKey();
					final Timestamp lastSave = autoSave.lastSaves.get(projectKey);
					if (lastSave != null) {
						if (lastSave.plus(autoSave.interval).compareTo(now) <= 0) {
							if (!idleVerified) { // idle time is only relevant since session could currently be in a message handler
								idleVerified = true;
								final Timestamp tLast = ls.getTimeOfLastAccess();
								// Example: an idle time of 10 s and a last access 4 s ago give a
								// wait of 6 s, returned as the next delay; nothing has been saved
								// in this run yet, because the check precedes the first save.
								final Duration wait = now.until(tLast.plus(autoSave.idleTime));
								if (wait.compareTo(Duration.ZERO) > 0) {
									return wait;
								}
							}
							autoSaveProject(session, project); // errors are handled in there
							autoSave.lastSaves.put(projectKey, now);
						}
					}
				}
			}

			// Compute the time until the next project is due to be saved:
			final Timestamp earliestSave = autoSave.lastSaves.values().stream().reduce(now, egr.generic.Util::gMin);
			// Starting the reduction at now makes an empty lastSaves yield the full interval.
			// Example: an interval of 10 minutes and an oldest last save 7 minutes ago give 3
			// minutes.
			return autoSave.interval.minus(earliestSave.until(now));
		}
		catch (UnknownSessionException exc) {
			// The session no longer exists, so the callout ends for good.
			return null;
		}
		catch (Throwable exc) {
			log().debug(exc); // just in case
			return null;
		}
	}

	/**
	 * Saves only projects that have a group, are changed and are locked, with auto-delete set in
	 * the options; store, project and file cache errors are logged as warnings, so the callers'
	 * loops go on with the other projects.
	 */
	private void autoSaveProject(ISession session, IProject project) {
		// Skip projects without project group:
		if (project.getProjectGroup().isEmpty()) {
			return;
		}

		// Save the project if it is marked as changed and locked:
		if (!project.isChanged() || !project.isLocked()) {
			return;
		}
		try {
			final SaveProjectOptions options = new SaveProjectOptions();
			options.setAutoDelete(true);
			saveProject(project, options);
		}
		catch (ProjectStoreException | ProjectException | FileCacheException exc) {
			log().warn(exc, "failed to auto-save current project %s of session %s", project.getProjectId(), session.getSessionId());
		}
	}

	/**
	 * Collects users, administrator roles, price lists, number schemes and project groups of one
	 * domain; the creation time is taken before the lookups, and the administrator check comes
	 * first.
	 */
	private ProjectStoreBackup getProjectStoreBackup(ISession session, PRDBTransaction transaction, short dataDomainId)
	throws ProjectDatabaseException, PermissionDeniedException {

		final ProjectSchema schema = transaction.project();

		// Allow access to administrators only:
		UserPermissions.get(session, schema, dataDomainId).checkAdmin("get project store backup");

		// Retrieve project store data (excluding files):
		final Instant creationTime = Instant.now();
		final String dataDomain = schema.getDataDomain(dataDomainId);
		final List<UserInformation> users = Immutable.map(schema.lookupUsers(dataDomainId, true, true), UserInfoData::toUserInformation);
		final List<String> roles = Immutable.copy(schema.lookupAdminRoles(dataDomainId));
		final List<PriceList> priceLists = Immutable.map(schema.lookupPriceLists(dataDomainId, "*"), PriceListData::toPriceList);
		final List<ProjectNumberScheme> numberSchemes = Immutable.map(schema.lookupNumberSchemes(dataDomainId, "*"), NumberSchemeData::toProjectNumberScheme);
		final List<ProjectGroup> projectGroups = Immutable.map(schema.lookupProjectGroups(dataDomainId, "*"), ProjectGroupData::toProjectGroup);

		return new ProjectStoreBackup(creationTime, dataDomain, users, roles, priceLists, numberSchemes, projectGroups);
	}

	/**
	 * For server sessions each OBK file is copied into a new temporary file of the session, so the
	 * backup does not point into the store's own file tree; other sessions get the store path
	 * itself. Checked errors are wrapped in ProjectBackupException to pass through run().
	 */
	private List<ProjectBackup> getProjectBackup(ISession session, PRDBTransaction transaction, short dataDomainId, UUID projId)
	throws ProjectDatabaseException, ProjectBackupException {

		try {
			final ProjectSchema schema = transaction.project();

			// Allow access to administrators only:
			final UserPermissions userPermissions = UserPermissions.get(session, schema, dataDomainId);
			userPermissions.checkAdmin("get project backup");

			// List all project versions with the given project ID:
			final ListProjectsOptions options = new ListProjectsOptions();
			// Uses fresh default options, so no filter of a caller narrows the listed versions.
			final List<ProjectSettingsData> projSettings = schema.lookupAllProjectSettings(
				options, dataDomainId, projId, Optional.empty(), OptionalInt.empty(), userPermissions, true
			);

			// Convert the project settings data objects to stored project data objects:
			final List<IStoredProjectData> projData = getStoredProjectData(session, schema, projSettings, options);

			// Make the file IDs available from the stored project data objects:
			final HashMap<Integer, ProjectSettingsData> projSettingsByVersion = new HashMap<>();
			// Maps each version number to its settings row, used below to find that version's OBK
			// file ID.
			for (final ProjectSettingsData projSetting : projSettings) {
				projSettingsByVersion.put(projSetting.version.version, projSetting);
			}

			// Create a ProjectBackup object for each version of the project:
			final List<ProjectBackup> projBackup = new ArrayList<>();
			for (final IStoredProjectData data : projData) {
				final ProjectSettingsData projSetting = projSettingsByVersion.get(data.getProjectVersion());
				Path obkPath = buildProjectFilePath(projSetting.version.obk_file_id);

				if (session instanceof IServerSession) {
					// Copy the project file from the permanent project store to the session directory:
					final Path tmpPath = ((IServerSession)session).getNewTemporaryFilePath(SCFileType.Project, Optional.of(".obk"));
					try {
						Files.copy(obkPath, tmpPath);
						obkPath = tmpPath;
					}
					catch (IOException exc) {
						throw new ProjectStoreIOException(exc, "failed to copy project file to session directory");
					}
				}

				projBackup.add(new ProjectBackup(data, obkPath));
			}

			return projBackup;
		}
		catch (ArgumentException exc) {
			throw ProjectBackupException.get(exc);
		}
		catch (PermissionDeniedException exc) {
			throw ProjectBackupException.get(exc);
		}
		catch (ProjectStoreIOException exc) {
			throw ProjectBackupException.get(exc);
		}
	}

	/**
	 * Turns project settings rows into IStoredProjectData snapshots; each anonymous object
	 * captures its values when built and later calls only return them. Raw types bridge the
	 * untyped address type list and contact map returned by the schema.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<IStoredProjectData> getStoredProjectData(ISession session, ProjectSchema schema, List<ProjectSettingsData> projSettings, ListProjectsOptions options)
	throws ProjectDatabaseException {

		final List<IStoredProjectData> result = new ArrayList<>();
		final Map<Object, String> priceListIdsCache = new HashMap<>();
		// The null key stands for a version without a price list and maps to the empty string, so
		// such versions need no lookup.
		priceListIdsCache.put(null, ""); // no price list
		for (final ProjectSettingsData projSetting : projSettings) {
			// Split this up into three different objects, each of which carrying a different part of the project information:
			final ProjectData project = projSetting.project;
			final VersionData version = projSetting.version;
			final SettingsData settings = projSetting.settings;

			// Determine whether the project has a project number scheme:
			final boolean pns = projSetting.pnsDBID != null;

			// Determine the set of addresses and contact records, if any:
			final Collection<AddressData> addresses; // the set of addresses of the project
			final Map allContacts; // the contact records of the addresses
			if (version.addr_set_id == null) { // addresses where not stored
				addresses = Immutable.emptyList();
				allContacts = new HashMap<>();
			}
			else { // load addresses
				final int addrSetId = version.addr_set_id;
				final List resultAddrTypes = options.getResultAddressTypes();
				// An empty list of result address types is passed as an empty set, since
				// EnumSet.copyOf throws on an empty list that is not an EnumSet.
				final Set addrTypes = resultAddrTypes.isEmpty() ? Collections.emptySet() : EnumSet.copyOf(resultAddrTypes);
				addresses = schema.lookupSetOfAddresses(addrSetId, addrTypes);
				allContacts = schema.lookupAddressSetContacts(addrSetId, addrTypes);
			}

			// Check if there must be contact information for each of the addresses:
			for (final AddressData address : addresses) {
				final Integer contactSetId = address.contact_set_id;
				// A missing contact set is logged and filled with an empty list, so
				// ProjectSettings finds an entry for every referenced contact set.
				if (contactSetId != null && !allContacts.containsKey(contactSetId)) {
					log().warn("no contact found for contact set ID %d in address %d", contactSetId, address.id);
					allContacts.put(contactSetId, Immutable.emptyList());
				}
			}

			// Get the name of the price list:
			String plstId = priceListIdsCache.get(version.plst_dbid);
			// Price list IDs are cached per call by database ID, so many versions on one price
			// list cost a single lookup.
			if (plstId == null) {
				plstId = schema.lookupPriceListId(version.plst_dbid);
				priceListIdsCache.put(version.plst_dbid, plstId);
			}
			final String _plstId = plstId;

			final URI uri = (new ProjectURI(session, project, version)).encode();
			final ProjectSettings projSettingData = new ProjectSettings(pns, settings, addresses, allContacts);
			final LockStatus lockStatus = project.getLockStatus();
			result.add(new IStoredProjectData() {
				@Override
				public String getProjectGroup() {
					return project.proj_group;
				}

				@Override
				public UUID getProjectId() {
					return project.proj_id;
				}

				@Override
				public int getProjectVersion() {
					return version.version;
				}

				@Override
				public URI getURI() {
					return uri;
				}

				@Override
				public Instant getCreateDate() {
					return project.ctime;
				}

				@Override
				public Instant getLastModifiedDate() {
					return version.mtime;
				}

				@Override
				public String getPriceList() {
					return _plstId;
				}

				@Override
				public ProjectState getProjectState() {
					return version.proj_state;
				}

				@Override
				public IProjectSettings getProjectSettings() {
					return projSettingData;
				}

				@Override
				public String getCreatedByUser() {
					return project.created_by;
				}

				@Override
				public String getModifiedByUser() {
					return version.modified_by;
				}

				@Override
				public LockStatus getLockStatus() {
					return lockStatus;
				}

				@Override
				public boolean isAutoDelete() {
					return version.auto_delete;
				}
			});
		}
		return result;
	}

	/**
	 * All entries must describe the same project (group, ID, creation date and creator) with
	 * distinct version numbers, and each must pass the single-entry check; the first entry is the
	 * reference for the comparisons.
	 */
	private void checkProjectBackup(List<ProjectBackup> projBackup) {
		final Iterator<ProjectBackup> it = projBackup.iterator();
		if (!it.hasNext()) {
			throw new IllegalArgumentException("empty list of project versions");
		}
		final IStoredProjectData p0 = checkProjectBackup(it.next());
		final SortedArraySet<Integer> projVersions = new SortedArraySet<>(projBackup.size());
		projVersions.add(p0.getProjectVersion());
		while (it.hasNext()) {
			final IStoredProjectData p = checkProjectBackup(it.next());
			if (!p.getProjectGroup().equals(p0.getProjectGroup())) {
				throw new IllegalArgumentException("project group mismatch");
			}
			if (!p.getProjectId().equals(p0.getProjectId())) {
				throw new IllegalArgumentException("project ID mismatch");
			}
			if (!p.getCreateDate().equals(p0.getCreateDate())) {
				throw new IllegalArgumentException("create date mismatch");
			}
			if (!p.getCreatedByUser().equals(p0.getCreatedByUser())) {
				throw new IllegalArgumentException("created-by user mismatch");
			}
			// add returns false when the version number is already in the set.
			if (!projVersions.add(p.getProjectVersion())) {
				throw new IllegalArgumentException("duplicate project version");
			}
		}
	}

	/**
	 * Checks one backup entry: its OBK file must be a regular file, and its data needs a group, a
	 * non-nil ID, a positive version, the required dates and state, normalized keywords, at most
	 * one address per type and valid addresses. Returns the data for the list-level checks.
	 */
	private IStoredProjectData checkProjectBackup(ProjectBackup projVersBackup) {
		if (projVersBackup == null) {
			throw new NullArgumentException("projVersBackup");
		}
		final Path obkPath = projVersBackup.getOBKPath();
		if (!Files.isRegularFile(obkPath)) {
			throw new IllegalArgumentException(String.format(Locale.ROOT, "OBK file '%s' does not exist or is not a regular file", obkPath));
		}
		final IStoredProjectData projData = projVersBackup.getProjectData();
		if (projData.getProjectGroup().isEmpty()) {
			throw new IllegalArgumentException("project group missing");
		}
		if (egr.generic.Util.gIsNilUUID(Objects.requireNonNull(projData.getProjectId(), "projectId"))) {
			throw new IllegalArgumentException("project ID is NIL");
		}
		if (projData.getProjectVersion() <= 0) {
			throw new IllegalArgumentException("project version is zero or negative");
		}
		Objects.requireNonNull(projData.getCreateDate(), "createDate");
		Objects.requireNonNull(projData.getProjectState(), "projectState");
		Objects.requireNonNull(projData.getLastModifiedDate(), "lastModifiedDate");
		final IProjectSettings settings = projData.getProjectSettings();
		if (!settings.getKeywords().stream().allMatch(Keyword::isNormalizedKeyword)) {
			throw new IllegalArgumentException("invalid keyword");
		}
		Objects.requireNonNull(settings.getProjectDate(), "projectDate");
		final Collection<? extends IAddress> addresses = settings.getAddresses();
		if (hasDuplicate(addresses, IAddress::getAddressType)) {
			throw new IllegalArgumentException("duplicate address type");
		}
		addresses.stream().forEach(ProjectStore::checkAddress);
		return projData;
	}

	/**
	 * An empty code means not set. A country code must be well formed, canonical where the
	 * language subtag registry knows the region, and listed in ISO 3166; a region code needs a
	 * country and must be a known subdivision of it. Contacts must not repeat a contact type.
	 */
	private static void checkAddress(IAddress address) {
		final String countryCode = address.getCountryCode();
		if (!countryCode.isEmpty()) {
			if (!IDCheck.isValidISOCountryCode(countryCode)) {
				throw new IllegalArgumentException("invalid country code");
			}

			final LanguageSubtagRegistry.RegionRecord regionRecord = LanguageSubtagRegistry.getInstance().getRegion(countryCode);
			if (regionRecord != null && !countryCode.equals(regionRecord.getCanonicalSubtag())) {
				// Reject country codes that are not the canonical subtag of their region:
				throw new IllegalArgumentException("non-canonical country code");
			}

			if (!ISO3166.getCountryCodes().contains(countryCode)) {
				throw new IllegalArgumentException("unknown country code");
			}
		}
		final String regionCode = address.getRegionCode();
		if (!regionCode.isEmpty()) {
			if (!IDCheck.isValidRegionCode(regionCode)) {
				throw new IllegalArgumentException("invalid region code");
			}
			if (countryCode.isEmpty()) {
				throw new IllegalArgumentException("region code requires country code");
			}
			if (ISO3166.getSubdivision(countryCode, regionCode) == null) {
				throw new IllegalArgumentException("unknown region for given country");
			}
		}
		final String postalCode = address.getPostalCode();
		if (!postalCode.isEmpty() && !IDCheck.isValidOEX3PostalCode(postalCode)) {
			throw new IllegalArgumentException("invalid postal code");
		}

		if (hasDuplicate(address.getContacts(), IContact::getContactType)) {
			throw new IllegalArgumentException("duplicate contact type");
		}
	}

	/**
	 * Checks whether the elements of an input collection have duplicate property values.
	 *
	 * @param coll
	 * A collection of objects.
	 *
	 * @param f
	 * Input function that extracts an enumeration type value from an element of the collection.
	 *
	 * @return
	 * {@code true} if two or more elements of the collection have the same property value, {@code false}
	 * otherwise.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T, E extends Enum<E>> boolean hasDuplicate(Collection<T> coll, Function<T, E> f) {
		// An empty or single-element collection cannot repeat a value. Example: types [A, B, A]
		// add B as new and then fail to add A again, so the result is true.
		if (coll.size() > 1) {
			final Iterator<T> it = coll.iterator();
			// The raw cast lets the EnumSet be seeded with the first element's value and typed for
			// the remaining adds.
			final EnumSet<E> set = (EnumSet)EnumSet.of(f.apply(it.next()));
			while (it.hasNext()) {
				if (!set.add(f.apply(it.next()))) {
					return true;
				}
			}
		}
		return false;
	}

	private static ILogger log(ISession session) {
		return Logger.get(session, LOG_FACILITY.get());
	}

	/**
	 * Attaches the caller's permissions on each group, and the availability of each of its price
	 * lists, to the returned API objects.
	 */
	private static List<ProjectGroup> convertProjectGroups(UserPermissions userPermissions, List<ProjectGroupData> projGroups) {
		return Immutable.map(projGroups, projGroup -> {
			final Optional<ProjectNumberScheme> numberScheme = convertNullable(projGroup.number_scheme);
			final List<PriceList> priceLists = convertPriceLists(userPermissions, projGroup.price_lists);
			final Flags<Permission> projGroupPermissions = userPermissions.getProjectGroupPermissions(projGroup);
			return new ProjectGroup(projGroup.pgrp_id, projGroup.folder, numberScheme, priceLists, projGroup.permissions, projGroup.simple_names, projGroup.full_names, projGroup.subgroup_titles, Optional.of(projGroupPermissions));
		});
	}

	private static List<PriceList> convertPriceLists(UserPermissions userPermissions, List<PriceListData> priceLists) {
		return Immutable.map(priceLists, priceList -> {
			final Boolean isAvailable = userPermissions.isPriceListAvailable(priceList);
			return new PriceList(priceList.plst_id, priceList.startup, priceList.user_roles, priceList.display_names, Optional.of(isAvailable));
		});
	}

	private static List<ProjectNumberScheme> convertNumberSchemes(List<NumberSchemeData> numberSchemes) {
		return Immutable.map(numberSchemes, ProjectStore::convert);
	}

	private static Optional<ProjectNumberScheme> convertNullable(NumberSchemeData numberScheme) {
		return numberScheme != null ? Optional.of(convert(numberScheme)) : Optional.empty();
	}

	/**
	 * A stored current year becomes an OptionalInt and a null zone ID an empty Optional.
	 */
	private static ProjectNumberScheme convert(NumberSchemeData numberScheme) {
		final OptionalInt currYear = numberScheme.curr_year != null ? OptionalInt.of(numberScheme.curr_year.shortValue()) : OptionalInt.empty();
		return new ProjectNumberScheme(numberScheme.pns_id, numberScheme.pattern, numberScheme.min_value, numberScheme.max_value, numberScheme.next_value, currYear, Optional.ofNullable(numberScheme.zone_id));
	}

	/**
	 * Derives SCRAM-SHA-256 keys: the salted password is an iterated HMAC-SHA256 over the salt
	 * followed by the four-byte block index 1, XOR-combining every round; from it the client key,
	 * hashed into the stored key, and the server key are computed.
	 */
	private static Pair<byte[], byte[]> computePasswordKeys(String password, byte[] salt, int iterCount) {
		final byte[] pwBytes = password.getBytes(StandardCharsets.UTF_8);

		try {
			// Compute the salted password (see RFC 5802):
			final String algorithmName = "HmacSHA256";
			final Mac mac = Mac.getInstance(algorithmName);
			mac.init(new SecretKeySpec(pwBytes, algorithmName));
			mac.update(salt);
			mac.update(new byte[]{ 0, 0, 0, 1 });
			byte[] u = mac.doFinal();
			final byte[] u_ = u.clone();
			// u holds the latest round and u_ the XOR of all rounds; with iterCount 4096 the loop
			// runs 4095 rounds after the first.
			for (int i = 1; i < iterCount; ++i) {
				mac.reset();
				mac.update(u);
				u = mac.doFinal();
				final int n = u_.length;
				for (int j = 0; j < n; ++j) {
					u_[j] ^= u[j];
				}
			}

			// Compute the stored key:
			mac.init(new SecretKeySpec(u_, algorithmName));
			final byte[] clientKey = mac.doFinal("Client Key".getBytes(StandardCharsets.US_ASCII));
			final byte[] storedKey = MessageDigest.getInstance("SHA-256").digest(clientKey);

			// Compute the server key:
			mac.reset();
			// The Mac is still keyed with the salted password, so this second HMAC uses the same
			// key as the client key.
			final byte[] serverKey = mac.doFinal("Server Key".getBytes(StandardCharsets.US_ASCII));

			return new Pair<>(storedKey, serverKey);
		}
		catch (NoSuchAlgorithmException | InvalidKeyException exc) {
			throw new AssertionError(exc);
		}
	}

	/**
	 * Reads a duration property of the session: an absent value gives the default, and an invalid
	 * one is logged at config level and also gives the default.
	 */
	private static Duration getDurationProperty(ISession session, String name, long defaultSeconds) {
		try {
			final Duration duration = Funcs.getDurationProperty(session, name, null);
			if (duration != null) {
				return duration;
			}
		}
		catch (PropertyValueException exc) {
			log(session).config(exc.getMessage());
		}
		return Duration.ofSeconds(defaultSeconds);
	}

	/**
	 * Passes along, together with the group ID, whether that group has a number scheme.
	 */
	private static void setProjectGroup(IProject project, ProjectGroupData projectGroupData) {
		project.setProjectGroup(projectGroupData.pgrp_id, projectGroupData.number_scheme != null);
	}

	/**
	 * Timer callout object of one registered lock; its identity, not just its lock ID, tells
	 * refreshLockCallout whether it is still current.
	 */
	private final class ProjectLock implements ITimerCallout {
		final int projDBID;
		final UUID lockId;

		ProjectLock(int projDBID, UUID lockId) {
			this.projDBID = projDBID;
			this.lockId = lockId;
		}

		@Override
		public Duration timerCallout() {
			return refreshLockCallout(this);
		}
	}

	/**
	 * Per-session auto-save settings and state. lastSaves maps each tracked project to its last
	 * save or load time; only tracked projects are auto-saved, and projectClosed ends the
	 * tracking. As a timer callout it runs periodic saves, as a project listener it reacts to
	 * projects closing.
	 */
	private final class AutoSaveHandler implements ITimerCallout, IProjectListener {
		final UUID sessionId;
		final boolean onSessionClose;
		final boolean onProjectClose;
		final boolean periodical;
		final Duration interval;
		final Duration idleTime;
		final HashMap<ObjectKey, Timestamp> lastSaves = new HashMap<>();

		private ObjectKey m_calloutKey;
		private boolean m_disposed;

		/**
		 * Built from session properties under the auto_save prefix; the interval defaults to 600 s
		 * and the idle time to 10 s, each raised to its minimum if smaller.
		 */
		AutoSaveHandler(ISession session) {
			sessionId = session.getSessionId();
			final String propertyPrefix = "egr.eai.project.store.auto_save.";
			onSessionClose = Funcs.isPropertyTrue(session, propertyPrefix + "on_session_close");
			onProjectClose = Funcs.isPropertyTrue(session, propertyPrefix + "on_project_close");
			periodical = Funcs.isPropertyTrue(session, propertyPrefix + "periodical");
			interval = egr.generic.Util.gMax(getDurationProperty(session, propertyPrefix + "interval", 10 * 60), MIN_AUTO_SAVE_INTERVAL);
			idleTime = egr.generic.Util.gMax(getDurationProperty(session, propertyPrefix + "idle_time", 10), MIN_AUTO_SAVE_IDLE_TIME);
		}

		/**
		 * Used when options change: present options replace the old values, the minimums apply
		 * again, and the tracked save times are copied.
		 */
		AutoSaveHandler(AutoSaveHandler oldAutoSave, AutoSaveOptions options) {
			sessionId = oldAutoSave.sessionId;
			onSessionClose = options.getOnSessionClose().orElse(oldAutoSave.onSessionClose);
			onProjectClose = options.getOnProjectClose().orElse(oldAutoSave.onProjectClose);
			periodical = options.getPeriodical().orElse(oldAutoSave.periodical);
			interval = egr.generic.Util.gMax(options.getInterval().orElse(oldAutoSave.interval), MIN_AUTO_SAVE_INTERVAL);
			idleTime = egr.generic.Util.gMax(options.getIdleTime().orElse(oldAutoSave.idleTime), MIN_AUTO_SAVE_IDLE_TIME);
			lastSaves.putAll(oldAutoSave.lastSaves);
		}

		@Override
		public Duration timerCallout() {
			return autoSaveCallout(this);
		}

		@Override
		public void projectClosed(ObjectKey key) {
			lastSaves.remove(key);
		}

		@Override
		public void aboutToCloseProject(ObjectKey key) {
			ProjectStore.this.aboutToCloseProject(this, key);
		}

		/**
		 * Runs only once per handler; the map entry is removed only while it still maps to this
		 * handler, so disposing an old handler cannot remove its replacement. Each step is wrapped
		 * in Funcs.eCatchAll.
		 */
		void dispose(ISession session) {
			if (m_disposed) {
				return;
			}
			m_disposed = true;
			final ILogger log = log();
			if (!Funcs.eCatchAll(log, () -> m_autoSaves.remove(sessionId, this), Boolean.TRUE)) {
				log.debug("no auto-save handler for session %s", sessionId);
			}
			// m_calloutKey is set only by registerCallbacks of a periodical handler.
			Funcs.eCatchAll(log, () -> m_app.removeTimerCallout(m_calloutKey));
			Funcs.eCatchAll(log, () -> session.getProjectManager().removeListener(this));
		}

		boolean isDisposed() {
			return m_disposed;
		}

		/**
		 * The first delay is the interval minus the age of the oldest tracked save, so a fresh
		 * handler waits a full interval. Example: an interval of 10 minutes and a copied entry 4
		 * minutes old give 6 minutes.
		 */
		void registerCallbacks(ISession session) {
			registerSessionCallbacks(session);
			if (periodical) {
				// Compute how long until the first auto-save:
				Duration interval = this.interval;
				final Optional<Timestamp> earliestSave = lastSaves.values().stream().min(Timestamp::compareTo);
				if (earliestSave.isPresent()) {
					interval = interval.minus(earliestSave.get().until(Timestamp.now()));
				}
				m_calloutKey = m_app.registerTimerCallout(this, interval, "egr.eai.project.store.auto-save");
			}
		}

		void registerSessionCallbacks(ISession session) {
			// Called when the session is opened and when it is resumed:
			session.getProjectManager().addListener(this);
		}

		/**
		 * Reports the effective values, so every field of the returned options is present.
		 */
		AutoSaveOptions toOptions() {
			final AutoSaveOptions options = new AutoSaveOptions();
			options.setOnSessionClose(Optional.of(onSessionClose));
			options.setOnProjectClose(Optional.of(onProjectClose));
			options.setPeriodical(Optional.of(periodical));
			options.setInterval(Optional.of(interval));
			options.setIdleTime(Optional.of(idleTime));
			return options;
		}
	}

	/**
	 * State kept between the two SCRAM steps of one session: the user record with its keys and
	 * both first messages, needed to rebuild the AuthMessage.
	 */
	private static final class AuthState {
		UserInfoData userInfo;
		ClientFirstMessage clientFirstMessage;
		ServerFirstMessage serverFirstMessage;
	}

	/**
	 * Creates the store: checks the required collaborators, constructs it and runs initialize()
	 * before handing it out, so callers never see a store that is not yet listening to sessions.
	 */
	public static class Factory extends ProjectStoreFactory {
		@Override
		protected IProjectStore _newInstance(IApplication app, ISessionManager sessionMng, IProjectStoreConfigParams params)
		throws ProjectStoreInitializationException, ProjectDatabaseException {
			if (app == null) {
				throw new NullArgumentException("app");
			}
			if (sessionMng == null) {
				throw new NullArgumentException("sessionMng");
			}

			final ProjectStore projectStore = new ProjectStore(app, sessionMng, params);
			projectStore.initialize();
			return projectStore;
		}
	}
}
