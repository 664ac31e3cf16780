package egr.eai.impl.project;

import egr.eai.basket.BasketInitializationException;
import egr.eai.basket.BasketSaveOptions;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.UneligiblePricingProcedureException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.events.BasketResetChangedEvent;
import egr.eai.basket.events.BasketSetChangedEvent;
import egr.eai.dsr.IPackageManager;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.DeleteDirectoryVisitor;
import egr.eai.fw.Event;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.IMessageBox;
import egr.eai.fw.ISession;
import egr.eai.fw.IStartupConfig;
import egr.eai.fw.ProductDataLanguageChangeEvent;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.fscache.FileCacheException;
import egr.eai.fw.fscache.FileCacheIOException;
import egr.eai.fw.fscache.FileCacheId;
import egr.eai.fw.fscache.FileCacheNotSupportedException;
import egr.eai.fw.fscache.IFileCache;
import egr.eai.fw.fscache.IFileCacheObject;
import egr.eai.fw.fscache.ISessionFileCache;
import egr.eai.fw.fscache.StoreObjectFlag;
import egr.eai.fw.image.IImage;
import egr.eai.fw.image.IImageFactory;
import egr.eai.fw.image.ImageFactoryNotSupportedException;
import egr.eai.fw.image.ImageFormat;
import egr.eai.gf.Hierarchy;
import egr.eai.gf.IGFContext;
import egr.eai.gf.IGFPlanningContext;
import egr.eai.gf.events.GFResetChangedEvent;
import egr.eai.gf.events.GFSetChangedEvent;
import egr.eai.impl.project.store.ProjectURI;
import egr.eai.ofml.IOFMLManager;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntimeError;
import egr.eai.ofml.ObjectPath;
import egr.eai.product.catalog.ICatalogManager;
import egr.eai.project.IPEContainer;
import egr.eai.project.IProject;
import egr.eai.project.IProjectSettings;
import egr.eai.project.IUpdateProjectDataTransaction;
import egr.eai.project.InconsistentProjectStateException;
import egr.eai.project.InvalidProjectFileException;
import egr.eai.project.ProjectCacheIOException;
import egr.eai.project.ProjectFileAlreadyExistsException;
import egr.eai.project.ProjectFileBackupException;
import egr.eai.project.ProjectFileIOException;
import egr.eai.project.ProjectFileNotFoundException;
import egr.eai.project.ProjectInitializationException;
import egr.eai.project.ProjectState;
import egr.eai.project.ProjectTextType;
import egr.eai.project.events.ProjectClosedEvent;
import egr.eai.project.events.ProjectEvent;
import egr.eai.project.events.ProjectLanguageChangeEvent;
import egr.eai.project.events.ProjectLoadedEvent;
import egr.eai.project.events.ProjectNameChangedEvent;
import egr.eai.project.events.ProjectResetChangedEvent;
import egr.eai.project.events.ProjectSavedEvent;
import egr.eai.project.events.ProjectSetChangedEvent;
import egr.eai.project.events.ProjectSpecificEvent;
import egr.eai.project.store.IProjectStore;
import egr.eai.project.store.LockStatus;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.types.FormattedText;
import egr.eai.types.Property;
import egr.eai.util.DelegatingEventListener;
import egr.eai.util.Funcs;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.eai.util.MessageBox;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Progress;
import egr.eai.util.Translator;
import egr.eai.util.WaitCursor;
import egr.eai.util.xml.XML;
import egr.eai.util.xml.XMLWriter;
import egr.eai.xml.ElementFormat;
import egr.epr.LanguageTag;
import egr.generic.CType;
import egr.generic.Digest;
import egr.generic.DispRef;
import egr.generic.FileFormatException;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.LanguageMap;
import egr.generic.LanguageTags;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.ObjectKey;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.io.MemoryInputStream;
import egr.generic.io.MemoryOutputStream;
import egr.generic.io.MemoryStreamBuffer;
import egr.generic.io.Paths;
import egr.generic.zip.ZipArchiveIOException;
import egr.generic.zip.ZipEntry;
import egr.generic.zip.ZipEntryIOException;
import egr.generic.zip.ZipEntryTypeException;
import egr.generic.zip.ZipException;
import egr.generic.zip.ZipFormatException;
import egr.generic.zip.ZipIOException;
import egr.generic.zip.ZipReader;
import egr.generic.zip.ZipWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class Project implements IProject {
	private final ISession m_session;
	private final ProjectManager m_projMng;
	private final IStartupConfig m_startup;
	private final ObjectKey m_key;
	/**
	 * Forwards session events of the five listed classes to handleEvent. It is registered in the
	 * private constructor and disposed last in dispose, or at once when a constructor fails.
	 */
	private final DelegatingEventListener<Event> m_eventListener;
	private final ProjectSettings m_settings;
	private final DispRef<IOFMLManager> m_ofmlMng;
	/**
	 * Working directory where zip entries are extracted and where saves stage their files before
	 * zipping. dispose deletes it unless finishSuspend has set it to null first, which keeps it
	 * for the resumed project.
	 */
	private Path m_tmpDir;
	/**
	 * Stays null until one of the initialize methods runs; both refuse to run when it is already
	 * set.
	 */
	private DispRef<IBasket> m_basket;
	/**
	 * Cached change flags whose OR decides when ProjectSetChangedEvent and
	 * ProjectResetChangedEvent are posted; they are also written to and restored from the suspend
	 * state.
	 */
	private boolean m_planningChanged, m_basketChanged, m_settingsChanged;
	private boolean m_disposed;
	/**
	 * Key of the pending idle callout; while it is non-null, notifySettingsChanged registers
	 * nothing more, so a burst of settings changes becomes one callout.
	 */
	private ObjectKey m_settingsChangedCallout;
	/**
	 * Set by _saveAs when it exports an FML file, and restored from suspend state; while set,
	 * _save may write a plain scene file instead of a zip, and prepareSuspend refuses to run.
	 */
	private boolean m_fmlImported;
	private boolean m_envImported;
	/**
	 * Set when a loaded file could not be fully recovered; cleared by initialize and by every
	 * successful save.
	 */
	private boolean m_autoSaveDisabled;
	/**
	 * Whether the loaded zip actually contained a scene or environment entry; mustSaveFml and
	 * mustSaveEnv use these to keep saving them.
	 */
	private boolean m_fmlLoadedFromProj;
	private boolean m_envLoadedFromProj;
	/**
	 * Empty means the project belongs to no group; getURI and writeProjectState branch on that.
	 */
	private String m_group = "";
	private boolean m_groupHasPNS;
	private UUID m_id;
	/**
	 * Zero means no version; setProjectVersion accepts only positive values and only once a group
	 * is set.
	 */
	private int m_version;
	private Path m_path;
	/**
	 * Explicit URI; when null, getURI derives one from group, version and path.
	 */
	private URI m_uri;
	/**
	 * Cached first entry of getEffectiveLanguages, recomputed whenever the language tags change.
	 */
	private String m_lang = "";
	/**
	 * Empty tags mean the project follows the session's product data languages, which is why
	 * handleEvent forwards session language changes only in that case.
	 */
	private LanguageTags m_languages = LanguageTags.EMPTY;
	private LanguageList m_langCodes = LanguageList.EMPTY;
	private Instant m_createDate, m_lastModDate;
	private String m_priceList = "";
	private ProjectState m_projState = ProjectState.Undefined;
	/**
	 * URIs whose cache objects this project has locked; each one is unlocked in dispose.
	 */
	private final HashSet<URI> m_lockedObjects = new HashSet<>();
	/**
	 * Raw cache ids locked through storeRawObject or addLockedObject; unlocked in dispose like the
	 * URIs.
	 */
	private final HashSet<FileCacheId> m_lockedRawObjects = new HashSet<>();
	/**
	 * Named object URIs written into the meta information and the suspend state; their cache
	 * objects are added to the zip on save.
	 */
	private final HashMap<String, URI> m_persistentURIs = new HashMap<>();
	/**
	 * NIL_UUID means no project store lock is held, so dispose has nothing to release.
	 */
	private UUID m_lockId = Util.NIL_UUID;
	/**
	 * Fixed entry names inside the project zip; the same names are used for the files in the
	 * temporary directory.
	 */
	private static final String FML_FILE_NAME = "1.fml";
	private static final String ENV_FILE_NAME = "1.env";
	private static final String BASKET_FILE_NAME = "1.bsk";
	private static final String META_INF_FILE_NAME = "metainf.xml";

	/**
	 * Creates a new, unsaved project with a fresh random id, creation time and temporary
	 * directory.
	 */
	Project(ProjectManager aProjMng, IStartupConfig aStartup)
	throws ProjectInitializationException {
		this(aProjMng.getSession(), aProjMng, aStartup, ObjectKey.newKey());
		try {
			m_id = UUID.randomUUID();

			ISession session = aProjMng.getSession();
			// With this session property set, the session's current product data languages are
			// fixed into the project; otherwise the tags stay empty and the project keeps
			// following the session.
			if (Boolean.TRUE.equals(session.getSessionProperty("egr.eai.project.auto_init_languages"))) {
				LanguageList langCodes = session.getLocale().getEffectiveProductDataLanguages();
				m_languages = LanguageTags.fromStrings(langCodes.iterator());
				m_langCodes = langCodes;
			}
			// Takes the first effective code, either the fixed list or the session's list, so that
			// list must not be empty.
			m_lang = getEffectiveLanguages().get(0);

			m_createDate = Instant.now();
			m_lastModDate = m_createDate;

			// The temporary directory must exist before any save or load; notifyPathChanged then
			// posts a name event although the path is still null.
			initEmptyProjectDir();
			notifyPathChanged();
		}
		catch (Throwable e) {
			// A constructor that throws yields no object whose dispose could free the OFML manager
			// and the registered listener, so they are released here before the original exception
			// is rethrown.
			Util.gCatchAll(e, m_ofmlMng::dispose);
			Util.gCatchAll(e, m_eventListener::dispose);
			throw e;
		}
	}

	/**
	 * Rebuilds a suspended project from project_<key>.state in aStateDir; the basket state is read
	 * later by loadBasketState.
	 */
	Project(ProjectManager aProjMng, IStartupConfig aStartup, Path aStateDir,
			ObjectKey aKey)
	throws ProjectCacheIOException, InvalidProjectFileException {
		this(aProjMng.getSession(), aProjMng, aStartup, aKey);
		try {
			// The file name depends on aKey, which the delegated constructor has already stored in
			// m_key.
			Path stateFile = buildStateFilePath(aStateDir, "project");
			try (InputStream is = Files.newInputStream(stateFile)) {
				readProjectState(stateFile.toString(), is);
			}
			catch (IOException e) {
				throw new ProjectCacheIOException(e, "failed to open saved project state");
			}
			catch (XMLStreamException | XMLSchemaException e) {
				throw new InvalidProjectFileException(e, "failed to reload project state");
			}
		}
		catch (Throwable e) {
			Util.gCatchAll(e, m_ofmlMng::dispose);
			Util.gCatchAll(e, m_eventListener::dispose);
			throw e;
		}
	}

	/**
	 * Common setup for both public constructors: resolves the startup config, falling back to the
	 * session's when aStartup is null, and creates listener, settings and OFML manager.
	 */
	private Project(
			ISession aSession, ProjectManager aProjMng, IStartupConfig aStartup,
			ObjectKey aKey) {
		m_session = aSession;
		m_projMng = aProjMng;
		m_startup = aStartup != null ? aStartup : aSession.getSessionStartupConfig();
		m_key = aKey;
		m_eventListener = new DelegatingEventListener<>(
			this::handleEvent,
			ProductDataLanguageChangeEvent.class,
			GFSetChangedEvent.class,
			GFResetChangedEvent.class,
			BasketSetChangedEvent.class,
			BasketResetChangedEvent.class
		);
		// When creating the settings or the OFML manager fails, the listener is disposed so it
		// does not stay registered with the session.
		try {
			m_eventListener.register(m_session);
			m_settings = new ProjectSettings(this);
			m_ofmlMng = m_projMng.newOFMLManagerInstance(this);
		}
		catch (Throwable e) {
			Util.gCatchAll(e, m_eventListener::dispose);
			throw e;
		}
	}

	@Override
	public String getProjectGroup() {
		return m_group;
	}

	@Override
	public UUID getProjectId() {
		return m_id;
	}

	@Override
	public int getProjectVersion() {
		return m_version;
	}

	/**
	 * An explicit URI wins. Otherwise a group project yields an encoded ProjectURI only once its
	 * version is non-zero, and a project without a group yields its path URI. Example: group "g"
	 * with version 0 gives null, the same group with version 3 gives the encoded URI, and no group
	 * and no path also gives null.
	 */
	@Override
	public URI getURI() {
		URI uri = m_uri;
		if (uri == null) {
			if (!m_group.isEmpty()) {
				if (m_version != 0)
					uri = new ProjectURI(m_session, m_group, m_id, m_version).encode();
			}
			else if (m_path != null)
				uri = m_path.toUri();
		}
		return uri;
	}

	public Instant getCreateDate() {
		return m_createDate;
	}

	public Instant getLastModifiedDate() {
		return m_lastModDate;
	}

	@Override
	public String getPriceList() {
		return m_priceList;
	}

	@Override
	public ProjectState getProjectState() {
		return m_projState;
	}

	@Override
	public IProjectSettings getProjectSettings() {
		checkDisposed();
		return m_settings;
	}

	@Override
	public ISession getSession() {
		return m_session;
	}

	@Override
	public ObjectKey getProjectKey() {
		return m_key;
	}

	public IUpdateProjectDataTransaction newUpdateTransaction() {
		return new UpdateTransaction();
	}

	public Path getPath() {
		return m_path;
	}

	@Deprecated
	public String getLanguage() {
		return m_lang;
	}

	@Override
	public LanguageTags getLanguages() {
		return m_languages;
	}

	/**
	 * Events are posted only on a real change. The ISO codes drop the default entry, and an empty
	 * tag list makes getEffectiveLanguages fall back to the session again.
	 */
	public void setLanguages(List<LanguageTag> aTags) {
		LanguageTags tags = LanguageTags.of(aTags);
		if (!m_languages.equals(tags)) {
			m_languages = tags;
			m_langCodes = Util.gToISO2LanguageList(m_languages).withoutDefault();
			m_lang = getEffectiveLanguages().get(0);
			postEvent(ProjectLanguageChangeEvent::new);
		}
	}

	/**
	 * Returns the project's own codes when present, otherwise the session locale's current product
	 * data languages, so the result can change with the session.
	 */
	public LanguageList getEffectiveLanguages() {
		LanguageList langCodes = m_langCodes;
		if (langCodes.isEmpty())
			langCodes = m_session.getLocale().getEffectiveProductDataLanguages();
		return langCodes;
	}

	public boolean isClosed() {
		return m_disposed;
	}

	public boolean isReadOnly() {
		return false;
	}

	/**
	 * Queries the live planning and basket state instead of the cached flags, but uses the
	 * settings flag as stored.
	 */
	@Override
	public boolean isChanged() {
		checkDisposed();
		return isPlanningChanged() || isBasketChanged() || m_settingsChanged;
	}

	public boolean isAutoSaveDisabled() {
		return m_autoSaveDisabled;
	}

	@Override
	public void setProjectGroup(String aProjGroup, boolean aHasPNS) {
		if (aProjGroup == null)
			throw new NullArgumentException("projGroup");

		if (!IDCheck.isValidProjectGroup(aProjGroup))
			throw new IllegalArgumentException("invalid project group");

		m_group = aProjGroup;
		m_groupHasPNS = aHasPNS;
		m_uri = null;
	}

	/**
	 * Resets group and version, so getURI falls back to an explicit URI or the path.
	 */
	public void setProjectId(UUID aProjId) {
		if (aProjId == null)
			throw new NullArgumentException("projId");

		m_id = aProjId;
		m_group = "";
		m_version = 0;
	}

	@Override
	public void setProjectVersion(int aVersion) {
		if (aVersion <= 0)
			throw new IllegalArgumentException("project version must be positive");

		if (m_group.isEmpty())
			throw new IllegalStateException("cannot set version unless group has been set");

		m_version = aVersion;
	}

	/**
	 * A non-null URI detaches the project from its group and version; a null URI only drops the
	 * explicit URI, so getURI derives one again.
	 */
	public void setURI(URI aURI) {
		if (aURI != null) {
			if ("pst".equals(aURI.getScheme()))
				throw new IllegalArgumentException("URI scheme must not be 'pst'");
			m_group = "";
			m_version = 0;
		}
		m_uri = aURI;
	}

	@Override
	public void setPriceList(String aPriceList) {
		if (aPriceList == null)
			throw new NullArgumentException("priceList");

		m_priceList = aPriceList;
	}

	/**
	 * The read-only check runs before the null check, so a read-only property rejects even a null
	 * state; settings are notified only when the state really changes.
	 */
	public void setProjectState(ProjectState aState)
	throws ReadOnlyPropertyException {
		m_settings.checkCanSetProperty("projectState");

		if (aState == null)
			throw new NullArgumentException("state");

		if (m_projState != aState) {
			m_projState = aState;
			m_settings.notifyChanged(this);
		}
	}

	public IStartupConfig getStartupConfig() {
		return m_startup;
	}

	public IPackageManager getPackageManager() {
		return m_startup.getPackageManager();
	}

	public ICatalogManager getCatalogManager() {
		return m_startup.getCatalogManager();
	}

	public IOFMLManager getOFMLManager() {
		return m_ofmlMng.get();
	}

	public IBasket getBasket() {
		checkDisposed();
		return this.m_basket.get();
	}

	public void activate() {
	}

	/**
	 * Does nothing on a project that is already closed. The closed event is posted after dispose,
	 * which works because postEvent needs only the session and the key.
	 */
	@Override
	public void close() {
		if (!m_disposed) {
			ProjectManager projMng = m_projMng;

			if (!projMng.canProjectBeClosed(this))
				throw new IllegalStateException("cannot close current project");

			projMng.notifyAboutToCloseProject(this);
			dispose();
			postEvent(ProjectClosedEvent::new);
		}
	}

	/**
	 * Stops the auto-save timer and tells the manager before writing, so no auto-save runs during
	 * the save.
	 */
	public void save(BasketSaveOptions aBskSaveOpts)
	throws ArgumentException, FileCacheException, ProjectFileBackupException,
			ProjectFileIOException, ProjectCacheIOException,
			ProjectFileAlreadyExistsException, InconsistentProjectStateException {
		checkDisposed();
		try (WaitCursor wc = new WaitCursor(m_session)) {
			m_projMng.stopAutoSaveTimer();
			m_projMng.notifyAboutToSaveProject(this);
			_save(aBskSaveOpts);
			m_projMng.startAutoSaveTimer();
		}
	}

	@Override
	public void saveAs(Path aPath, BasketSaveOptions aBskSaveOpts)
	throws ArgumentException, FileCacheException, ProjectFileBackupException,
			ProjectFileIOException, ProjectCacheIOException,
			ProjectFileAlreadyExistsException, InconsistentProjectStateException {
		checkDisposed();
		try (WaitCursor wc = new WaitCursor(m_session)) {
			m_projMng.stopAutoSaveTimer();
			m_projMng.notifyAboutToSaveProject(this);
			_saveAs(aPath, aBskSaveOpts);
			m_projMng.startAutoSaveTimer();
		}
	}

	public void revertToSaved() {
		throw new UnsupportedOperationException("not yet implemented");
	}

	/**
	 * Reads the image once for its size and again as raw bytes. The cache URI comes from the MD5
	 * of the contents, so identical files share one entry and one lock.
	 */
	public URI addImageFile(Path aFilePath)
	throws ImageFactoryNotSupportedException, IOException, FileCacheException {
		checkDisposed();

		IImageFactory imgFactory = m_session.getImageFactory();
		IFileCache fileCache = getFileCache();
		IImage img = imgFactory.load(aFilePath, ImageFormat.Any);
		int width = img.getWidth();
		int height = img.getHeight();
		img.dispose();

		byte[] bytes;
		try {
			bytes = Files.readAllBytes(aFilePath);
		}
		catch (OutOfMemoryError e) {
			if (((Files.size(aFilePath) & 0xFFFF_FFFF_8000_0000L) != 0)) {
				// a Java array can't hold 2 GByte or more, so report that specifically
				throw new IOException("cannot read image with size >= 2 GByte");
			}
			throw e;
		}

		URI uri = IFileCache.newImportURI(Digest.md5FromBytes(bytes));

		// Returning early keeps the project from storing and locking the same object twice.
		if (m_lockedObjects.contains(uri)) {
			// already stored in the cache and locked by this project
			return uri;
		}

		// Everything after the last dot becomes the suffix. Example: "plan.v2.png" gives "png" and
		// "README" gives "".
		String fileName = aFilePath.getFileName().toString();
		int i = fileName.lastIndexOf('.');
		String suffix =
			i != -1
			? fileName.substring(i + 1)
			: "";

		LinkedHashMap<String, String> attrs = new LinkedHashMap<>(3);
		attrs.put("width", Integer.toString(width));
		attrs.put("height", Integer.toString(height));
		attrs.put("suffix", suffix);

		// The object is stored locked; recording its URI lets dispose unlock it.
		fileCache.storeObject(
			fileCache.getCacheId(uri), attrs, bytes, StoreObjectFlag.Lock.flags()
		);
		m_lockedObjects.add(uri);

		return uri;
	}

	/**
	 * Returns false without changing anything when the name exists and overwriting is off.
	 * Re-adding the same URI changes nothing. A URI is locked only the first time it enters
	 * m_lockedObjects.
	 */
	public boolean addPersistentObjectURI(
			String aName, URI aURI, boolean aOverwrite)
	throws ArgumentException, FileCacheException {
		checkDisposed();
		if (aName.isEmpty())
			throw new IllegalArgumentException("name: must not be empty");
		if (aURI == null)
			throw new NullArgumentException("uri");
		URI oldURI = m_persistentURIs.get(aName);
		if (!aOverwrite && oldURI != null)
			return false;
		if (oldURI == null || !oldURI.equals(aURI)) {
			// When the cache refuses the lock, the URI is taken out of m_lockedObjects again, so
			// the set lists only objects that are actually locked; the name is then not stored.
			if (m_lockedObjects.add(aURI)) {
				IFileCache fileCache = getFileCache();
				boolean success = false;
				try {
					if (!fileCache.lockObject(fileCache.getCacheId(aURI)))
						throw new ArgumentException("uri", "not cached");
					success = true;
				}
				finally {
					if (!success)
						m_lockedObjects.remove(aURI);
				}
			}
			m_persistentURIs.put(aName, aURI);
		}
		return true;
	}

	public URI getPersistentObjectURI(String aName) {
		checkDisposed();
		if (aName.isEmpty())
			throw new IllegalArgumentException("name: must not be empty");
		return m_persistentURIs.get(aName);
	}

	public boolean removePersistentObjectURI(String aName) {
		checkDisposed();
		if (aName.isEmpty())
			throw new IllegalArgumentException("name: must not be empty");
		return m_persistentURIs.remove(aName) != null;
	}

	public Pair<List<Property>, byte[]> getImageData(URI aURI, OutputStream aImgBuf)
	throws FileCacheException {
		checkDisposed();

		throw new UnsupportedOperationException();
	}

	/**
	 * Zip and XML I/O failures become IOException, and other zip or schema failures become
	 * FileFormatException, both with the path as message.
	 */
	public IPEContainer loadPEContainer(Path aPath)
	throws FileCacheException, FileFormatException, IOException {
		try {
			return new PEContainer(this, aPath);
		}
		catch (ZipIOException | XMLStreamException e) {
			throw new IOException(aPath.toString(), e);
		}
		catch (ZipException | XMLSchemaException e) {
			throw new FileFormatException(aPath.toString(), e);
		}
	}

	@Override
	public void setLockId(UUID aLockId) {
		if (aLockId == null)
			throw new NullArgumentException("lockId");
		m_lockId = aLockId;
	}

	@Override
	public UUID getLockId() {
		return m_lockId;
	}

	/**
	 * Returns null when the application has no project store service or the query fails; the
	 * failure is logged.
	 */
	public LockStatus getLockStatus() {
		try {
			return getApp().getAppService(IProjectStore.class).getLockStatus(this);
		}
		catch (ServiceNotSupportedException e) {
			return null;
		}
		catch (ProjectDatabaseException e) {
			log().err(e, "project lock status check failed");
			return null;
		}
	}

	/**
	 * The lock counts as held only when the store reports a lock with this project's own id. Any
	 * other answer clears m_lockId, so dispose will not try to release a lock this project does
	 * not hold.
	 */
	@Override
	public boolean isLocked() {
		UUID lockId = m_lockId;
		if (!Util.gIsNilUUID(lockId)) {
			try {
				LockStatus lockStatus = getApp().getAppService(IProjectStore.class)
					.getLockStatus(this);
				if (lockStatus == null || !lockStatus.getLockId().equals(lockId)) {
					m_lockId = Util.NIL_UUID;
					return false;
				}
				return true;
			}
			catch (ServiceNotSupportedException e) {
				return false;
			}
			catch (ProjectDatabaseException e) {
				log().err(e, "project lock status check failed");
				return false;
			}
		}
		return false;
	}

	/**
	 * Turns the session's missing-service exception into the cache-specific exception that callers
	 * declare.
	 */
	IFileCache getFileCache() throws FileCacheNotSupportedException {
		try {
			return m_session.getSessionService(ISessionFileCache.class);
		}
		catch (ServiceNotSupportedException e) {
			throw new FileCacheNotSupportedException(
				e, "application doesn't support file system cache"
			);
		}
	}

	boolean groupHasProjectNumberScheme() {
		return m_groupHasPNS;
	}

	/**
	 * Uses m_basket, so an initialize call must have created the basket first; each kind of
	 * failure is mapped to a project exception.
	 */
	void loadBasketState(Path aStateDir)
	throws ProjectInitializationException, InvalidProjectFileException,
			ProjectCacheIOException {
		Path stateFile = buildStateFilePath(aStateDir, "basket");

		try {
			m_basket.get().load(stateFile);
		}
		catch (IOException e) {
			throw new ProjectCacheIOException(e, "failed to open saved basket state");
		}
		catch (BasketInitializationException | FeatureNotEnabledException e) {
			throw new ProjectInitializationException(e, "failed to reload basket state");
		}
		catch (XMLStreamException | XMLSchemaException e) {
			throw new InvalidProjectFileException(e, "failed to reload basket state");
		}
		catch (InconsistentStateException e) {
			throw new InvalidProjectFileException(e, "saved basket state contains inconsistent data");
		}
	}

	/**
	 * A session language change matters only while the project has no languages of its own.
	 * Project-specific events for other projects are dropped by key.
	 */
	void handleEvent(Event aEvent) {
		checkDisposed();

		if (aEvent instanceof ProductDataLanguageChangeEvent) {
			if (m_languages.isEmpty())
				postEvent(ProjectLanguageChangeEvent::new);
		}
		else if (aEvent instanceof ProjectSpecificEvent) {
			ProjectSpecificEvent pse = (ProjectSpecificEvent) aEvent;
			if (!pse.getProjectKey().equals(m_key))
				return;
			Class<?> evtClass = aEvent.getClass();
			if (evtClass == GFSetChangedEvent.class ||
					evtClass == GFResetChangedEvent.class ||
					evtClass == BasketSetChangedEvent.class ||
					evtClass == BasketResetChangedEvent.class) {
				// Only the flag matching the event's source is recomputed; the other flags keep
				// their cached values. Example: everything unchanged, then a BasketSetChangedEvent
				// makes the basket changed, so the OR goes from false to true and
				// ProjectSetChangedEvent is posted; if settings were already changed, no event is
				// posted.
				boolean changed = m_planningChanged | m_basketChanged | m_settingsChanged;
				if (evtClass == GFSetChangedEvent.class ||
						evtClass == GFResetChangedEvent.class) {
					m_planningChanged = isPlanningChanged();
				}
				else {
					m_basketChanged = isBasketChanged();
				}
				boolean newChanged = m_planningChanged | m_basketChanged | m_settingsChanged;
				if (newChanged != changed) {
					if (newChanged)
						postEvent(ProjectSetChangedEvent::new);
					else
						postEvent(ProjectResetChangedEvent::new);
				}
			}
		}
	}

	/**
	 * Each step runs inside eCatchAll, so a failing step is logged and the rest still run; the
	 * finally block marks the project disposed even if logging setup fails.
	 */
	void dispose() {
		if (!m_disposed) {
			try {
				Logger logger = Logger.get(m_session.getApplication(), LOG_FACILITY.get());

				Funcs.eCatchAll(logger, () -> m_projMng.projectDisposed(this));

				Funcs.eCatchAll(logger, () -> {
					try {
						// Only a non-nil id is released; isLocked and finishSuspend reset the id
						// to nil when no release should happen.
						if (!Util.gIsNilUUID(m_lockId)) {
							ISession session = m_session;
							session.getApplication().getAppService(IProjectStore.class).releaseLock(m_lockId);
						}
					}
					catch (ServiceNotSupportedException e) {
						logger.debug(e);
					}
					catch (ProjectDatabaseException e) {
						logger.err(e, "failed to relase project lock");
					}
				});

				Funcs.eCatchAll(logger, () -> {
					try {
						IFileCache fileCache = getFileCache();
						for (URI uri : m_lockedObjects)
							fileCache.unlockObject(fileCache.getCacheId(uri));
						for (FileCacheId rawId : m_lockedRawObjects)
							fileCache.unlockObject(rawId);
					}
					catch (FileCacheNotSupportedException e) {
						/* ignored */
					}
				});

				Funcs.eCatchAll(logger, m_settings::dispose);

				Funcs.eCatchAll(
					logger,
					() -> m_session.removeIdleCallout(m_settingsChangedCallout));

				if (m_basket != null)
					Funcs.eCatchAll(logger, m_basket::dispose);

				// After finishSuspend this is null, so the directory survives for the resumed
				// project.
				if (m_tmpDir != null) {
					Funcs.eCatchAll(logger, () -> deleteDirectory(m_tmpDir));
					m_tmpDir = null;
				}

				Funcs.eCatchAll(logger, m_ofmlMng::dispose);

				Funcs.eCatchAll(logger, m_eventListener::dispose);
			}
			finally {
				m_disposed = true;
			}
		}
	}

	/**
	 * Sets up an empty project in the planning context: clears selection, scene and environment.
	 * With silent set, no ProjectLoadedEvent is posted.
	 */
	void initialize(boolean silent) throws ProjectInitializationException {
		if (m_basket != null || m_disposed)
			throw new IllegalStateException();

		initializeBasket();
		m_autoSaveDisabled = false;

		IGFPlanningContext gfPlanningContext = m_projMng.getGFPlanningContext();
		if (gfPlanningContext != null) {
			try {
				gfPlanningContext.selectObject(null, false);
				gfPlanningContext.clearScene();
				gfPlanningContext.clearEnv();
			}
			catch (OFMLRuntimeError e) {
				throw new ProjectInitializationException(
					e, "failed to create empty project due to an OFML runtime error"
				);
			}
		}

		if (!silent)
			postEvent(ProjectLoadedEvent::new);
	}

	/**
	 * Loads a zip project file. Its entries are extracted into the temporary directory, cached
	 * objects are imported first, then scene, environment, basket and meta information follow,
	 * with progress weighted by entry size.
	 */
	void initialize(Path aPath) throws ProjectFileNotFoundException, InvalidProjectFileException, ProjectFileIOException, ProjectCacheIOException, ProjectInitializationException {
		if (m_basket != null || m_disposed)
			throw new IllegalStateException();

		initializeBasket();
		m_autoSaveDisabled = false;

		// The path is recorded, and a name event posted, before the file is opened, so it stays
		// set even when loading fails.
		setPath(aPath);

		// Only interactive sessions check this in advance; otherwise a missing file fails at
		// newByteChannel and becomes ProjectFileIOException.
		if (m_session.isInteractiveSession() && !Files.exists(aPath)) {
			MsgStr msg = i18n("The project file %1 doesn't exist.");
			MessageBox.information(log(), "", msg.arg(aPath).toString());
			throw new ProjectFileNotFoundException("project file not found: %s", aPath);
		}

		IBasket basket = m_basket.get();
		IGFPlanningContext gfPlanningContext = m_projMng.getGFPlanningContext();
		SeekableByteChannel fc = null;
		ZipReader zif = null;
		long fmlSize, envSize, basketSize, metaInfSize;
		boolean hasFml, hasEnv;
		Path basketPath;
		Progress progress = null;
		double fmlRatio, envRatio, basketRatio, metaInfRatio;
		double fmlEffortRatio, envEffortRatio, basketEffortRatio, metaInfEffortRatio;
		boolean basketWasActive = false;
		try {
			fc = Files.newByteChannel(aPath);
			if (!ZipReader.isZipStream(fc))
				invalidProjectFile(null);

			ArrayList<String> entries = new ArrayList<>();
			zif = new ZipReader(fc, entries);
			// Once the ZipReader owns the channel, fc is cleared so close() shuts the channel down
			// through the reader alone; if the reader's constructor throws, fc is still set and is
			// closed directly.
			fc = null;

			// An archive with a scene.xml entry is treated as a scene rather than a project. The
			// reader is closed and cleared before importing, so the finally block closes nothing
			// twice.
			if (isScene(zif)) {
				if (Funcs.isFeatureEnabled(m_session, "egr.eai.project.ImportFML")) {
					close(fc, zif);
					zif = null;
					importScene(aPath);
				}
				else {
					invalidProjectFile(null);
				}
				return;
			}

			// FML and ENV are weighted by uncompressed size, basket and meta information by
			// compressed size; the numbers only feed the progress ratios.
			fmlSize = getZipEntrySize(zif, FML_FILE_NAME, false);
			envSize = getZipEntrySize(zif, ENV_FILE_NAME, false);
			basketSize = getZipEntrySize(zif, BASKET_FILE_NAME, true);
			metaInfSize = getZipEntrySize(zif, META_INF_FILE_NAME, true);

			// Without a planning context, scene and environment get no weight and, because hasFml
			// and hasEnv then stay false, are never extracted.
			if (gfPlanningContext == null) {
				fmlSize = 0L;
				envSize = 0L;
			}

			// Factors approximate the relative CPU time spent in the activities.
			double fmlEffort = fmlSize * 200.0;
			double envEffort = envSize * 200.0;
			double basketEffort = basketSize * 35.0;
			double metaInfEffort = metaInfSize * 10.0;

			// sizes (extraction) and efforts (loading) share one total scale
			double total = (double) fmlSize + envSize + basketSize + metaInfSize
				+ fmlEffort + envEffort + basketEffort + metaInfEffort;
			// All eight shares divide by one total, so they add up to 1. Example: FML 1000, basket
			// 500, meta information 100 and no environment give a total of 220100; the FML
			// extraction share is about 0.0045, its loading share about 0.909, and the basket's
			// loading share about 0.080.
			fmlRatio = fmlSize / total;
			envRatio = envSize / total;
			basketRatio = basketSize / total;
			metaInfRatio = metaInfSize / total;
			fmlEffortRatio = fmlEffort / total;
			envEffortRatio = envEffort / total;
			basketEffortRatio = basketEffort / total;
			metaInfEffortRatio = metaInfEffort / total;

			if (m_session.isInteractiveSession()) {
				progress = new Progress(getApp());
				progress.start(i18n("Loading project file %1").arg(aPath));
			}

			try {
				// Cache objects go into the file cache before scene and basket are loaded; without
				// a file cache this is only logged.
				extractCachedObjectsFromZip(zif);
			}
			catch (FileCacheNotSupportedException e) {
				log().info("can't read cached objects from project file (file cache not supported)");
			}

			hasFml = fmlSize != 0;
			hasEnv = envSize != 0;

			double done = 0;

			if (hasFml) {
				if (progress != null)
					progress.progress(done, fmlRatio);
				done += fmlRatio;

				// extract returns false when the entry is missing, so hasFml ends up reflecting
				// the archive's content.
				hasFml = extract(zif, FML_FILE_NAME);
			}

			if (hasEnv) {
				if (progress != null)
					progress.progress(done, envRatio);
				done += envRatio;

				hasEnv = extract(zif, ENV_FILE_NAME);
			}

			boolean fullyRecovered = true;
			boolean fmlImportError = false, envImportError = false;

			// The basket stays inactive while scene and basket load. basketWasActive also tells
			// the finally block to reactivate it if loading throws.
			basketWasActive = basket.isActive();
			if (basketWasActive)
				basket.setActive(false);

			List<ObjectPath> sceneObjects = Immutable.emptyList();
			List<ObjectPath> envObjects = Immutable.emptyList();

			if (progress != null)
				progress.progress(done, fmlEffortRatio);
			done += fmlEffortRatio;

			// When there is no scene to load, the planning context is cleared instead of keeping
			// its previous content.
			if (gfPlanningContext != null) {
				if (!hasFml) {
					gfPlanningContext.clearScene();
				}
				else {
					sceneObjects = gfPlanningContext.loadScene(m_tmpDir.resolve(FML_FILE_NAME));
					// A non-empty list of object paths returned by loadScene counts as an import
					// error and makes the load only partly recovered.
					fmlImportError |= !sceneObjects.isEmpty();
				}
			}
			fullyRecovered &= !fmlImportError;
			m_fmlLoadedFromProj = hasFml;

			if (progress != null)
				progress.progress(done, envEffortRatio);
			done += envEffortRatio;

			if (gfPlanningContext != null) {
				if (!hasEnv) {
					gfPlanningContext.clearEnv();
				}
				else {
					envObjects = gfPlanningContext.loadEnv(m_tmpDir.resolve(ENV_FILE_NAME));
					envImportError |= !envObjects.isEmpty();
				}
			}
			fullyRecovered &= !envImportError;
			m_envLoadedFromProj = hasEnv;

			if (progress != null)
				progress.progress(done, basketRatio);
			done += basketRatio;

			// The basket entry is mandatory: a missing one goes through invalidProjectFile, which
			// throws, so the result needs no check.
			extract(zif, BASKET_FILE_NAME);
			basketPath = m_tmpDir.resolve(BASKET_FILE_NAME);

			if (progress != null)
				progress.progress(done, basketEffortRatio);
			done += basketEffortRatio;

			// Every basket failure first shows the warning through basketLoadFailed, then surfaces
			// as the matching project exception.
			try {
				basket.load(basketPath);
			}
			catch (BasketInitializationException | FeatureNotEnabledException e) {
				basketLoadFailed();
				throw new ProjectInitializationException(e, "failed to load basket file");
			}
			catch (XMLStreamException e) {
				basketLoadFailed();
				throw new InvalidProjectFileException(e, "basket file contains invalid XML");
			}
			catch (XMLSchemaException e) {
				basketLoadFailed();
				throw new InvalidProjectFileException(e, "basket file contains invalid data");
			}
			catch (InconsistentStateException e) {
				basketLoadFailed();
				throw new InvalidProjectFileException(e, "basket file contains inconsistent data");
			}
			catch (IOException e) {
				basketLoadFailed();
				throw new ProjectCacheIOException(e, "failed to load basket file");
			}

			ArrayList<ObjectPath> missingBskObjects;
			if (!sceneObjects.isEmpty()) {
				missingBskObjects = processRecoveredSceneObjects(sceneObjects);
				fullyRecovered &= missingBskObjects.isEmpty();
			}
			if (!envObjects.isEmpty()) {
				missingBskObjects = processRecoveredEnvironmentObjects(envObjects);
				fullyRecovered &= missingBskObjects.isEmpty();
			}

			if (basketWasActive) {
				// Cleared before reactivating, so the finally block does not call setActive(true)
				// a second time.
				basketWasActive = false;
				basket.setActive(true);
				try {
					basket.prepare(false);
				}
				catch (OFMLException e) {
					throw new ProjectInitializationException(
						e, "failed to update planning items in basket"
					);
				}
			}

			// Meta information is optional, and read errors are only logged; attributes read
			// before such an error keep their new values.
			ZipEntry ze = zif.getEntry(META_INF_FILE_NAME);
			if (ze != null) {
				try {
					if (progress != null)
						progress.progress(done, metaInfRatio);
					done += metaInfRatio;

					MemoryOutputStream mos = new MemoryOutputStream();
					zif.readEntry(ze, mos);

					if (progress != null)
						progress.progress(done, metaInfEffortRatio);
					done += metaInfEffortRatio;

					MemoryInputStream mis = new MemoryInputStream(mos);
					readMetaInf(mis);
				}
				catch (ZipException e) {
					log().warn(e, "failed to extract meta information from project file");
				}
				catch (XMLStreamException | XMLSchemaException e) {
					log().warn(e, "failed to read project meta information");
				}
				// Runs only when a meta information entry exists, after the cache objects have
				// been extracted, so it can drop names whose objects were not in the file.
				checkPersistentURIs();
			}

			if (progress != null) {
				progress.progress(done, 0.0);
			}

			// A partly recovered project must not be overwritten by auto-save until it has been
			// saved explicitly.
			if (!fullyRecovered) {
				m_autoSaveDisabled = true;
				showRecoverInfo();
			}

			postEvent(ProjectLoadedEvent::new);
		}
		catch (IOException e) {
			if (m_session.isInteractiveSession()) {
				MsgStr msg = i18n("The project file %1 can't be opened for reading.");
				MessageBox.information(log(), "", msg.arg(aPath).toString());
			}
			throw new ProjectFileIOException(e, "can't open project file %s for reading", aPath);
		}
		catch (ZipArchiveIOException e) {
			throw new ProjectFileIOException(e, "XXX");
		}
		catch (ZipFormatException e) {
			throw new InvalidProjectFileException(e, "XXX");
		}
		finally {
			// Reached only when loading threw before the basket was reactivated above.
			if (basketWasActive) {
				// Reactivate the basket.
				basket.setActive(true);
			}
			if (progress != null)
				progress.stop();
			close(fc, zif);
		}

	}

	/**
	 * Coalesces settings changes: while a callout is pending, further notifications register
	 * nothing.
	 */
	void notifySettingsChanged() {
		if (m_settingsChangedCallout == null)
			m_settingsChangedCallout = m_session.registerIdleCallout(this::settingsChangedCallout);
	}

	/**
	 * The caller has already locked aObjectId. If the id is already recorded, the extra lock is
	 * released again, so the project holds one lock per recorded id.
	 */
	void addLockedObject(FileCacheId aObjectId) {
		try {
			IFileCache fileCache = getFileCache();
			if (!m_lockedRawObjects.add(aObjectId))
				fileCache.unlockObject(aObjectId);
		}
		catch (FileCacheNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Writes basket_<key>.state with the complete basket state, then project_<key>.state, into the
	 * absolute aStateDir, and returns the startup config the resumed project will need.
	 */
	IStartupConfig prepareSuspend(Path aStateDir)
	throws ProjectCacheIOException, InconsistentProjectStateException {
		checkDisposed();

		if (!aStateDir.isAbsolute())
			throw new IllegalArgumentException("stateDir: must be absolute");

		// Imported FML or ENV content cannot be carried through suspend state, so this is refused
		// outright.
		if (m_fmlImported || m_envImported)
			throw new IllegalStateException("unable to save state with FML or ENV imported");

		m_projMng.notifyAboutToSaveProject(this);

		// save basket state

		Path basketFile = buildStateFilePath(aStateDir, "basket");
		Path projectFile = buildStateFilePath(aStateDir, "project");

		try {
			// The complete basket state is needed so loadBasketState can rebuild the basket
			// exactly.
			BasketSaveOptions opts = new BasketSaveOptions();
			opts.setSaveCompleteState(true);
			m_basket.get().save(basketFile, opts);
		}
		catch (ArgumentException | UneligiblePricingProcedureException e) {
			throw new AssertionError(e);
		}
		catch (InconsistentStateException e) {
			throw new InconsistentProjectStateException(e, "inconsistent basket state");
		}
		catch (IOException e) {
			throw new ProjectCacheIOException(e, "failed to save %s", basketFile);
		}

		// save project state

		try (XMLWriter xw = new XMLWriter(Files.newOutputStream(projectFile))) {
			writeProjectState(xw);
		}
		catch (IOException e) {
			throw new ProjectCacheIOException(e, "failed to save %s", projectFile);
		}

		return m_startup;
	}

	/**
	 * Clears the temporary directory, the lock records and the lock id before dispose, so the
	 * directory, the cache locks and the store lock stay in place for the project that resumes
	 * from the state files.
	 */
	void finishSuspend() {
		m_tmpDir = null;
		m_lockedObjects.clear();
		m_lockedRawObjects.clear();
		m_lockId = Util.NIL_UUID;
		dispose();
	}

	/**
	 * The state files are only needed once; a failed delete is logged and does not stop the
	 * resume.
	 */
	void finishResume(Path aStateDir) {
		Path basketFile = buildStateFilePath(aStateDir, "basket");
		Path projectFile = buildStateFilePath(aStateDir, "project");

		try {
			Files.delete(basketFile);
		}
		catch (IOException e) {
			log().err(e, "session resume: failed to delete '%s'", basketFile);
		}
		try {
			Files.delete(projectFile);
		}
		catch (IOException e) {
			log().err(e, "session resume: failed to delete '%s'", projectFile);
		}
	}

	/**
	 * Clears the key first so the next notifySettingsChanged can register a new callout.
	 */
	private boolean settingsChangedCallout() {
		m_settingsChangedCallout = null;
		checkDisposed();
		setSettingsChanged(true);
		return false;
	}

	private void basketLoadFailed() {
		repaintViews();
		Notification.warning(
			log(), i18n("The project file could not be loaded\n(fatal error loading basket file).")
		);
	}

	/**
	 * Returns false when the user cancels a dialog. It chooses between writing a plain FML scene
	 * and writing a project zip, and may rename the target when an imported FML project becomes a
	 * zip.
	 */
	private boolean _save(BasketSaveOptions aBskSaveOpts)
	throws ArgumentException, FileCacheNotSupportedException, ProjectFileBackupException,
			ProjectFileIOException, ProjectCacheIOException,
			ProjectFileAlreadyExistsException, InconsistentProjectStateException {
		checkDisposed();

		if (m_path == null)
			throw new IllegalStateException("project has no path");

		Path path = m_path;
		// An imported FML project is saved as FML again unless its path already carries the
		// project suffix.
		boolean asFml = m_fmlImported;
		if (asFml && endsWithProjectSuffix(path))
			asFml = false;

		// Basket articles cannot go into an FML file, so the zip format is forced; an interactive
		// user can cancel, while a non-interactive session switches without asking.
		if (asFml && basketHasBasketArticles()) {
			if (m_session.isInteractiveSession()) {
				// Basket contains items > cannot save as fml-file
				MsgStr msg = i18n("This project contains basket articles which can't be saved as part\nof an FML file. It needs to be saved as an %1 project.");
				msg.arg(getApplicationName());
				if (MessageBox.information(
						log(), "", msg.toString(),
						IMessageBox.Button.Ok, IMessageBox.Button.Cancel,
						IMessageBox.Button.NoButton, 0, 1
					) == IMessageBox.Button.Cancel) {
					return false;
				}
			}
			asFml = false;
		}
		else if (asFml && m_basketChanged && m_session.isInteractiveSession()) {
			// Basket may be changed > cannot save as fml-file
			MsgStr msg = i18n("This project may contain changes which can't be saved as part of\nan FML file. Do you want to save it as an %1 project?");
			msg.arg(getApplicationName());
			IMessageBox.Button answer = MessageBox.question(
					log(), "", msg.toString(),
					IMessageBox.Button.Yes, IMessageBox.Button.No, IMessageBox.Button.Cancel,
					0, 2
				);
			if (answer == IMessageBox.Button.Cancel)
				return false;
			if (answer == IMessageBox.Button.Yes) {
				asFml = false;
			}
		}

		if (m_fmlImported && !asFml && !endsWithProjectSuffix(path)) {
			// .fml -> .<project-suffix>
			String projSfx = m_projMng.getProjectSuffix();
			// Replaces the part after the last dot with the project suffix. Example with suffix
			// "prj": "room.fml" gives "room.prj", "room" gives "room.prj", and ".fml" (dot at
			// index 0) gives ".fml.prj".
			String fileName = path.getFileName().toString();
			int i = fileName.lastIndexOf('.');
			if (i > 0)
				fileName = fileName.substring(0, i+1) + projSfx;
			else
				fileName += "." + projSfx;
			path = path.resolveSibling(fileName);
			// A non-interactive session never overwrites a different existing file; an interactive
			// one asks first.
			if (Files.exists(path)) {
				if (!m_session.isInteractiveSession())
					throw new ProjectFileAlreadyExistsException(path.toString());

				MsgStr msg = i18n("File already exists. Overwrite?");
				if (MessageBox.question(
						log(), "", msg.toString(),
						IMessageBox.Button.Yes, IMessageBox.Button.No, IMessageBox.Button.NoButton,
						0, -1
					) != IMessageBox.Button.Yes) {
					return false;
				}
			}
		}

		try (WaitCursor wc = new WaitCursor(m_session)) {
			if (asFml) {
				IGFPlanningContext gfPlanningContext = m_projMng.getGFPlanningContext();
				// The scene goes to the path itself; the environment goes beside it with the last
				// three characters replaced by "env". Example: "Room.FML" gives "Room.env".
				gfPlanningContext.saveScene(path);
				if (m_envImported && endsWithFml(path)) {
					String fileName = path.getFileName().toString();
					fileName = fileName.substring(0, fileName.length()-3) + "env";
					gfPlanningContext.saveEnv(path.resolveSibling(fileName));
				}
			}
			else {
				Progress progress = null;
				try {
					if (m_session.isInteractiveSession()) {
						progress = new Progress(getApp());
						progress.start(i18n("Saving project file %1").arg(path));
					}
					List<FileName> files = saveToTmp(progress, aBskSaveOpts);
					makeProjectFile(path, progress, files);
					// Once the imported project has been written as a zip, it stops being an
					// import and takes the zip's path.
					if (m_fmlImported) {
						m_fmlImported = m_envImported = false;
						setPath(path);
					}
				}
				finally {
					if (progress != null)
						progress.stop();
				}
			}
		}

		m_autoSaveDisabled = false;
		postEvent(ProjectSavedEvent::new);
		return true;
	}

	/**
	 * The target's suffix picks the format: the project suffix means a zip, ".fml" means an FML
	 * export that needs a planning context, and any other suffix keeps the current import flags.
	 */
	private void _saveAs(Path aPath, BasketSaveOptions aBskSaveOpts)
	throws ArgumentException, FileCacheNotSupportedException, ProjectFileBackupException,
			ProjectFileIOException, ProjectCacheIOException,
			InconsistentProjectStateException {
		if (Paths.gIsEmptyPath(aPath))
			throw new IllegalArgumentException("path: must not be empty");

		IGFPlanningContext gfPlanningContext = m_projMng.getGFPlanningContext();
		Path path = aPath;
		boolean asFml = m_fmlImported, saveEnv = m_envImported;
		if (endsWithProjectSuffix(path)) {
			// project suffix: save normally
			asFml = saveEnv = false;
		}
		else if (endsWithFml(path)) {
			// -> *.fml: export
			if (gfPlanningContext == null)
				throw new ArgumentException("path", "saving as FML as indicated by suffix of path is not supported");
			// An FML export also writes the environment beside the scene.
			saveEnv = asFml = true;
		}

		// A missing directory is only reported to the user; the save still proceeds.
		if (m_session.isInteractiveSession() && !Files.isDirectory(path.getParent())) {
			MessageBox.information(log(), "", i18n("Directory doesn't exist.").toString());
		}

		try (WaitCursor wc = new WaitCursor(m_session)) {
			if (asFml) {
				if (gfPlanningContext == null)
					throw new AssertionError();

				gfPlanningContext.saveScene(path);

				if (saveEnv && endsWithFml(path)) {
					String fileName = path.getFileName().toString();
					gfPlanningContext.saveEnv(
						path.resolveSibling(fileName.substring(0, fileName.length()-3) + "env"));
				}
			}
			else {
				Progress progress = null;
				try {
					if (m_session.isInteractiveSession()) {
						progress = new Progress(getApp());
						progress.start(i18n("Saving project file %1").arg(path));
					}
					List<FileName> files = saveToTmp(progress, aBskSaveOpts);
					makeProjectFile(path, progress, files);
				}
				finally {
					if (progress != null)
						progress.stop();
				}
			}
		}

		// Path and format flags are updated only after writing succeeded, so later save() calls
		// reuse the format chosen here.
		setPath(path);
		m_fmlImported = asFml;
		m_envImported = saveEnv;
		m_autoSaveDisabled = false;

		postEvent(ProjectSavedEvent::new);
	}

	private void checkDisposed() {
		if (m_disposed)
			throw new ObjectDisposedException(this);
	}

	private IApplication getApp() {
		return m_session.getApplication();
	}

	private ILogger log() {
		return Logger.get(m_session, LOG_FACILITY.get());
	}

	private void initializeBasket() throws ProjectInitializationException {
		try {
			m_basket = m_projMng.newBasketInstance(this, m_ofmlMng.get());
		}
		catch (BasketInitializationException e) {
			throw new ProjectInitializationException(e, "failed to initialize basket");
		}
	}

	/**
	 * Creates a uniquely named directory under the manager's base directory; without a base
	 * directory the project cannot be created.
	 */
	private void initEmptyProjectDir() throws ProjectInitializationException {
		Path baseDir = m_projMng.getTmpDir();
		if (baseDir == null)
			throw new ProjectInitializationException("no base directory for temporary project directories");
		try {
			m_tmpDir = Files.createTempDirectory(baseDir, "eai_proj");
		}
		catch (IOException e) {
			throw new ProjectInitializationException(e, "failed to create temporary project directory");
		}
	}

	/**
	 * A failure is only logged, so dispose and the other callers keep going.
	 */
	private void deleteDirectory(Path path) {
		try {
			Files.walkFileTree(path, new DeleteDirectoryVisitor(log()));
		}
		catch (IOException e) {
			log().warnp(e, "delete of directory '%s' failed", path);
		}
	}

	/**
	 * Writes the scene, the environment and the basket into the temporary directory and returns
	 * their entry names sorted for the zip; path tracks the file currently being written so an I/O
	 * failure names it.
	 */
	private List<FileName> saveToTmp(Progress aProgress, BasketSaveOptions aBskSaveOpts)
	throws ArgumentException, ProjectCacheIOException, InconsistentProjectStateException {
		Path path = null;
		try {
			ArrayList<FileName> files = new ArrayList<>();
			IBasket basket = m_basket.get();
			IGFPlanningContext gfPlanningContext = m_projMng.getGFPlanningContext();

			// Set before the basket is saved and before makeProjectFile serializes the meta
			// information, so the stored modification time is this save's time.
			m_lastModDate = Instant.now();

			// Progress steps add up with makeProjectFile's to 1. Scene 0.2 and environment 0.2 are
			// taken from the basket's 0.9, leaving 0.5; makeProjectFile adds 0.02 + 0.02 + 0.02 +
			// 0.04 = 0.1. Without scene and environment the basket gets the whole 0.9.
			double fmlStepRatio = 0.2, envStepRatio = 0.2, bskStepRatio = 0.9;

			if (gfPlanningContext != null && mustSaveFml()) {
				addFileName(files, FML_FILE_NAME, false);
				path = m_tmpDir.resolve(FML_FILE_NAME);
				if (aProgress != null)
					aProgress.incrProgress(fmlStepRatio);
				bskStepRatio -= fmlStepRatio;
				gfPlanningContext.saveScene(path);
			}

			if (gfPlanningContext != null && mustSaveEnv()) {
				addFileName(files, ENV_FILE_NAME, false);
				path = m_tmpDir.resolve(ENV_FILE_NAME);
				if (aProgress != null)
					aProgress.incrProgress(envStepRatio);
				bskStepRatio -= envStepRatio;
				gfPlanningContext.saveEnv(path);
			}

			addFileName(files, BASKET_FILE_NAME, true);
			path = m_tmpDir.resolve(BASKET_FILE_NAME);
			if (aProgress != null)
				aProgress.incrProgress(bskStepRatio);
			basket.save(path, aBskSaveOpts);

			// Sorting by name, then by the compression flag, makes the entry order fixed: 1.bsk,
			// 1.env, 1.fml.
			files.sort((f1, f2) -> {
				int cmp = f1.name.compareTo(f2.name);
				if (cmp == 0)
					cmp = Boolean.compare(f1.compressed, f2.compressed);
				return cmp;
			});

			return files;
		}
		catch (ArgumentException | UneligiblePricingProcedureException e) {
			throw new ArgumentException("bskSaveOpts", e, e.getMessage());
		}
		catch (IOException e) {
			throw new ProjectCacheIOException(e, "failed to save %s", path);
		}
		catch (InconsistentStateException e) {
			throw new InconsistentProjectStateException(e, "inconsistent basket state");
		}
	}

	/**
	 * Zips the staged files, the meta information and the cached objects into aPath. An existing
	 * file is moved to a backup first and is restored if anything fails, or deleted after success.
	 */
	private void makeProjectFile(
			Path aPath, Progress aProgress, List<FileName> aFiles)
	throws FileCacheNotSupportedException, ProjectFileBackupException,
			ProjectFileIOException, ProjectCacheIOException {
		if (aProgress != null)
			aProgress.incrProgress(0.02);

		// create meta inf contents in-memory

		MemoryStreamBuffer msb = new MemoryStreamBuffer();
		// The meta information is built in memory before the target is touched; an I/O error while
		// writing to memory is treated as impossible.
		try (XMLWriter xw = new XMLWriter(new MemoryOutputStream(msb))) {
			xw.setIndentSize(2);
			writeMetaInf(xw);
		}
		catch (IOException e) {
			throw new AssertionError("meta info serialization failed", e);
		}

		// prepare for saving to file

		Path backupPath = aPath.resolveSibling(aPath.getFileName().toString() + "~");
		// The backup sits beside the file with "~" appended, e.g. "a.prj" becomes "a.prj~".
		if (aProgress != null)
			aProgress.incrProgress(0.02);

		// A missing or empty file is not backed up; backupPath becomes null, so restoreBackup only
		// removes the partial file and deleteBackup does nothing.
		try {
			if (!backup(aPath, backupPath))
				backupPath = null;
		}
		catch (IOException e) {
			throw new ProjectFileBackupException(e, "failed to back up '%s' as '%s'", aPath, backupPath);
		}

		Path path = null;
		boolean saved = false;
		// Records how far the write got, for the error message: 0 opening the file, 1 staged
		// entries, 2 meta information, 3 cached objects.
		int stage = 0;

		if (aProgress != null)
			aProgress.incrProgress(0.02);

		try (ZipWriter zif = new ZipWriter(newWritableByteChannel(aPath))) {
			stage = 1;
			// The writer's default is switched only when a file's flag differs from the current
			// one. In the sorted order, 1.bsk is compressed and 1.env and 1.fml are not, so one
			// switch happens after the basket.
			boolean compression = true; // current default compression of the zip writer
			zif.setDefaultCompression(compression);

			if (aProgress != null)
				aProgress.incrProgress(0.04);

			for (FileName file: aFiles) {
				if (compression != file.compressed)
					zif.setDefaultCompression(compression = !compression);
				path = m_tmpDir.resolve(file.name);
				try (InputStream is = Files.newInputStream(path)) {
					zif.writeFile(file.name, is);
				}
			}

			stage = 2;
			// Meta information and cached objects are always written compressed.
			if (!compression)
				zif.setDefaultCompression(true);
			zif.writeFile(META_INF_FILE_NAME, new MemoryInputStream(msb));

			stage = 3;
			addCachedObjectsToZip(zif);

			// The settings flag is cleared once all entries are written, before the writer is
			// closed.
			setSettingsChanged(false);
			saved = true;
		}
		catch (ZipArchiveIOException | ZipEntryIOException | ZipFormatException e) {
			final String msg;
			// saved can only be true here when closing the writer at the end of the try block
			// failed, after all content was written.
			if (saved) {
				msg = "failed to close zip file";
				saved = false; // <- makes the finally block restore the backup
			}
			else if (stage == 1) {
				msg = String.format(Locale.ROOT, "failed to add '%s' to project file", path);
			}
			else if (stage == 2) {
				msg = "failed to add meta information to project file";
			}
			else if (stage == 3) {
				msg = "failed to add cache object to project file";
			}
			else {
				throw new AssertionError();
			}
			// An entry I/O failure comes from reading a source, so it is a cache error; every
			// other zip failure concerns the project file.
			if (e instanceof ZipEntryIOException)
				throw new ProjectCacheIOException(e, msg);
			throw new ProjectFileIOException(e, msg);
		}
		catch (IOException e) {
			// Plain IOException can only come from opening the target (stage 0) or a staged file
			// (stage 1).
			if (stage == 0 && m_session.isInteractiveSession())
				Notification.error(log(), i18n("Can't open '%1' for writing").arg(aPath));
			else if (stage == 0)
				log().errp("can't open '%s' for writing", aPath);
			else if (stage == 1)
				log().errp("can't open '%s' for reading", path);
			if (stage == 0)
				throw new ProjectFileIOException(e, "can't open '%s' for writing", aPath);
			else if (stage == 1)
				throw new ProjectCacheIOException(e, "can't open '%s' for reading", path);
			else {
				throw new AssertionError();
			}
		}
		finally {
			// Any failure, including one while closing, removes the partial file and moves the
			// backup back; after success the backup is deleted.
			if (!saved) // restore backup file if there is one
				restoreBackup(aPath, backupPath);
			else
				deleteBackup(backupPath);
		}
	}

	/**
	 *
	 * @param path New project path.
	 * @param backupPath Backup file path.
	 * @return {@code true} if an existing file has been backed up,
	 *         {@code false} otherwise (file didn't exist before).
	 * @throws IOException
	 */
	private boolean backup(Path path, Path backupPath) throws IOException {
		// An empty file is treated like a missing one: it is not kept.
		if (!Files.exists(path) || Files.size(path) == 0)
			return false;

		// Directories and other special files are never replaced.
		if (!Files.isRegularFile(path) && !Files.isSymbolicLink(path)) {
			if (m_session.isInteractiveSession())
				Notification.error(log(), i18n("'%1' is not a regular file.").arg(path));
			throw new FileAlreadyExistsException(path.toString(), null, "can't overwrite (not a regular file)");
		}

		try {
			// Files.move without REPLACE_EXISTING fails when the target exists, so an old backup
			// is removed first.
			Files.deleteIfExists(backupPath);
		}
		catch (IOException e) {
			if (m_session.isInteractiveSession())
				Notification.error(log(), i18n("Failed to remove old backup file '%1'").arg(backupPath));
			throw e;
		}

		try {
			Files.move(path, backupPath);
		}
		catch (IOException e) {
			if (m_session.isInteractiveSession()) {
				Notification.error(
					log(),
					i18n("Failed to rename '%1' to '%2'")
					.arg(path.toString(), backupPath.toString())
				);
			}
			throw e;
		}

		return true;
	}

	private void deleteBackup(Path path) {
		if (path == null)
			return;
		try {
			Files.delete(path);
		}
		catch (IOException e) {
			log().warnp(e, "failed to delete backup file '%s'", path);
		}
	}

	private void restoreBackup(Path path, Path backupPath) {
		try {
			// The partial file is removed even when there is no backup to restore.
			Files.deleteIfExists(path);
		}
		catch (IOException e) {
			log().warnp(e, "failed to remove '%s' after failed save", path);
		}
		if (backupPath == null)
			return;
		try {
			Files.move(backupPath, path);
		}
		catch (IOException e) {
			log().warnp(
				e, "failed to restore '%s' as '%s' after failed save",
				backupPath, path
			);
		}
	}

	private static SeekableByteChannel newWritableByteChannel(
			Path aPath)
	throws IOException {
		return Files.newByteChannel(
			aPath,
			StandardOpenOption.CREATE, // create new if not existing
			StandardOpenOption.TRUNCATE_EXISTING, // remove contents if existing
			StandardOpenOption.WRITE // open for writing
		);
	}

	/**
	 * A missing entry counts as size 0, which gives it no weight in the load progress.
	 */
	private long getZipEntrySize(ZipReader aZif, String aName, boolean aCompressedSize) {
		ZipEntry ze = aZif.getEntry(aName);
		if (ze == null)
			return 0L;
		return aCompressedSize ? ze.getCompressedSize() : ze.getUncompressedSize();
	}

	/**
	 * Copies one zip entry into the temporary directory. A missing FML or ENV entry returns false;
	 * any other missing entry makes the file invalid.
	 */
	private boolean extract(ZipReader aZif, String aName)
	throws InvalidProjectFileException, ProjectFileIOException, ProjectCacheIOException {
		ZipEntry ze = aZif.getEntry(aName);
		if (ze == null) {
			if (aName.equals(FML_FILE_NAME) || aName.equals(ENV_FILE_NAME))
				return false;
			log().errp("missing entry in project file: %s", aName);
			// invalidProjectFile always throws, so a null entry never reaches the copy below.
			invalidProjectFile(null);
		}

		Path path = m_tmpDir.resolve(aName);
		try (OutputStream os = Files.newOutputStream(path)) {
			aZif.readEntry(ze, os);
		}
		catch (IOException e) {
			projectFileExtractError();
			throw new ProjectCacheIOException(e, "can't open %s for writing of project file entry", path);
		}
		catch (ZipArchiveIOException e) {
			projectFileExtractError();
			throw new ProjectFileIOException(e, "failed to read %s from project file", path);
		}
		catch (ZipEntryIOException e) {
			projectFileExtractError();
			throw new ProjectCacheIOException(e, "can't write project file entry %s to cache", path);
		}
		catch (ZipFormatException | ZipEntryTypeException e) {
			invalidProjectFile(e);
		}

		return true;
	}

	/**
	 * The first registration of a name wins; later ones with another compression flag are ignored.
	 */
	private void addFileName(ArrayList<FileName> aList, String aName, boolean aCompressed) {
		for (FileName fn: aList) {
			if (fn.name.equals(aName))
				return;
		}
		aList.add(new FileName(aName, aCompressed));
	}

	/**
	 * The factory receives this project's key, so every event names the project that posted it.
	 */
	private void postEvent(Function<ObjectKey, ProjectEvent> aEventFactory) {
		m_session.getEventDispatcher().postEvent(aEventFactory.apply(m_key));
	}

	/**
	 * Always throws, after telling an interactive user which file was rejected.
	 */
	private void invalidProjectFile(Throwable aCause) throws InvalidProjectFileException {
		if (m_session.isInteractiveSession()) {
			MsgStr msg = i18n("The file %1 is not a valid project file.");
			MessageBox.information(log(), "", msg.arg(getURI()).toString());
		}
		throw new InvalidProjectFileException(aCause, "invalid project file");
	}

	private void projectFileExtractError() {
		if (m_session.isInteractiveSession()) {
			MsgStr msg = i18n("An error occurred while reading the project file %1.");
			MessageBox.information(log(), "", msg.arg(getURI()).toString());
		}
	}

	private void metaInfReadError() {
		if (m_session.isInteractiveSession()) {
			MsgStr msg = i18n("Error loading project meta information. Project\nmeta information may be invalid or incomplete.");
			MessageBox.information(log(), "", msg.toString());
		}
	}

	/**
	 * Only hierarchies that would actually be saved are checked. Example: a scene that neither
	 * came from the file nor is always saved does not count, even after edits.
	 */
	private boolean isPlanningChanged() {
		IGFPlanningContext gfPlanningContext = m_projMng.getGFPlanningContext();
		if (gfPlanningContext == null)
			return false;

		IGFContext gfCtx = gfPlanningContext._getGFContext();
		Flags f = Flags.empty();
		if (mustSaveFml())
			f = f.set(Hierarchy.Scene);
		if (mustSaveEnv())
			f = f.set(Hierarchy.Env);
		if (f.isEmpty())
			return false;

		return gfCtx.isChanged(f);
	}

	private boolean isBasketChanged() {
		return m_basket.get().isChanged();
	}

	/**
	 * Writes the id, the languages, the state, both dates, the settings and the persistent URIs;
	 * the optional "languages" attribute is given the joined tag list, with "" passed as its
	 * default.
	 */
	private void writeMetaInf(XMLWriter aXW) throws IOException {
		aXW.startElement("metainf", ElementFormat.MultiLine);
		aXW.attribute("id", m_id.toString());
		aXW.attribute("lang", m_lang);
		aXW.optAttribute("languages", Strings.gJoin(m_languages, ",", LanguageTag::toString), "");
		aXW.attribute("projState", m_projState.getXMLValue());
		writeLocalDateTime(aXW, "createDate", m_createDate);
		writeLocalDateTime(aXW, "lastModDate", m_lastModDate);
		writeSettings(aXW, false);
		writePersistentURIs(aXW);
		aXW.endElement();
	}

	/**
	 * Mirrors readProjectState attribute by attribute, so both must change together. Optional
	 * attributes are left out exactly when they hold the value readProjectState uses as its
	 * default: empty group, version 0, null path or URI, nil lock id.
	 */
	private void writeProjectState(XMLWriter aXW) throws IOException {
		aXW.startElement("projectState", ElementFormat.MultiLine);

		aXW.attribute("directory", m_tmpDir.toString());

		aXW.attribute("planningChanged", m_planningChanged);
		aXW.attribute("basketChanged", m_basketChanged);
		aXW.attribute("settingsChanged", m_settingsChanged);
		aXW.attribute("fmlImported", m_fmlImported);
		aXW.attribute("envImported", m_envImported);
		aXW.attribute("autoSaveDisabled", m_autoSaveDisabled);
		aXW.attribute("fmlLoadedFromProj", m_fmlLoadedFromProj);
		aXW.attribute("envLoadedFromProj", m_envLoadedFromProj);

		if (!m_group.isEmpty()) {
			aXW.attribute("group", m_group);
			aXW.attribute("groupHasPNS", m_groupHasPNS);
		}

		aXW.attribute("id", m_id.toString());
		if (m_version > 0)
			aXW.attribute("version", m_version);

		if (m_path != null)
			aXW.attribute("path", m_path.toString());

		if (m_uri != null)
			aXW.attribute("uri", m_uri.toString());

		aXW.attribute("lang", m_lang);
		aXW.optAttribute("languages", Strings.gJoin(m_languages, ",", LanguageTag::toString), "");

		aXW.attribute("createDate", m_createDate.toString());
		aXW.attribute("lastModDate", m_lastModDate.toString());

		if (!m_priceList.isEmpty())
			aXW.attribute("priceList", m_priceList);

		aXW.attribute("projState", m_projState.getXMLValue());

		if (!Util.gIsNilUUID(m_lockId))
			aXW.attribute("lockId", m_lockId.toString());

		// The OFML manager writes its own child element, which readProjectState hands back to it.
		m_ofmlMng.get().writeState(aXW, "ofmlManager");

		for (URI uri: m_lockedObjects) {
			aXW.startElement("lockedObject", ElementFormat.SingleLine);
			aXW.attribute("uri", uri.toString());
			aXW.endElement();
		}

		for (FileCacheId id: m_lockedRawObjects) {
			aXW.startElement("lockedRawObject", ElementFormat.SingleLine);
			aXW.attribute("id", id.toBase64());
			aXW.endElement();
		}

		for (Map.Entry<String, URI> entry: m_persistentURIs.entrySet()) {
			aXW.startElement("persistentURI", ElementFormat.SingleLine);
			aXW.attribute("name", entry.getKey());
			aXW.attribute("uri", entry.getValue().toString());
			aXW.endElement();
		}

		writeSettings(aXW, true);

		aXW.endElement();
	}

	/**
	 * Writes a local "yyyy-MM-dd HH:mm:ss" form in the session time zone next to the exact UTC
	 * instant; readDate prefers the UTC value.
	 */
	private void writeLocalDateTime(
			XMLWriter aXW, String aElementName, Instant aDate)
	throws IOException {
		ZonedDateTime localDate = aDate.atZone(m_session.getTimeZone());

		String localTag = String.format(
			Locale.ROOT,
			"%04d-%02d-%02d %02d:%02d:%02d",
			localDate.getYear(), localDate.getMonthValue(), localDate.getDayOfMonth(),
			localDate.getHour(), localDate.getMinute(), localDate.getSecond()
		);

		aXW.startElement(aElementName, ElementFormat.SingleLine);
		aXW.attribute("date", localTag);
		aXW.attribute("utc", aDate.toString());
		aXW.endElement();
	}

	private void writeSettings(XMLWriter aXW, boolean aForProjectState)
	throws IOException {
		aXW.startElement("settings", ElementFormat.MultiLine);
		m_settings.write(aXW, aForProjectState);
		aXW.endElement();
	}

	private void writePersistentURIs(XMLWriter aXW) throws IOException {
		aXW.startElement("persistentURIs", ElementFormat.MultiLine);
		for (Map.Entry<String, URI> entry: m_persistentURIs.entrySet()) {
			String name = entry.getKey();
			URI uri = entry.getValue();
			aXW.startElement("persistentURI", ElementFormat.SingleLine);
			aXW.attribute("name", name);
			aXW.attribute("uri", uri.toString());
			aXW.endElement();
		}
		aXW.endElement();
	}

	/**
	 * Collects the basket's cached object URIs plus the persistent URIs and writes each object as
	 * "cache/<id>", following the URIs listed in each object's "references" attribute.
	 */
	private void addCachedObjectsToZip(ZipWriter aZif)
	throws FileCacheNotSupportedException, ZipArchiveIOException,
			ZipEntryIOException, ZipFormatException {
		SortedSet<URI> fileCacheURIs = m_basket.get().collectCachedObjectURIs();
		fileCacheURIs.addAll(m_persistentURIs.values());

		if (fileCacheURIs.isEmpty())
			return;

		ArrayDeque<URI> stack = new ArrayDeque<>(fileCacheURIs);
		Set<URI> done = new HashSet<>();
		IFileCache fileCache = getFileCache();

		URI uri;
		// poll takes from the head and add appends at the tail, so the walk is breadth-first.
		while ((uri = stack.poll()) != null) {
			// A URI is marked done when it is taken from the queue, and references to done URIs
			// are not queued again. A URI queued twice is written only once. This ends the walk on
			// reference cycles.
			if (!done.add(uri))
				continue;
			// Failing to fetch one object is logged and skipped; its references are then not
			// followed, because references stays null.
			FileCacheId cacheId = fileCache.getCacheId(uri);
			String references = null;
			try (IFileCacheObject fco = fileCache.getObject(cacheId)) {
				aZif.writeFile("cache/" + cacheId, fco.newRawObjectInputStream());
				references = fco.getAttribute("references");
			}
			catch (FileCacheException e) {
				log().warnp(e, "failed to get cache object %s", cacheId);
			}
			catch (IOException e) {
				// may originate from closing the cache object
				log().warnp(e, "failed to close file cache object after use");
			}

			if (references != null) {
				// References are split on whitespace; a reference that is not a valid URI is
				// logged and skipped.
				for (String ref: Strings.gSplit(references, " \t\r\n", true)) {
					try {
						URI refUri = new URI(ref);
						if (!done.contains(refUri))
							stack.add(refUri);
					}
					catch (URISyntaxException e) {
						log().warnp(
							e, "cache object %s has invalid reference %s",
							cacheId, ref
						);
					}
				}
			}
		}
	}

	/**
	 * Imports every "cache/" entry into the session file cache, stored locked, and records its id
	 * so dispose unlocks it.
	 */
	private void extractCachedObjectsFromZip(ZipReader aZif)
	throws FileCacheNotSupportedException {
		IFileCache fileCache = null;
		for (ZipEntry ze: aZif.getEntries()) {
			if (!ze.isFile()) // skip non-file entries
				continue;

			String fileName = ze.getFileName();
			// "cache/" is 6 characters, so only names of exactly 38 characters, the prefix plus 32
			// characters, are considered.
			if (!fileName.startsWith("cache/") || fileName.length()-6 != 32)
				continue;

			// Parsing starts right after the prefix; a name that is not pure hex is skipped.
			FileCacheId cacheId = parseCacheId(new StringCharacterIterator(fileName, 6));
			if (cacheId == null)
				continue;

			try {
				byte[] objData = aZif.readEntry(ze);
				// The cache is looked up lazily, so an archive without cache entries loads even
				// when the session has no file cache.
				if (fileCache == null)
					fileCache = getFileCache();
				fileCache.storeRawObject(cacheId, objData, StoreObjectFlag.Lock.flags());
			}
			catch (ZipException e) {
				log().warnp(e, "failed to extract %s from project file", fileName);
				continue;
			}
			catch (ArgumentException e) {
				log().warnp(e, "%s is not a valid cache object", fileName);
				continue;
			}
			catch (FileCacheIOException e) {
				log().warnp(e, "failed to copy %s from project file to cache", fileName);
				continue;
			}

			// Only objects that were actually stored are recorded; skipped entries hold no lock.
			m_lockedRawObjects.add(cacheId);
		}
	}

	/**
	 * Reads exactly 32 hex digits, case-insensitive, two per byte with the high nibble first, and
	 * returns null on any non-hex character or extra trailing input.
	 */
	private FileCacheId parseCacheId(CharacterIterator aIter) {
		byte[] bytes = new byte[16];
		int k = 32;
		char ch = aIter.current();
		for (int i=0; i<k; i++) {
			if (!CType.isAsciiXDigit(ch))
				return null;
			int xy = CType.isAsciiDigit(ch)
				? (ch - '0')
				: (CType.asciiToUpper(ch) - 'A' + 10);
			// Even positions fill the high nibble, odd ones the low nibble. Example: "3F" gives 3
			// << 4 | 15 = 0x3F in bytes[0].
			bytes[i>>>1] |= (((i & 1) == 0) ? (xy << 4) : xy);
			ch = aIter.next();
		}
		if (ch != CharacterIterator.DONE)
			return null;
		return new FileCacheId(bytes);
	}

	/**
	 * Accepts a single root element "metainf"; a second one or any other root is reported through
	 * XML.error, and reading stops.
	 */
	private void readMetaInf(InputStream aIS)
	throws XMLStreamException, XMLSchemaException {
		XMLStreamReader sr = XML.newXMLStreamReader(META_INF_FILE_NAME, aIS);
		boolean seenMetainf = false;
		int ev;
		for (;;) {
			ev = sr.next();
			if (ev == XMLStreamConstants.END_DOCUMENT)
				break;
			if (ev != XMLStreamConstants.START_ELEMENT)
				continue;
			String name = sr.getLocalName();
			if (name.equals("metainf")) {
				if (seenMetainf) {
					XML.error(sr, "multiple <metainfo> elements");
					return;
				}
				readMetainf(sr);
				seenMetainf = true;
			}
			else {
				XML.error(sr, "unexpected top level element <%s>", name);
				return;
			}
		}
	}

	private void readMetainf(XMLStreamReader aSR)
	throws XMLStreamException, XMLSchemaException {
		m_id = XML.getAttribute(aSR, "id", XML.uuidParser());
		m_lang = XML.getAttribute(aSR, "lang", XML.isoLanguageCodeParser());
		m_languages = XML.getAttribute(
			aSR, "languages",
			XML.languageTagsParser(), LanguageTags.EMPTY
		);
		// Derives the effective codes from the tags read just above, so getEffectiveLanguages
		// follows the file.
		m_langCodes = Util.gToISO2LanguageList(m_languages);
		m_projState = XML.getAttribute(
			aSR, "projState",
			ProjectState.parser(), ProjectState.Undefined
		);
		for (;;) {
			String name = XML.readNextStartElementTag(aSR);
			if (name == null)
				break;
			// Unknown child elements are skipped, so added elements do not break reading.
			switch (name) {
			case "createDate":
				m_createDate = readDate(aSR);
				break;
			case "lastModDate":
				m_lastModDate = readDate(aSR);
				break;
			case "settings":
				m_settings.read(aSR);
				break;
			case "persistentURIs":
				readPersistentURIs(aSR);
				break;
			default:
				XML.skipElement(aSR);
				break;
			}
		}
	}

	/**
	 * The document must hold exactly one "projectState" root; extra or different roots raise a
	 * schema exception.
	 */
	private void readProjectState(String aSystemId, InputStream aInputStream)
	throws XMLStreamException, XMLSchemaException {
		XMLStreamReader sr = XML.newXMLStreamReader(aSystemId, aInputStream);
		boolean read = false;
		int ev;
		for (;;) {
			if ((ev = sr.next()) == XMLStreamConstants.END_DOCUMENT)
				break;
			if (ev != XMLStreamConstants.START_ELEMENT)
				continue;
			if (read)
				throw XML.newSchemaException(sr, "extra input after </projectState>");
			String localName = sr.getLocalName();
			if (!localName.equals("projectState"))
				throw XML.newSchemaException(sr, "invalid top element tag: %s", localName);
			readProjectState(sr);
			read = true;
		}
	}

	private void readProjectState(XMLStreamReader aSR)
	throws XMLStreamException, XMLSchemaException {
		// The resumed project reuses the directory that finishSuspend kept instead of creating a
		// new one.
		m_tmpDir = XML.getAttribute(aSR, "directory", XML.pathParser());

		m_planningChanged = XML.getBooleanAttribute(aSR, "planningChanged");
		m_basketChanged = XML.getBooleanAttribute(aSR, "basketChanged");
		m_settingsChanged = XML.getBooleanAttribute(aSR, "settingsChanged");
		m_fmlImported = XML.getBooleanAttribute(aSR, "fmlImported");
		m_envImported = XML.getBooleanAttribute(aSR, "envImported");
		m_autoSaveDisabled = XML.getBooleanAttribute(aSR, "autoSaveDisabled");
		m_fmlLoadedFromProj = XML.getBooleanAttribute(aSR, "fmlLoadedFromProj");
		m_envLoadedFromProj = XML.getBooleanAttribute(aSR, "envLoadedFromProj");

		// The defaults used here match the values for which writeProjectState leaves the attribute
		// out.
		m_group = XML.getAttribute(aSR, "group", "");
		m_groupHasPNS = XML.getBooleanAttribute(aSR, "groupHasPNS", false);

		m_id = XML.getAttribute(aSR, "id", XML.uuidParser());
		m_version = XML.getIntegerAttribute(aSR, "version", 0);

		m_path = XML.getAttribute(aSR, "path", XML.pathParser(), null);
		m_uri = XML.getAttribute(aSR, "uri", XML.uriParser(), null);

		m_lang = XML.getAttribute(aSR, "lang", XML.isoLanguageCodeParser());
		m_languages = XML.getAttribute(
			aSR, "languages",
			XML.languageTagsParser(), LanguageTags.EMPTY
		);
		m_langCodes = Util.gToISO2LanguageList(m_languages);

		m_createDate = XML.getAttribute(aSR, "createDate", XML.instantParser());
		m_lastModDate = XML.getAttribute(aSR, "lastModDate", XML.instantParser());

		m_priceList = XML.getAttribute(aSR, "priceList", "");

		m_projState = XML.getAttribute(aSR, "projState", ProjectState.parser());

		m_lockId = XML.getAttribute(aSR, "lockId", XML.uuidParser(), Util.NIL_UUID);

		for (;;) {
			String name = XML.readNextStartElementTag(aSR);
			if (name == null)
				break;
			switch (name) {
			case "ofmlManager":
				m_ofmlMng.get().readState(aSR);
				break;
			// The locks recorded here were kept alive across the suspend, so they are only
			// recorded again, not locked again; dispose will unlock them.
			case "lockedObject":
				m_lockedObjects.add(XML.getAttribute(aSR, "uri", XML.uriParser()));
				XML.skipElement(aSR);
				break;
			case "lockedRawObject":
				m_lockedRawObjects.add(
					XML.getAttribute(aSR, "id", FileCacheId.base64Parser())
				);
				XML.skipElement(aSR);
				break;
			case "persistentURI":
				readPersistentURI(aSR);
				break;
			case "settings":
				m_settings.read(aSR);
				break;
			default:
				XML.skipElement(aSR);
				break;
			}
		}
	}

	private Instant readDate(XMLStreamReader aSR)
	throws XMLStreamException, XMLSchemaException {
		// Files with only a local "date" attribute are read in the session's current time zone.
		Instant val = XML.getAttribute(aSR, "utc", XML.instantParser(), null);
		if (val == null) { // legacy: localtime
			LocalDateTime d = XML.getAttribute(aSR, "date", XML.localDateTimeParser());
			val = d.atZone(m_session.getTimeZone()).toInstant();
		}
		XML.skipElement(aSR);
		return val;
	}

	private void readPersistentURIs(XMLStreamReader aSR)
	throws XMLStreamException, XMLSchemaException {
		for (;;) {
			String name = XML.readNextStartElementTag(aSR);
			if (name == null)
				break;
			switch (name) {
			case "persistentURI":
				readPersistentURI(aSR);
				break;
			default:
				XML.skipElement(aSR);
				break;
			}
		}
	}

	private void readPersistentURI(XMLStreamReader aSR)
	throws XMLStreamException, XMLSchemaException {
		String name = XML.getAttribute(aSR, "name");
		URI uri = XML.getAttribute(aSR, "uri", XML.uriParser());
		// A name that appears twice keeps the later URI.
		m_persistentURIs.put(name, uri);
		XML.skipElement(aSR);
	}

	/**
	 * Drops every persistent name whose object was not extracted from this file, so each kept URI
	 * has a locked cache object; without a file cache all names are dropped.
	 */
	private void checkPersistentURIs() {
		Iterator<Map.Entry<String, URI>> iterator = m_persistentURIs.entrySet()
			.iterator();
		if (!iterator.hasNext())
			return;
		try {
			IFileCache fileCache = getFileCache();
			do {
				URI uri = iterator.next().getValue();
				FileCacheId cacheId = fileCache.getCacheId(uri);
				if (!m_lockedRawObjects.contains(cacheId)) {
					log().warn(
						"persistent URI '%s' missing in project file", uri
					);
					iterator.remove();
				}
			}
			while (iterator.hasNext());
		}
		catch (FileCacheNotSupportedException e) {
			log().info("no file cache - clearing set of persistent URIs");
			m_persistentURIs.clear();
		}
	}

	/**
	 * Same flip rule as handleEvent: an event is posted only when the OR of all three flags
	 * changes.
	 */
	private void setSettingsChanged(boolean aValue) {
		boolean changed = m_planningChanged | m_basketChanged | m_settingsChanged;
		m_settingsChanged = aValue;
		boolean newChanged = m_planningChanged | m_basketChanged | m_settingsChanged;
		if (newChanged != changed) {
			if (newChanged)
				postEvent(ProjectSetChangedEvent::new);
			else
				postEvent(ProjectResetChangedEvent::new);
		}
	}

	/**
	 * aPath must not be null; the name event is posted only when the path really changes.
	 */
	private void setPath(Path aPath) {
		if (!aPath.equals(m_path)) {
			m_path = aPath;
			notifyPathChanged();
		}
	}

	private void notifyPathChanged() {
		postEvent(ProjectNameChangedEvent::new);
	}

	private boolean isScene(ZipReader aZif) {
		return aZif.getEntry("scene.xml") != null;
	}

	private void importScene(Path aPath) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Case-insensitive ASCII test for ".fml". Example: "Plan.FML" is true, while "fml" (shorter
	 * than 4) and "x.fm" are false.
	 */
	private boolean endsWithFml(Path aPath) {
		String str = aPath.getFileName().toString();
		int strLen = str.length();
		final String sfx = ".fml";
		final int sfxLen = sfx.length();
		int endIdx = strLen - sfxLen;
		if (endIdx < 0)
			return false;
		int index = 0;
		if (str.charAt(endIdx+index++) != '.')
			return false;
		if (CType.asciiToLower(str.charAt(endIdx+index++)) != 'f')
			return false;
		if (CType.asciiToLower(str.charAt(endIdx+index++)) != 'm')
			return false;
		if (CType.asciiToLower(str.charAt(endIdx+index)) != 'l')
			return false;
		return true;
	}

	/**
	 * The manager's suffix carries no dot. Example with "prj": "a.PRJ" has length 5, endIdx 1 is
	 * the dot, and "PRJ" matches; "prj" alone gives endIdx -1, so false.
	 */
	private boolean endsWithProjectSuffix(Path aPath) {
		String str = aPath.getFileName().toString();
		int strLen = str.length();
		String sfx = Strings.gToLower(m_projMng.getProjectSuffix());
		final int sfxLen = sfx.length();
		int endIdx = strLen - sfxLen - 1;
		if (endIdx < 0)
			return false;
		if (str.charAt(endIdx++) != '.')
			return false;
		return Strings.gToLower(str.substring(endIdx)).equals(sfx);
	}

	private ArrayList<ObjectPath> processRecoveredSceneObjects(
			List<ObjectPath> aSceneObjects) {
		throw new UnsupportedOperationException();
	}

	private ArrayList<ObjectPath> processRecoveredEnvironmentObjects(
			List<ObjectPath> aEnvObjects) {
		throw new UnsupportedOperationException();
	}

	private boolean basketMayHavePlanningArticles() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Walks the basket breadth-first from the top folder and stops at the first article item. Item
	 * ids already seen are skipped with a warning, so a cycle cannot loop; an unknown id yields
	 * false.
	 */
	private boolean basketHasBasketArticles() {
		try {
			IBasket basket = m_basket.get();
			ArrayDeque<IBasketItem> stack = new ArrayDeque<>();
			stack.add(basket.getItem(basket.getTopFolderId()));
			HashSet<Object> processed = new HashSet<>();
			IBasketItem item;
			while ((item = stack.poll()) != null) {
				if (item instanceof IBasketArticleItem)
					return true;
				if (!processed.add(item.getItemId())) {
					log().warnp("cycle in basket structure");
					continue;
				}
				stack.addAll(item.getChildren());
			}
			return false;
		}
		catch (UnknownItemIdException e)
		{
			log().debug(e);
			return false;
		}
	}

	private boolean sceneMayBeReplacedByEmptyOne(boolean aDontTestBskArticle) {
		throw new UnsupportedOperationException();
	}

	private boolean environmentMayBeReplacedByEmptyOne(boolean aDontTestBskArticle) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The scene is saved when it was imported, when it came from the project file, or when the
	 * manager always saves scene and environment.
	 */
	private boolean mustSaveFml() {
		return m_fmlImported || m_fmlLoadedFromProj || m_projMng.isAlwaysSavingFmlAndEnv();
	}

	private boolean mustSaveEnv() {
		return m_envImported || m_envLoadedFromProj || m_projMng.isAlwaysSavingFmlAndEnv();
	}

	private void showRecoverInfo() {
		throw new UnsupportedOperationException();
	}

	private void repaintViews() {
		IGFPlanningContext gfPlanningContext = m_projMng.getGFPlanningContext();
		if (gfPlanningContext == null)
			return;
		gfPlanningContext._getGFContext().repaintViews();
	}

	/**
	 * Falls back to a fixed name when the application reports none.
	 */
	private String getApplicationName() {
		String appName = getApp().getApplicationName();
		return !Strings.gIsNullOrEmpty(appName) ? appName : "OFML-Basket";
	}

	/**
	 * Builds "<kind>_<key>.state", so the basket and project files of different projects in one
	 * directory do not collide.
	 */
	private Path buildStateFilePath(Path aStateDir, String aKind) {
		StringBuilder sb = new StringBuilder(aKind.length() + 32 + 11);
		sb.append(aKind).append('_').append(m_key).append(".state");
		return aStateDir.resolve(sb.toString());
	}

	/**
	 * Once the reader exists it owns the channel, so only one of the two is closed.
	 */
	private static void close(SeekableByteChannel aFC, ZipReader aZif) {
		if (aZif != null)
			aZif.close();
		else if (aFC != null) {
			try {
				aFC.close();
			}
			catch (IOException ignored) {
				/* ignored */
			}
		}
	}

	private static MsgStr i18n(String aMsg) {
		return Translator.i18n(Project.class, aMsg);
	}

	/**
	 * Fills a new EnumMap with a clone() of each language map, giving the transaction its own
	 * snapshot to restore.
	 */
	private static EnumMap<ProjectTextType, LanguageMap<String>> copyIMLProjectTexts(
			ProjectSettings aSettings) {

		EnumMap<ProjectTextType, LanguageMap<String>> copy = new EnumMap<>(ProjectTextType.class);
		for (Map.Entry<ProjectTextType, LanguageMap<String>> entry: aSettings._getIMLProjectTexts().entrySet())
			copy.put(entry.getKey(), entry.getValue().clone());
		return copy;
	}

	/**
	 * A staged file's entry name and whether it is written compressed into the zip.
	 */
	private static final class FileName {
		final String name;
		final boolean compressed;

		FileName(String aName, boolean aCompressed) {
			name = aName;
			compressed = aCompressed;
		}
	}

	/**
	 * Applies each change at once and remembers the value from before the transaction on its first
	 * change; a null field means the property was untouched. close() without commit() writes the
	 * remembered values back.
	 */
	private class UpdateTransaction implements IUpdateProjectDataTransaction {
		private boolean m_committed;
		private ProjectState m_oldProjState;
		private String m_oldProjName, m_oldProjNumber, m_oldDescription;
		private String m_oldExtRefNo, m_oldExtRefTxt, m_oldCustomerNo;
		private String m_oldExtCustId, m_oldCustRemarks, m_oldCompany;
		private String m_oldGenAgrmtNo;
		private List<String> m_oldKeywords;
		/**
		 * Optional separates "no date before" (empty) from "untouched" (null).
		 */
		private Optional<LocalDate> m_oldProjDate, m_oldValidTo;
		private LanguageTags m_oldLanguages;
		private EnumMap<ProjectTextType, LanguageMap<String>> m_oldIMLProjectTexts;

		/**
		 * After commit() this does nothing; otherwise only the properties that were touched are
		 * restored.
		 */
		@Override
		public void close() {
			if (!m_committed) {
				// The state field is set directly, without the settings notification that
				// setProjectState sends.
				if (m_oldProjState != null)
					m_projState = m_oldProjState;
				restoreProperty(m_oldProjName, ProjectSettings::_setProjectName);
				restoreProperty(m_oldProjNumber, ProjectSettings::_setProjectNumber);
				restoreProperty(m_oldDescription, ProjectSettings::_setDescription);
				restoreProperty(m_oldExtRefNo, ProjectSettings::_setExternalReferenceNumber);
				restoreProperty(m_oldExtRefTxt, ProjectSettings::_setExternalReferenceText);
				restoreProperty(m_oldCustomerNo, ProjectSettings::_setCustomerNumber);
				restoreProperty(m_oldExtCustId, ProjectSettings::_setExternalCustomerId);
				restoreProperty(m_oldCustRemarks, ProjectSettings::_setCustomerRelatedRemarks);
				restoreProperty(m_oldCompany, ProjectSettings::_setCompany);
				restoreProperty(m_oldGenAgrmtNo, ProjectSettings::_setGeneralAgreementNumber);
				restoreProperty(m_oldKeywords, ProjectSettings::_setKeywords);
				restoreProperty(m_oldProjDate, ProjectSettings::_setProjectDate);
				restoreProperty(m_oldValidTo, ProjectSettings::_setValidToDate);
				// Restored through setLanguages, so codes and effective language are recomputed
				// and a language event is posted if they differ.
				if (m_oldLanguages != null)
					Project.this.setLanguages(m_oldLanguages);
				restoreProperty(m_oldIMLProjectTexts, ProjectSettings::_setIMLProjectTexts);
			}
		}

		@Override
		public void commit() {
			m_committed = true;
		}

		// project

		@Override
		public void setProjectState(ProjectState value) throws ReadOnlyPropertyException {
			checkUncommitted();
			// Only the first call records the old value, so several changes still roll back to the
			// value from before the transaction.
			if (m_oldProjState == null)
				m_oldProjState = Project.this.getProjectState();
			Project.this.setProjectState(value);
		}

		// project settings

		@Override
		public void setProjectName(String value) throws ReadOnlyPropertyException {
			checkUncommitted();
			if (m_oldProjName == null)
				m_oldProjName = m_settings.getProjectName();
			m_settings.setProjectName(value);
		}

		@Override
		public void setProjectNumber(String value) throws ReadOnlyPropertyException {
			checkUncommitted();
			if (m_oldProjNumber == null)
				m_oldProjNumber = m_settings.getProjectNumber();
			m_settings.setProjectNumber(value);
		}

		@Override
		public void setDescription(String value) throws ReadOnlyPropertyException {
			checkUncommitted();
			if (m_oldDescription == null)
				m_oldDescription = m_settings.getDescription();
			m_settings.setDescription(value);
		}

		@Override
		public void setExternalReferenceNumber(String value) throws ReadOnlyPropertyException {
			checkUncommitted();
			if (m_oldExtRefNo == null)
				m_oldExtRefNo = m_settings.getExternalReferenceNumber();
			m_settings.setExternalReferenceNumber(value);
		}

		@Override
		public void setExternalReferenceText(String value) throws ReadOnlyPropertyException {
			checkUncommitted();
			if (m_oldExtRefTxt == null)
				m_oldExtRefTxt = m_settings.getExternalReferenceText();
			m_settings.setExternalReferenceText(value);
		}

		@Override
		public void setCustomerNumber(String value) throws ReadOnlyPropertyException {
			checkUncommitted();
			if (m_oldCustomerNo == null)
				m_oldCustomerNo = m_settings.getCustomerNumber();
			m_settings.setCustomerNumber(value);
		}

		@Override
		public void setExternalCustomerId(String value) throws ReadOnlyPropertyException {
			checkUncommitted();
			if (m_oldExtCustId == null)
				m_oldExtCustId = m_settings.getExternalCustomerId();
			m_settings.setExternalCustomerId(value);
		}

		@Override
		public void setCustomerRelatedRemarks(String value) throws ReadOnlyPropertyException {
			checkUncommitted();
			if (m_oldCustRemarks == null)
				m_oldCustRemarks = m_settings.getCustomerRelatedRemarks();
			m_settings.setCustomerRelatedRemarks(value);
		}

		@Override
		public void setCompany(String value) throws ReadOnlyPropertyException {
			checkUncommitted();
			if (m_oldCompany == null)
				m_oldCompany = m_settings.getCompany();
			m_settings.setCompany(value);
		}

		@Override
		public void setGeneralAgreementNumber(String value) throws ReadOnlyPropertyException {
			checkUncommitted();
			if (m_oldGenAgrmtNo == null)
				m_oldGenAgrmtNo = m_settings.getGeneralAgreementNumber();
			m_settings.setGeneralAgreementNumber(value);
		}

		@Override
		public void setKeywords(List<String> value) throws ReadOnlyPropertyException, ArgumentException {
			checkUncommitted();
			// The keyword list is copied at this point, so later edits do not change the value to
			// restore.
			if (m_oldKeywords == null)
				m_oldKeywords = Immutable.copy(m_settings.getKeywords());
			m_settings.setKeywords(value);
		}

		@Override
		public void setProjectDate(LocalDate value) throws ReadOnlyPropertyException, ArgumentException {
			checkUncommitted();
			if (m_oldProjDate == null)
				m_oldProjDate = Optional.ofNullable(m_settings._getProjectDate());
			m_settings.setProjectDate(value);
		}

		@Override
		public void setValidToDate(LocalDate value) throws ReadOnlyPropertyException, ArgumentException {
			checkUncommitted();
			if (m_oldValidTo == null)
				m_oldValidTo = Optional.ofNullable(m_settings.getValidToDate());
			m_settings.setValidToDate(value);
		}

		// project

		@Override
		public void setLanguages(List<LanguageTag> languages) {
			if (m_committed)
				throw new IllegalStateException("transaction already committed");
			if (m_oldLanguages == null)
				m_oldLanguages = Project.this.getLanguages();
			Project.this.setLanguages(languages);
		}

		// project text

		@Override
		public void setProjectText(ProjectTextType aTextType, LanguageTag aLang, FormattedText aText)
		throws ReadOnlyPropertyException, ArgumentException {
			checkUncommitted();
			// Text changes keep one snapshot of all project texts, taken on the first text change.
			if (m_oldIMLProjectTexts == null)
				m_oldIMLProjectTexts = copyIMLProjectTexts(m_settings);
			m_settings.setProjectText(aTextType, aLang, aText);
		}

		@Override
		public void removeProjectText(ProjectTextType aTextType, LanguageTag aLang, boolean aIgnoreMissing)
		throws ReadOnlyPropertyException {
			checkUncommitted();
			if (m_oldIMLProjectTexts == null)
				m_oldIMLProjectTexts = copyIMLProjectTexts(m_settings);
			m_settings.removeProjectText(aTextType, aLang, aIgnoreMissing);
		}

		// helpers

		private void checkUncommitted() {
			if (m_committed)
				throw new IllegalStateException("transaction already committed");
		}

		/**
		 * Restores only properties whose old value was recorded.
		 */
		private <T> void restoreProperty(T aValue, BiConsumer<ProjectSettings, T> aTarget) {
			if (aValue != null)
				aTarget.accept(m_settings, aValue);
		}

		/**
		 * Chosen over the generic overload for Optional arguments as the more specific match; an
		 * empty Optional restores null.
		 */
		private <T> void restoreProperty(
				Optional<T> aValue, BiConsumer<ProjectSettings, T> aTarget) {
			if (aValue != null)
				aTarget.accept(m_settings, aValue.isPresent() ? aValue.get() : null);
		}
	}
}
