/*
 * Runs one server session: it owns a session directory with one subdirectory per file type, plus a
 * file cache, basket configuration, project manager, locale, time zone and properties that it
 * serves to other components. A session is either opened fresh from client options and startup
 * properties or resumed from an XML state file written by suspend; both paths create components in
 * the same order and dispose them on failure. Generated and imported objects, named by gen: and
 * imp: URIs, are fetched from the file cache into session files and remembered per URI and server
 * base. File access requests pass session-directory, HTTP-method and allow-list checks.
 */
package egr.eaisvr;

import egr.eai.basket.BasketFactory;
import egr.eai.basket.BasketInitializationException;
import egr.eai.basket.BasketSaveOptions;
import egr.eai.basket.IBasket;
import egr.eai.basket.IItemGeometryDatabase;
import egr.eai.basket.IStandardBasketConfig;
import egr.eai.basket.StandardBasketConfigFactory;
import egr.eai.basket.events.StoreItemGeometryEvent;
import egr.eai.basket.export.IExportSetup;
import egr.eai.basket.export.IGeometryExportSetup;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.basket.pricing.PricingProcedureDataException;
import egr.eai.basket.tax.TaxConfigurationException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.IPackageManager;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.LocaleInitializationException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.IApplication;
import egr.eai.fw.IEventDispatcher;
import egr.eai.fw.IEventListener;
import egr.eai.fw.IIdleCallout;
import egr.eai.fw.ILocale;
import egr.eai.fw.ILogHandler;
import egr.eai.fw.ILogger;
import egr.eai.fw.IPropertyDef;
import egr.eai.fw.IService;
import egr.eai.fw.IStartupConfig;
import egr.eai.fw.ITimerCallout;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.StartupFileException;
import egr.eai.fw.StartupFileNameException;
import egr.eai.fw.app.EventDispatcher;
import egr.eai.fw.auth.IAuthenticatedUserRegistry;
import egr.eai.fw.auth.UserInformation;
import egr.eai.fw.fscache.FileCacheConfigurationException;
import egr.eai.fw.fscache.FileCacheException;
import egr.eai.fw.fscache.FileCacheIOException;
import egr.eai.fw.fscache.FileCacheId;
import egr.eai.fw.fscache.IFileCache;
import egr.eai.fw.fscache.IFileCacheObject;
import egr.eai.fw.fscache.IGlobalFileCache;
import egr.eai.fw.fscache.ISessionFileCache;
import egr.eai.fw.fscache.SessionFileCacheFactory;
import egr.eai.fw.fscache.StoreObjectFlag;
import egr.eai.fw.fscache.TransferMode;
import egr.eai.fw.image.IImageFactory;
import egr.eai.fw.image.ImageFactoryNotSupportedException;
import egr.eai.fw.image.ImageFormat;
import egr.eai.fw.statistics.SessionConfigEvent;
import egr.eai.fw.statistics.SessionOpenEvent;
import egr.eai.gf.IUnitFormatter;
import egr.eai.gf.IUnitFormatterSettings;
import egr.eai.gf.UnitFormatterFactory;
import egr.eai.http.ISimpleHttpServer;
import egr.eai.http.RequestMethod;
import egr.eai.ofml.IOFMLManager;
import egr.eai.ofml.OFMLManagerFactory;
import egr.eai.ofml.OFMLRuntime;
import egr.eai.product.oam.IOAMDatabaseManager;
import egr.eai.product.ofml.IOFMLDatabaseManager;
import egr.eai.project.IProject;
import egr.eai.project.IProjectInitializationCallbacks;
import egr.eai.project.IProjectManager;
import egr.eai.project.InvalidProjectFileException;
import egr.eai.project.ProjectCacheIOException;
import egr.eai.project.ProjectException;
import egr.eai.project.ProjectFileIOException;
import egr.eai.project.ProjectInitializationException;
import egr.eai.project.ProjectManagerFactory;
import egr.eai.server.FileAccessMode;
import egr.eai.server.IServerSession;
import egr.eai.server.IURIResolver;
import egr.eai.server.SCFileType;
import egr.eai.server.ServerBase;
import egr.eai.server.SessionInitializationException;
import egr.eai.util.Funcs;
import egr.eai.util.IDCheck;
import egr.eai.util.ListenerSet;
import egr.eai.util.Logger;
import egr.eai.util.xml.AttributeParser;
import egr.eai.util.xml.XML;
import egr.eai.util.xml.XMLWriter;
import egr.eai.xml.ElementFormat;
import egr.generic.CType;
import egr.generic.Digest;
import egr.generic.DispRef;
import egr.generic.FileFormatException;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.ObjectKey;
import egr.generic.Pair;
import egr.generic.SortedArraySet;
import egr.generic.Strings;
import egr.generic.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.time.Duration;
import java.time.ZoneId;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final
class Session implements IServerSession
{
	private final EAIServer m_eaiServer;
	private final SessionManager m_sessionMng;
	private final UUID m_sessionId;
	private final EventDispatcher m_eventDispatcher;
	/**
	 * FIFO queue of registered idle callouts; processPendingEvents polls each task off the head,
	 * so a task leaves the queue before its callout runs.
	 */
	private final Deque<IdleCalloutTask> m_idleCallouts;
	private final ItemGeometryDatabase m_itemGeoDatabase;
	/**
	 * Charset from the startup property app.gf.data.default_encoding, or null when it was not
	 * given; it is part of every startup config key this session builds and is saved with the
	 * session state.
	 */
	private Charset m_defEncoding;
	/**
	 * Per-session startup properties, read-only and without the default encoding key; they are
	 * looked up before the session startup file.
	 */
	private Map<String, String> m_startupProps = Collections.emptyMap();
	private StartupConfigSet m_startups;
	private ILocale m_locale;
	private ZoneId m_timeZone;
	/**
	 * Stays empty unless the -domain option supplied a valid data domain; restored from the saved
	 * state on resume.
	 */
	private String m_dataDomain = "";
	private IUnitFormatter m_unitFormatter;
	/**
	 * These three holders stay null until the matching initialize method runs, which is why
	 * dispose checks each of them for null.
	 */
	private DispRef<? extends ISessionFileCache> m_fileCache;
	private DispRef<? extends IStandardBasketConfig> m_basketConfig;
	private DispRef<? extends IProjectManager> m_projMng;
	private final ServiceMap m_serviceMap;
	private final Path m_sessionDir;
	private final EnumMap<SCFileType, Path> m_subdirs = new EnumMap<>(SCFileType.class);
	private final ListenerSet<IURIResolver> m_uriResolvers = new ListenerSet<>();
	/**
	 * Built on first use by getAllowedFileAccess and then kept for the life of the session.
	 */
	private List<Path> m_allowedFileAccess;
	/**
	 * Null until default image export options are set; getDefaultImageExportSetup then builds a
	 * fresh default on each call.
	 */
	private DefaultImageExportOptions m_defImgExpOpts;
	private final CachedObjects m_cachedObjects = new CachedObjects();
	private final HashMap<String, Object> m_properties = new HashMap<>();
	/**
	 * Incremented before each use, so the first temporary file is named 00000001; saved and
	 * restored with the session state so numbering continues after a resume.
	 */
	private int m_tmpFileSeqNr;
	/**
	 * Null means the application's log handler is used.
	 */
	private ILogHandler m_logHandler;
	private UserInformation m_userInfo;


	Session(EAIServer eaiServer, SessionManager sessionMng, UUID sessionId, List<Pair<String, String>> options, Map<String, String> startupProps)
		throws ArgumentException,
		StartupFileException,
		SessionInitializationException,
		LocaleInitializationException,
		FileCacheConfigurationException,
		DataRegistrationException,
		BasketInitializationException,
		ProjectInitializationException
	{
		this(eaiServer, sessionMng, sessionId);
	        // startupProps is copied because extractDefaultEncoding removes a key from the map it
	        // receives, which leaves the caller's map untouched; on any failure the components
	        // created so far are disposed before the exception is rethrown.
	        try {
			open(options, new HashMap<>(startupProps));
		} catch (Throwable e) {
			dispose();
			throw e;
		}
	}

	Session(EAIServer eaiServer, SessionManager sessionMng, UUID sessionId, StartupConfigSet startups, Path sessionState)
		throws
		FileCacheConfigurationException,
		BasketInitializationException,
		ProjectInitializationException,
		InvalidProjectFileException,
		ProjectCacheIOException,
		LocaleInitializationException,
		IOException,
		XMLStreamException,
		XMLSchemaException
	{
		this(eaiServer, sessionMng, sessionId);
	        // Same cleanup rule as the other constructor: a failed resume disposes the partly
	        // created components and rethrows.
	        try {
			resume(startups, sessionState);
		} catch (Throwable e) {
			dispose();
			throw e;
		}
	}

	private Session(EAIServer eaiServer, SessionManager sessionMng, UUID sessionId)
	{
		m_eaiServer = eaiServer;
		m_sessionMng = sessionMng;
		m_sessionId = sessionId;
		m_eventDispatcher = new EventDispatcher(this);
		m_idleCallouts = new ArrayDeque<>();
		m_itemGeoDatabase = new ItemGeometryDatabase(this);
		m_serviceMap = constructServiceMap();
		// Only the paths are computed here; open creates the directories themselves.
		m_sessionDir = m_sessionMng.getSessionDir(sessionId);
		for (SCFileType fileType : SCFileType.values())
			m_subdirs.put(fileType, m_sessionDir.resolve(fileType.getSubdirName()));
	}


	// IServerSession

	@Override
	public
	UUID getSessionId()
	{
		return m_sessionId;
	}

	@Override
	public
	IApplication getApplication()
	{
		return m_eaiServer;
	}

	@Override
	public
	StartupConfig getSessionStartupConfig()
	{
		return m_startups.getSessionStartup();
	}

	@Override
	public
	String getStartupProperty(String key, String defValue)
	{
		if (key == null)
			throw new NullArgumentException("key");
		// Per-session properties take precedence; only keys missing there fall through to the
		// session startup file, which supplies defValue when it lacks the key too.
		String value = m_startupProps.get(key);
		if (value == null)
			value = m_startups.getSessionStartupFile().getProperty(key, defValue);
		return value;
	}

	@Override
	public
	Optional<String> getStartupProperty(String key)
	{
		if (key == null)
			throw new NullArgumentException("key");
		String value = m_startupProps.get(key);
		if (value != null)
			return Optional.of(value);
		return m_startups.getSessionStartupFile().getProperty(key);
	}

	@Override
	public
	ILocale getLocale()
	{
		return m_locale;
	}

	@Override
	public
	ZoneId getTimeZone()
	{
		return m_timeZone;
	}

	@Override
	public
	String getDataDomain()
	{
		return m_dataDomain;
	}

	@Override
	public
	ILogHandler getLogHandler()
	{
		ILogHandler logHandler = m_logHandler;
		// A handler set through setSessionLogHandler overrides the application's; setting it back
		// to null restores the fallback.
		return (logHandler != null) ? logHandler : m_eaiServer.getLogHandler();
	}

	@Override
	public
	boolean isInteractiveSession()
	{
		return false;
	}

	@Override
	public
	IEventDispatcher getEventDispatcher()
	{
		return m_eventDispatcher;
	}

	@Override
	public
	IPropertyDef<?> getSessionPropertyDefinition(String propKey)
	{
		if (propKey == null)
			throw new NullArgumentException("propKey");
		return m_sessionMng.getSessionPropertyDefinitions().get(propKey);
	}

	@Override
	public
	Object getSessionProperty(String propKey)
	{
		if (propKey == null)
			throw new NullArgumentException("propKey");
		// A value set on this session wins; otherwise the startup configuration's default for the
		// key is returned, which may be null.
		Object value = m_properties.get(propKey);
		if (value == null)
			value = m_startups.getDefaultSessionProperty(propKey);
		return value;
	}

	@Override
	public
	void setSessionProperty(String propKey, Object value)
		throws ArgumentException
	{
		// Unknown and read-only keys are rejected; validate may return a different object than it
		// received, and the returned value is the one stored.
		IPropertyDef<?> propDef = getSessionPropertyDefinition(propKey);
		if (propDef == null)
			throw new ArgumentException("propKey", "'%s' is not a known session property key", propKey);
		if (propDef.isReadOnly())
			throw new ArgumentException("propKey", "'%s' is a read-only session property", propKey);
		value = propDef.validate(value);
		m_properties.put(propKey, value);
	}

	@Override
	public
	IStartupConfig getStartupConfig(String name, Set<UUID> pkgGroups)
		throws
		StartupFileException,
		LocaleInitializationException,
		DataRegistrationException
	{
		// Startup configs are cached per session by key: the first request for a name and package
		// group set fetches it from the session manager and adds it to the set, later requests
		// reuse that instance.
		StartupConfig.Key key = getStartupConfigKey(name, pkgGroups);
		StartupConfig startup = m_startups.getStartup(key);
		if (startup != null)
			return startup;
		startup = m_sessionMng.getStartupConfig(key);
		return m_startups.addStartup(startup);
	}

	@Override
	public
	boolean isKnownStartupConfig(IStartupConfig sc)
	{
		return m_startups.isKnownStartup(sc);
	}

	@Override
	public
	IProjectManager getProjectManager()
	{
		return m_projMng.get();
	}

	@Override
	public
	Path saveSession(IProject project, Optional<String> suffix, BasketSaveOptions bskSaveOpts)
		throws
		ArgumentException,
		ProjectException,
		FileCacheException
	{
		if (project == null)
			throw new NullArgumentException("project");
		if (suffix == null)
			throw new NullArgumentException("suffix");
		if (bskSaveOpts == null)
			throw new NullArgumentException("bskSaveOpts");

		// path stays null if building the name fails, so the cleanup below only deletes a file
		// that saveAs may have started.
		Path path = null;
		try {
			// The name comes from the Project subdirectory with the caller's suffix or the .obk
			// default.
			path = getNewTemporaryFilePath(SCFileType.Project, suffix);
			project.saveAs(path, bskSaveOpts);
		} catch (Throwable e) {
			if (path != null)
				deleteProjectFileIfExists(path, e);
			throw e;
		}
		return path;
	}

	@Override
	public
	void saveSession(IProject project, Path path, BasketSaveOptions bskSaveOpts,
	                 boolean overwrite)
		throws
		ArgumentException,
		ProjectException,
		FileCacheException
	{
		if (project == null)
			throw new NullArgumentException("project");
		if (path == null)
			throw new NullArgumentException("path");
		if (bskSaveOpts == null)
			throw new NullArgumentException("bskSaveOpts");
		// Existence is checked before saving, so without overwrite an existing file is left alone.
		if (Files.exists(path) && !overwrite)
			throw new ProjectFileIOException("file already exists");
		try {
			project.saveAs(path, bskSaveOpts);
		} catch (Throwable e) {
			// A failed save removes the possibly partial file before the original exception
			// propagates.
			deleteProjectFileIfExists(path, e);
			throw e;
		}
	}

	@Override
	public
	void addURIResolver(IURIResolver resolver)
	{
		m_uriResolvers.add(resolver);
	}
    	
	@Override
	public
	void removeURIResolver(IURIResolver resolver)
	{
		m_uriResolvers.remove(resolver);
	}

	@Override
	public
	Path getSessionCacheDirectory(SCFileType fileType)
	{
		return m_subdirs.get(fileType);
	}

	@Override
	public
	Path getFilePath(URI uri, Flags<FileAccessMode> fam)
		throws ArgumentException, AccessDeniedException
	{
		if (!uri.isAbsolute())
			throw new ArgumentException("uri", "must be absolute");

		// Resolve URI to file path and determine whether file read access is allowed.

		Path filePath = null;
		// The first resolver returning a result wins, and only a resolver result can pre-grant
		// read access; a direct conversion below starts with none.
		boolean allowReadAccess = false;
		for (IURIResolver resolver : m_uriResolvers) {
			IURIResolver.ResolveResult result;
			if ((result = resolver.resolveURI(uri)) != null) {
				filePath = result.path;
				allowReadAccess = result.allowReadAccess;
				break;
			}
		}

		// If no registered resolver resolved the URI,
		// try to directly convert URI to file path.

		if (filePath == null) {
			try {
				filePath= Paths.get(uri);
				allowReadAccess = false;
			} catch (IllegalArgumentException e) {
				throw new ArgumentException("uri", e, "URI can't be converted to a file path");
			} catch (FileSystemNotFoundException e) {
				throw new ArgumentException("uri", e, "don't known how to convert URI to file path");
			}
		}

		// Determine whether file access is allowed.

		filePath = filePath.normalize();
		Flags<FileAccessMode> denied = Flags.empty();
		// Reading outside the session directory is allowed only on a different file system that
		// the HTTP server reports as an archive file system for the session directory; a path on
		// the session directory's own file system is denied.
		if (fam.test(FileAccessMode.Read) && !allowReadAccess) {
			if (!filePath.startsWith(m_sessionDir)) {
				FileSystem fileSystem = filePath.getFileSystem();
				if (fileSystem == m_sessionDir.getFileSystem() ||
					   !
				    m_eaiServer.getHTTPServer()
						.isArchiveFileSystem(m_sessionDir, fileSystem))
				{
					denied = denied.set(FileAccessMode.Read);
				}
			}
		}

		// Write and delete are denied outside the session directory until the allow list below
		// says otherwise.
		if (fam.test(FileAccessMode.WRITE_DELETE)) {
			if (!filePath.startsWith(m_sessionDir))
				denied = denied.or(fam.and(FileAccessMode.WRITE_DELETE));
			else {
				// Inside the session directory, write and delete access
				// follows the methods the HTTP server allows for the file.
				Flags<RequestMethod> allowedMethods =
					m_eaiServer.getHTTPServer().getAllowedMethods(filePath);
				if (fam.test(FileAccessMode.Write) &&
				    !allowedMethods.test(RequestMethod.PUT))
				{
					denied = denied.set(FileAccessMode.Write);
				}
				if (fam.test(FileAccessMode.Delete) &&
				    !allowedMethods.test(RequestMethod.DELETE))
				{
					denied = denied.set(FileAccessMode.Delete);
				} 
			}
		}

		// If file access is denied consult the list of allowed paths.

		if (!denied.isEmpty() && !checkFileAccess(filePath)) {
			// Builds the message from the denied modes in enum order: two modes X and Y give "X
			// and/or Y access denied" by replacing the comma, three give "X, Y, and/or Z access
			// denied" by inserting after the last comma.
			StringBuilder sb = new StringBuilder(32);
			int sepPos = -1;
			int n = 0;
			for (FileAccessMode mode : FileAccessMode.values()) {
				if (denied.test(mode)) {
					if (sb.length() != 0) {
						sepPos = sb.length();
						sb.append(", ");
					}
					sb.append(mode.toString());
					n++;
				}
			}
			if (sepPos != -1) {
				if (n == 2)
					sb.replace(sepPos, sepPos + 1, " and/or");
				else
					sb.insert(sepPos + 1, " and/or");
			}
			sb.append(" access denied");
			throw new AccessDeniedException(sb.toString());
		}

		return filePath;
	}

	@Override
	public
	URI getClientAccessibleURL(ServerBase serverBase,
		URI uri,
		Flags<RequestMethod> allowedMethods)
	{
		// A missing server base, a missing URI or a relative URI yields null rather than an
		// exception.
		if (serverBase == null || uri == null || !uri.isAbsolute())
			return null;

		switch (uri.getScheme()) {
		case "gen":
		case "imp":
			// gen and imp URIs go through the cached object map, fetching into the session
			// directory when needed; an object the cache cannot supply yields null.
			QPath qpath = getCachedObjectQPath(uri, serverBase);
			if (qpath == null)
				return null;
			return m_eaiServer.getHTTPServer().getClientAccessibleURL(serverBase, qpath.toURL(this), allowedMethods);
		case "file":
			// When only GET or HEAD is requested, the OFML data server gets the first chance to
			// supply a URL; otherwise, or when it returns null, the HTTP server decides.
			if (allowedMethods.andNot(RequestMethod.GET_HEAD).isEmpty()) {
				Path filePath = egr.generic.io.Paths.gURItoPath(uri);
				URI clientURI = m_eaiServer.getOfmlDataServer().getClientAccessibleURL(serverBase, filePath, true);
				if (clientURI != null)
					return clientURI;
			}
			uri = m_eaiServer.getHTTPServer().getClientAccessibleURL(serverBase, uri, allowedMethods);
			return uri;
		default:
			return null;
		}
	}

	@Override
	public
	Path getNewTemporaryFilePath(SCFileType fileType, Optional<String> optionSuffix)
		throws ArgumentException
	{
		String defaultSuffix;
		// Only Project, CutBuffer and Import files get temporary names; other types raise
		// IllegalArgumentException, not ArgumentException.
		switch (fileType) {
		case Project:	 defaultSuffix = ".obk"; break;
		case CutBuffer:	 defaultSuffix = ".obx"; break;
		case Import:	 defaultSuffix = ""; break;
		default:
			throw new IllegalArgumentException("ftype: file type not allowed: " + fileType);
		}
		String suffix = checkFileNameSuffix(optionSuffix, defaultSuffix);
		// Example: with the counter at 6 and no suffix option, a Project file is named
		// 00000007.obk inside the Project subdirectory.
		String fileName = String.format(Locale.ROOT, "%08d%s",
			++m_tmpFileSeqNr, suffix);
		return m_subdirs.get(fileType).resolve(fileName);
	}

	@Override
	public
	void setSessionLogHandler(ILogHandler logHandler)
	{
		m_logHandler = logHandler;
	}

	@Override
	public
	IUnitFormatter getUnitFormatter()
	{
		return m_unitFormatter;
	}

	@Override
	public
	ObjectKey registerIdleCallout(IIdleCallout callout)
	{
		if (callout == null)
			throw new NullArgumentException("callout");
		// Each registration gets a fresh key, so registering the same callout twice yields two
		// independent entries.
		IdleCalloutTask task = new IdleCalloutTask(callout);
		m_idleCallouts.add(task);
		return task.key;
	}

	@Override
	public
	void removeIdleCallout(ObjectKey calloutId)
	{
		// Removes every task with this key; an unknown or null key changes nothing.
		if (calloutId != null)
			m_idleCallouts.removeIf(task -> task.key.equals(calloutId));
	}

	@Override
	public
	ObjectKey registerTimerCallout(ITimerCallout callout, Duration delay, String name)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public
	void removeTimerCallout(ObjectKey calloutId)
	{
		if (calloutId != null)
			throw new UnsupportedOperationException();
	}

	@Override
	public
	Path getTmpDir()
	{
		return m_sessionDir;
	}

	@Override
	public
	IImageFactory getImageFactory()
		throws ImageFactoryNotSupportedException
	{
		throw new ImageFactoryNotSupportedException("image factory not (yet) supported");
	}

	@Override
	public
	<T extends IService> T getSessionService(Class<T> serviceCls)
		throws ServiceNotSupportedException
	{
		IService service = tryGetSessionService(serviceCls);
		if (service == null)
			throw new ServiceNotSupportedException(serviceCls);
		else
			return (T)service;
	}

	@Override
	public
	<T extends IService> T tryGetSessionService(Class<T> serviceCls)
	{
		// Session services, the file cache and the item geometry database, are looked up first;
		// any other class falls back to the application's services, so getSessionService throws
		// only when neither knows it.
		IService service = m_serviceMap.get(serviceCls);
		if (service != null)
			return (T)service;
		return m_eaiServer.tryGetAppService(serviceCls);
	}

	@Override
	public
	void setLocale(String localeName)
		throws LocaleInitializationException
	{
		m_locale.setLocale(localeName);
		// The event is built by a supplier after the locale has changed, so it carries the new
		// locale name.
		Funcs.postStatisticsEvent(this, () -> {
			SessionConfigEvent ev = new SessionConfigEvent(m_sessionId);
			ev.setLocaleName(Optional.of(m_locale.getName()));
			return ev;
		});
	}

	@Override
	public
	void setTimeZone(ZoneId timeZone)
	{
		// null resets the zone to the server's time zone.
		m_timeZone = (timeZone != null) ? timeZone : m_eaiServer.getTimeZone();
		Funcs.postStatisticsEvent(this, () -> {
			SessionConfigEvent ev = new SessionConfigEvent(m_sessionId);
			ev.setZoneId(Optional.of(m_timeZone.getId()));
			return ev;
		});
	}

	@Override
	public
	OFMLRuntime	selectSupportedRuntime(Flags<OFMLRuntime> availRuntimes)
	{
		// JRT is preferred when both are offered; null means neither runtime is available.
		if (availRuntimes.test(OFMLRuntime.JRT))
			return OFMLRuntime.JRT;
		else if (availRuntimes.test(OFMLRuntime.GF))
			return OFMLRuntime.GF;
		return null;
	}

	@Override
	public
	IStandardBasketConfig getBasketConfiguration()
	{
		return m_basketConfig.get();
	}


	@Override
	public
	IImageExportSetup getImageExportSetup(List<String> options)
		throws ArgumentException
	{
		return new ImageExportOptions(this, options);
	}

	@Override
	public
	void setDefaultImageExportOptions(List<String> options)
		throws ArgumentException
	{
		// The options are parsed first and stored only if their format is a supported default
		// article image format, so a rejected call keeps the previous defaults.
		DefaultImageExportOptions expOpts = new DefaultImageExportOptions(this, options);
		if (!expOpts.getFormat().isSupportedDefaultArticleImageFormat())
			throw new ArgumentException("options","%s is not a supported default article image format", expOpts.getFormat());
		m_defImgExpOpts = expOpts;
	}

	@Override
	public
	IImageExportSetup getDefaultImageExportSetup()
	{
		// DefaultImageExportOptions is used as an ImageExportOptions here; without stored defaults
		// a new instance is created on every call.
		ImageExportOptions expSetup = m_defImgExpOpts;
		if (expSetup == null)
			expSetup = ImageExportOptions.newInstance(this);
		return expSetup;
	}

	@Override
	public
	IGeometryExportSetup getGeometryExportSetup(List<String> options, ServerBase serverBase)
		throws ArgumentException
	{
		return new GeometryExportSetup(this, options, serverBase);
	}

	@Override
	public
	boolean isKnownObjectURI(URI uri)
	{
		if (uri == null)
			throw new NullArgumentException("uri");
		if (!(isGenerated(uri) || isImported(uri)))
			throw new IllegalArgumentException("uri: scheme must be 'gen' or 'imp'");

		// A map entry answers directly, and an entry with a null qpath yields false without asking
		// the file cache; without an entry, the object counts as known when the file cache reports
		// it locked.
		CachedObjects.Value value = m_cachedObjects.get(uri);
		if (value != null)
			return value.qpath != null;

		IFileCache fileCache = m_fileCache.get();
		return fileCache.isLockedObject(fileCache.getCacheId(uri));
	}

	@Override
	public
	URI getCachedObjectURL(URI uri, ServerBase serverBase)
	{
		if (uri == null)
			throw new NullArgumentException("uri");
		if (!(isGenerated(uri) || isImported(uri)))
			throw new IllegalArgumentException("uri: scheme must be 'gen' or 'imp'");
		QPath qpath = getCachedObjectQPath(uri, serverBase);
		return (qpath != null) ? qpath.toURL(this) : null;
	}

	@Override
	public
	Map<String, String> getCachedObjectAttributes(URI uri)
	{
		if (uri == null)
			throw new NullArgumentException("uri");
		if (!(isGenerated(uri) || isImported(uri)))
			throw new IllegalArgumentException("uri: scheme must be 'gen' or 'imp'");
		return fetchAttributesFromCache(uri);
	}

	@Override
	public
	URI importFile(Path filePath, Map<String, String> attrs)
		throws
			ArgumentException,
			FileFormatException,
			IOException,
			ServiceNotSupportedException,
			FileCacheIOException
	{
		// ImportResource runs the importer's cleanup whether finishImport succeeds or throws.
		try (ImportResource rc = new ImportResource(prepareFileImport(filePath, attrs))) {
			return rc.importer().finishImport();
		}
	}

	@Override
	public
	CacheImporter prepareFileImport(Path filePath, Map<String, String> attrs)
		throws ArgumentException, FileFormatException, IOException
	{
		return prepareImport(new GenericFileCacheImporter(this, filePath, attrs));
	}

	@Override
	public
	CacheImporter prepareGeneratedImageImport(Path filePath, Map<String, String> attrs)
		throws ArgumentException, FileFormatException, IOException
	{
		return prepareImport(new GeneratedImageCacheImporter(this, filePath, attrs));
	}

	@Override
	public
	UserInformation	getUserInformation()
	{
		return m_userInfo;
	}

	@Override
	public
	void setUserInformation(UserInformation userInfo)
	{
		if (userInfo == null)
			throw new NullArgumentException("userInfo");
		// User information can be set only once; open and resume may already have set it from a
		// user token or from the saved state.
		if (m_userInfo != null)
			throw new IllegalStateException("user information already set");
		m_userInfo = userInfo;
	}


	//################################################################
	// PACKAGE
	//################################################################

	EAIServer getEAIServer()
	{
		return m_eaiServer;
	}

	Path getSessionDir()
	{
		return m_sessionDir;
	}

	StartupConfigSet getStartupConfigs()
	{
		return m_startups;
	}

	Path getNewObjectPath(String suffix)
	{
		Path filePath;
		// Builds a name from 32 lowercase hex digits of a random UUID plus an optional .suffix,
		// and retries while a file of that name exists in the Object subdirectory.
		do {
			final int N = suffix.length();
			final char[] chars = new char[32  + (N == 0 ? 0 : 1 + N)];
			final UUID uuid = UUID.randomUUID();
			long bits = uuid.getLeastSignificantBits();
			// Positions 31 down to 16 take the least significant bits with the lowest nibble last;
			// at index 15 the loop switches to the most significant bits, so the digits read like
			// the UUID without dashes. With suffix png the name has 32 + 1 + 3 = 36 characters; an
			// empty suffix adds no dot.
			for (int i = 31; i >= 0; --i) {
				if (i == 15)
					bits = uuid.getMostSignificantBits();
				chars[i] = Character.forDigit((int)bits & 0xF, 16);
				bits >>>= 4;
			}
			if (N != 0) {
				chars[32] = '.';
				suffix.getChars(0, N, chars, 33);
			}
			String fileName = new String(chars);
			filePath = m_subdirs.get(SCFileType.Object).resolve(fileName);
		} while (Files.exists(filePath));	// If filePath already exists, try another name.
		return filePath;
	}

	QPath getCachedObjectQPath(URI uri, ServerBase serverBase)
	{
		assert isGenerated(uri) || isImported(uri);
		// A map hit returns its qpath, which may be null; only a miss triggers a fetch from the
		// file cache.
		CachedObjects.Value value = m_cachedObjects.get(uri, serverBase);
		return (value != null)
			? value.qpath
			: fetchFromCache(uri, serverBase);
	}

	GeneratedObject getGeneratedObject(IExportSetup src, Digest digest)
	{
		// The URI depends only on the exporter's id and the digest, so equal export inputs map to
		// the same gen: URI. An entry with a null qpath yields the shared EMPTY object, while a
		// miss that cannot be fetched yields null.
		URI uri = computeGeneratedObjectURI(src.getId(), digest);
		CachedObjects.Value value = m_cachedObjects.get(uri);
		if (value != null)
			return GeneratedObject.get(uri, value);
		return GeneratedObject.get(uri, fetchFromCache(uri, null));
	}

	URI storeGeneratedObject(IExportSetup src, Digest digest, boolean global, QPath qpath, Map<String, String> attrs)
	{
		assert attrs != null;

		URI uri = computeGeneratedObjectURI(src.getId(), digest);
		// The qpath is recorded even when null, so later lookups learn that this export produced
		// nothing without asking the file cache.
		m_cachedObjects.put(uri, qpath);
		if (qpath == null)			
			return null;

		// Stored objects are always locked; the Global flag is added only on request.
		Flags<StoreObjectFlag> flags = StoreObjectFlag.Lock.flags();
		if (global)
			flags = flags.set(StoreObjectFlag.Global);

		try {
			IFileCache fileCache = m_fileCache.get();
			FileCacheId cacheId = fileCache.getCacheId(uri);
			// Suffix and query are derived from the qpath only where attrs lacks them.
			attrs = addSuffixAndQueryAttributes(attrs, qpath);
			fileCache.storeObject(cacheId, attrs, qpath.getPath(), TransferMode.All, flags);
		} catch (ArgumentException | FileCacheIOException e) {
			log().warnp(e, "failed to cache generated file");
			// Caching failures are logged and reported by returning null, while the map entry
			// recorded above stays.
			uri = null;
		}

		return uri;
	}

	Path getIGXCExportGeometryDirectory(boolean global)
	{
		if (global)
			return m_eaiServer.getGeometryCacheDir();
		return m_subdirs.get(SCFileType.IGXCExport);
	}

	boolean suspend(Path sessionState)
	{
		// An existing state file makes suspend refuse without touching the session.
		if (Files.exists(sessionState)) {
			log().debug("%s already exists", sessionState);
			return false;
		}

		IProjectManager projMng = m_projMng.get();
		try {
			// The project startups returned by prepareSuspend are stored in the startup set before
			// the state is written; on failure the project manager is told the suspend failed and
			// the session stays open.
			Map<ObjectKey, IStartupConfig> map = projMng.prepareSuspend(sessionState.getParent());
			m_startups.setProjectStartups(map);
			saveState(sessionState);
		} catch (ProjectException | IOException e) {
			log().debug(e);
			projMng.suspendFailed();
			return false;
		}
		// After success the file cache is notified and all components are disposed, so the
		// session's components are gone afterwards.
		projMng.finishSuspend();
		m_fileCache.get().sessionSuspended();
		dispose();
		return true;
	}

	void close()
	{
		// The HTTP server may be null; when present it releases what it holds for the session
		// directory before the components are disposed.
		ISimpleHttpServer httpServer = m_eaiServer.getHTTPServer();
		if (httpServer != null)
			httpServer.releaseResources(m_sessionDir);
		dispose();
	}

	void processPendingEvents()
	{
		// Queued events are dispatched before idle callouts run. Each task is polled off the queue
		// before its callout runs, so a callout runs once per registration, and one registered
		// during the loop runs in the same pass; a throwing callout is logged at debug level and
		// the rest still run.
		m_eventDispatcher.processEvents();
		IdleCalloutTask task;
		while ((task = m_idleCallouts.poll()) != null) {
			boolean remove;
			try {
				remove = task.callout.idleCallout();
			} catch (Throwable e) {
				log().debug(e);
				remove = false;
			}
			if (remove)
				throw new UnsupportedOperationException("idle callout can't be called again");
		}
	}


	//################################################################
	// PRIVATE: LIFE CYCLE
	//################################################################

	private
	void dispose()
	{
		// Disposal runs in reverse order of initialization, each step passed through eCatchAll
		// with the logger; the null checks cover constructors that failed before a component was
		// created.
		ILogger log = log(m_eaiServer);
		if (m_projMng != null)
			Funcs.eCatchAll(log, m_projMng::dispose);
		if (m_basketConfig != null)
			Funcs.eCatchAll(log, m_basketConfig::dispose);
		if (m_fileCache != null)
			Funcs.eCatchAll(log, m_fileCache::dispose);
	}


	//################################################################
	// PRIVATE: LOGGING
	//################################################################

	private
	ILogger log()
	{
		return Logger.get(this, LOG_FACILITY.get());
	}


	//################################################################
	// PRIVATE: INITIALIZATION
	//################################################################

	private
	void open(List<Pair<String, String>> options, HashMap<String, String> startupProps)
		throws
		ArgumentException,
		StartupFileException,
		SessionInitializationException,
		LocaleInitializationException,
		FileCacheConfigurationException,
		DataRegistrationException,
		BasketInitializationException,
		ProjectInitializationException
	{
		// filePath tracks the directory being created so the error can name it; createDirectory
		// fails when the directory already exists, so the session directory must be new.
		Path filePath = null;
		try {
			Files.createDirectory(filePath = m_sessionDir);
			for (SCFileType fileType : SCFileType.values())
				Files.createDirectory(filePath = m_subdirs.get(fileType));
		} catch (IOException e) {
			throw new SessionInitializationException(e,
				"failed to create session directory '%s'", filePath);
		}

		String loadCfgName = "session";
		String locale = "";
		ArrayList<UUID> pkgGroups = new ArrayList<>();
		String dataDomain = "";
		String userToken = null;
		// Options are read in order, so the last -startup, -locale, -domain or -user-token wins,
		// while package group IDs accumulate from both forms; unrecognized options are ignored.
		// Example: -package-groups a,b followed by -package-group c collects three IDs.
		for (Pair<String, String> opt : options) {
			switch (opt.getFirst()) {
			case "-startup":
				loadCfgName = opt.getSecond();
				break;
			case "-locale":
				locale = opt.getSecond();
				break;
			case "-package-group":
				pkgGroups.add(parsePackageGroup(opt.getSecond()));
				break;
			case "-package-groups":
				for (String id : Strings.gSplit(opt.getSecond(), ','))
					pkgGroups.add(parsePackageGroup(id));
				break;
			case "-domain":
				dataDomain = opt.getSecond();
				if (!IDCheck.isValidDataDomain(dataDomain))
					throw new ArgumentException("args", "invalid data domain '%s'", dataDomain);
				break;
			case "-user-token":
				userToken = opt.getSecond();
				break;
			}
		}

		// The default encoding must be taken out before the startup config key is built, because
		// the key includes it, and before the map is frozen, because the key is removed from it.
		m_defEncoding = extractDefaultEncoding(startupProps);
		m_startupProps = startupPropertiesMap(startupProps);
		// Without -startup the session loads session.cfg; the package groups enter the key as a
		// sorted set.
		StartupConfig.Key scKey = getStartupConfigKey(loadCfgName, new SortedArraySet<>(pkgGroups));
		StartupConfig session = m_sessionMng.getStartupConfig(scKey);
		try {
			m_startups = new StartupConfigSet(session);
			// An explicit -locale overrides the locale of the session startup config.
			if (locale.isEmpty())
				m_locale = new egr.eai.fw.app.Locale(this, session.getLocale());
			else
				m_locale = new egr.eai.fw.app.Locale(this, locale);
			m_timeZone = m_eaiServer.getTimeZone();

			// The basket config must exist before the project manager creates its first project,
			// because the newBasket callback reads m_basketConfig; the geometry listener is added
			// once the components exist.
			initializeUnitFormatter();
			initializeFileCache();
			initializeBasket();
			initializeProjectManager();
			addStoreItemGeometryEventListener();

			m_dataDomain = dataDomain;

			if (userToken != null)
				m_userInfo = getAuthenticatedUser(userToken);

			setDefaultImageExportOptions();

			Funcs.postStatisticsEvent(this, () ->
				new SessionOpenEvent(m_sessionId, m_locale.getName(), m_timeZone.getId()));
		} catch (Throwable e) {
			// On failure the startup set is disposed here; the constructor then disposes the other
			// components.
			m_startups.dispose();
			throw e;
		}
	}

	private
	void setDefaultImageExportOptions()
		throws SessionInitializationException
	{
		// The session startup property takes precedence over the server startup file; with neither
		// set, no defaults are installed.
		String key = "egr.eai.server.export.default_image_options";
		Optional<String> value = getStartupProperty(key);
		if (!value.isPresent()) {
			value = m_eaiServer.getStartupFile().getProperty(key);
			if (!value.isPresent())
				return;
		}

		try {
			ArrayList<String> options = new ArrayList<>();
			// Splits the value into options separated by ASCII spaces. A token starting with a
			// quote is a C string; otherwise it must be key=value, where the value is either a
			// quoted C string appended to the key= text or the raw text up to the next space.
			// Example: a=1 b.c="x y" gives a=1 and b.c= followed by the decoded quoted text.
			CharacterIterator it = new StringCharacterIterator(value.get());
			for (;;) {
				char ch;
				for (ch = it.current(); CType.isAsciiSpace(ch); ch = it.next());
				if (ch == CharacterIterator.DONE)
					break;
				if (ch == '"') {
					options.add(Strings.gParseCString(it));
				} else {
					int k = it.getIndex();
					if ((ch = skipExportOptionKey(it, ch)) != '=')
						throw new ParseException("'=' expected", it.getIndex());
					if ((ch = it.next()) == '"') {
						String s = value.get().substring(k, it.getIndex());
						s += Strings.gParseCString(it);
						options.add(s);						
					} else {
						while (ch != CharacterIterator.DONE && !CType.isAsciiSpace(ch))
							ch = it.next();
						options.add(value.get().substring(k, it.getIndex()));
					}
				}
			}
			setDefaultImageExportOptions(options);
		} catch (ParseException | ArgumentException e) {
			throw new SessionInitializationException(e,
				"failed to set default image export options");
		}
	}

	/**
	 * Skips an option key, an optional $ then one or more C identifiers joined by dots, and
	 * returns the first character after it, which the caller requires to be '='. A missing
	 * identifier, including one after a trailing dot, raises ParseException.
	 */
	private static
	char skipExportOptionKey(CharacterIterator it, char ch)
		throws ParseException
	{
		if (ch == '$')
			ch = it.next();
		for (;;) {
			if (!CType.isAnsiCIdentifierStart(ch))
				break;
			while (CType.isAnsiCIdentifierPart(ch = it.next()));
			if (ch != '.')
				return ch;
			ch = it.next();
		}
		throw new ParseException("identifier start expected", it.getIndex());
	}

	private
	void resume(StartupConfigSet startups, Path sessionState)
		throws
		FileCacheConfigurationException,
		BasketInitializationException,
		ProjectInitializationException,
		InvalidProjectFileException,
		ProjectCacheIOException,
		LocaleInitializationException,
		IOException,
		XMLStreamException,
		XMLSchemaException
	{
		// The saved startup set supplies the locale first; stage0 of the state then reads over it.
		m_startups = startups;
		m_locale = new egr.eai.fw.app.Locale(this, startups.getSessionStartupLocale());
		m_timeZone = m_eaiServer.getTimeZone();

		final Path filePath = sessionState.getParent();
		try (InputStream is = Files.newInputStream(sessionState)) {
			XMLStreamReader reader = XML.newXMLStreamReader(sessionState.toString(), is);
			try {
				// Stage0 is read before the components are created and stage1 after them, because
				// stage1 feeds saved state into the unit formatter, file cache and project
				// manager.
				startLoadSessionState(reader);
				initializeUnitFormatter();
				initializeFileCache();
				initializeBasket();
				initializeProjectManager(filePath, startups);
				addStoreItemGeometryEventListener();
				finishLoadSessionState(reader);
			} catch (Throwable e) {
				// On failure the reader is closed before the exception propagates; the input
				// stream is closed by try-with-resources in every case.
				Util.gCatchAll(e, reader::close);
				throw e;
			}
			reader.close();
		}

		// The state file is deleted only after the whole state was read; then the project manager
		// completes its resume from the same directory.
		Files.delete(sessionState);
		m_projMng.get().finishResume(filePath);
	}

	private
	StartupConfig.Key getStartupConfigKey(String loadCfgName, Set<UUID> pkgGroups)
		throws StartupFileNameException
	{
		Path path;
		try {
			// The name becomes name.cfg on the etc directory's file system; a name that is not a
			// valid file name raises StartupFileNameException.
			path = egr.generic.io.Paths.gNewFileName(m_eaiServer.getEtcDir().getFileSystem(), loadCfgName + ".cfg");
		} catch (InvalidPathException e) {
			throw new StartupFileNameException(e, "invalid startup file name: %s", loadCfgName);
		}
		return new StartupConfig.Key(path, pkgGroups, m_defEncoding);
	}

	private
	UserInformation getAuthenticatedUser(String userToken)
		throws ArgumentException, SessionInitializationException
	{
		UserInformation ui;
		try {
			// A missing registry service is an initialization error, while an unknown token is an
			// argument error.
			ui = m_eaiServer
				.getAppService(IAuthenticatedUserRegistry.class)
				.getUser(this, userToken);
		} catch (ServiceNotSupportedException e) {
			throw new SessionInitializationException(e, "failed to lookup user token");
		}
		if (ui == null)
			throw new ArgumentException("args", "unknown user token");
		return ui;
	}

	private
	void initializeUnitFormatter()
	{
		m_unitFormatter = UnitFormatterFactory.newInstance(this);
	}

	private
	void initializeFileCache()
		throws FileCacheConfigurationException
	{
		m_fileCache = SessionFileCacheFactory.newInstance(this);
	}

	private
	void initializeBasket()
		throws BasketInitializationException
	{
		try {
			m_basketConfig = StandardBasketConfigFactory.newInstance(this);
		} catch (TaxConfigurationException e) {
			throw new BasketInitializationException(e, "failed to load default tax configuration");
		} catch (PricingProcedureDataException e) {
			throw new BasketInitializationException(e, "failed to load pricing procedures");
		}
	}

	private
	void initializeProjectManager()
		throws ProjectInitializationException
	{
		// A fresh session starts with a new project; resume restores projects from the state
		// directory instead.
		instantiateProjectManager().newProject(true);
	}

	private
	void initializeProjectManager(final Path dataDir, final StartupConfigSet startups)
		throws
		ProjectInitializationException,
		InvalidProjectFileException,
		ProjectCacheIOException
	{
		final IProjectManager projectManager = instantiateProjectManager();
		// Restores the projects saved in dataDir with the project startup configs kept in the
		// startup set.
		projectManager.resume(startups.getProjectStartups(), dataDir); 
	}

	private 
	IProjectManager instantiateProjectManager() {
		// The callbacks build each project's OFML manager and basket from that project's startup
		// config; newBasket reads m_basketConfig, so initializeBasket must run before any project
		// is created.
		m_projMng =	ProjectManagerFactory.newInstance(
			this,
			new IProjectInitializationCallbacks() {
				@Override
				public DispRef<IOFMLManager>
				newOFMLManager(IProject project)
				{
					IStartupConfig startupConfig = project.getStartupConfig();
					IPackageManager packageMng = startupConfig.getPackageManager();
					IOFMLDatabaseManager dbMng = startupConfig.getOFMLDatabaseManager();
					IOAMDatabaseManager oamDbMng = startupConfig.getOAMDatabaseManager();

					return OFMLManagerFactory.newInstance(
						project,
						packageMng,
						dbMng,
						startupConfig.getOCDProductDbManager(),
						oamDbMng,
						startupConfig.getOFMLPriceProfileManager());
				}

				@Override
				public DispRef<IBasket>
				newBasket(IProject project, IOFMLManager ofmlMng)
					throws BasketInitializationException
				{
					DispRef<IBasket> basket =
						BasketFactory.newInstance(
							project, 
							ofmlMng, 
							m_basketConfig.get());
					// Each basket gets an article image provider and a geometry exporter bound to
					// this session and its project.
					basket.get().registerArticleImageProvider(
						new ArticleImageProvider(
							Session.this, 
							project));
					basket.get().registerGeometryExporter(
						new ExportedGeometryProvider(
							Session.this, 
							project));
					return basket;
				}
			});
	
		return m_projMng.get();
	}

	private
	ServiceMap constructServiceMap()
	{
		ServiceMap map = new ServiceMap();
		// Suppliers defer reading m_fileCache, which is still null while the constructor builds
		// this map.
		map.add(ISessionFileCache.class, () -> m_fileCache.get());
		map.add(IItemGeometryDatabase.class, () -> m_itemGeoDatabase);
		return map;
	}


	//################################################################
	// PRIVATE: SUSPEND/RESUME
	//################################################################

	private
	void saveState(Path statePath)
		throws ProjectException, IOException
	{
		// Writing goes to a temp file in the target directory and is then moved into place, so the
		// state file appears only once complete, atomically where the file system allows; the temp
		// file is removed on any failure.
		Path tmpPath = Files.createTempFile(statePath.getParent(), "state", ".xml");
		try {
			try (OutputStream os = Files.newOutputStream(tmpPath, StandardOpenOption.WRITE)) {
				try (XMLWriter writer = new XMLWriter(os)) {
					writeState(writer);
				}
			}
			try {
				Files.move(tmpPath, statePath, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(tmpPath, statePath);	// possibly not atomic
			}
		} catch (Throwable e) {
			Util.gCatchAll(e, () -> Files.delete(tmpPath));
			throw e;
		}
	}

	private
	void writeState(XMLWriter xml)
		throws IOException
	{
		xml.startElement("sessionState", ElementFormat.MultiLine);
		// Root attributes hold the scalar state; stage0 holds what resume needs before components
		// are built, stage1 what is fed into them afterwards.
		xml.attribute("tmpFileSeqNr", m_tmpFileSeqNr);
		xml.attribute("timeZone", m_timeZone.getId());
		xml.attribute("dataDomain", m_dataDomain);
		if (m_defEncoding != null)
			xml.attribute("defEncoding", m_defEncoding.name());

		xml.startElement("stage0", ElementFormat.MultiLine);
		for (Map.Entry<String, String> e : m_startupProps.entrySet()) {
			xml.startElement("startupProp", ElementFormat.SingleLine);
			xml.attribute("key", e.getKey());
			xml.attribute("value", e.getValue());
			xml.endElement();
		}
		m_locale.write(xml, "locale");
		// Every cached object entry is written with its server base key and, when present, the
		// qpath attributes.
		for (Map.Entry<CachedObjects.Key, CachedObjects.Value> e : m_cachedObjects.entrySet()) {
			xml.startElement("cachedObjURL", ElementFormat.SingleLine);
			CachedObjects.Key k = e.getKey();
			xml.attribute("uri", k.uri.toString());
			ServerBase serverBase = k.serverBase;
			if (serverBase != null)
				xml.attribute("serverBase", serverBase.toString());
			CachedObjects.Value v = e.getValue();
			if (v.qpath != null)
				v.qpath.writeAttributes(xml);
			if (v.dependsOnServerBase)
				xml.attribute("dependsOnServerBase", true);
			xml.endElement();
		}
		for (Map.Entry<String, Object> e : m_properties.entrySet()) {
			String key = e.getKey();
			IPropertyDef<?> propDef = getSessionPropertyDefinition(key);
			xml.startElement("sessionProperty", ElementFormat.SingleLine);
			xml.attribute("key", key);
			xml.characters(propDef.format(e.getValue()));
			xml.endElement();
		}

		if (m_userInfo != null)
			m_userInfo.write(xml, "userInfo");

		xml.endElement();

		xml.startElement("stage1", ElementFormat.MultiLine);
		// Unit formats are saved only when the formatter exposes settings.
		if (m_unitFormatter instanceof IUnitFormatterSettings) {
			IUnitFormatterSettings settings = (IUnitFormatterSettings) m_unitFormatter;
			settings.write(xml, "unitFormats");
		}
		DefaultImageExportOptions defImgExpOpts = m_defImgExpOpts;
		if (defImgExpOpts != null)
			defImgExpOpts.write(xml, "defaultImageExportOptions");
		m_fileCache.get().write(xml, "fileCache");
		// No current project: the element is left out.
		try {
			IProject project = getProjectManager().getCurrentProject();
			xml.startElement("currentProject", ElementFormat.SingleLine);
			xml.attribute("key", project.getProjectKey().toString());
			xml.endElement();
		} catch (IllegalStateException e) {}
		xml.endElement();

		xml.endElement();
	}

	private
	void startLoadSessionState(XMLStreamReader reader)
		throws
		LocaleInitializationException,
		XMLStreamException,
		XMLSchemaException
	{
		String tag;
		loop: for (;;) {
			// Skips everything before the root element; the root must be sessionState.
			int event = reader.next();
			switch (event) {
			case XMLStreamConstants.START_ELEMENT:
				tag = reader.getLocalName();
				if (!tag.equals("sessionState"))
					throw XML.newSchemaException(reader, "invalid root element tag: %s", tag);
				break loop;
			case XMLStreamConstants.END_DOCUMENT:
				throw XML.newSchemaException(reader, "root element (<sessionState>) missing");
			default:
				break;
			}
		}
		startReadSessionState(reader);
	}

	private
	void finishLoadSessionState(XMLStreamReader reader)
		throws
		XMLStreamException,
		XMLSchemaException
	{
		finishReadSessionState(reader);
		// After stage1 the reader must reach the end of the document without meeting another
		// element.
		loop: for (;;) {
			int event = reader.next();
			switch (event) {
			case XMLStreamConstants.START_ELEMENT:
				throw XML.newSchemaException(reader, "extra input after </sessionState>");
			case XMLStreamConstants.END_DOCUMENT:
				break loop;
			default:
				break;
			}
		}
	}

	private
	CacheImporter prepareImport(CacheImporter importer)
		throws ArgumentException, FileFormatException, IOException
	{
		importer.handleSuffix();
		importer.processFile();
		importer.processAttributes();
		return importer;
	}

	/**
	 * Unlocks the global file cache entries recorded in a saved state file, using the
	 * application's global cache; failures, including a missing global cache service, are only
	 * logged.
	 */
	static
	void unlockGlobalCacheEntries(IApplication app, Path sessionStateFile)
	{
		IGlobalFileCache fileCache;
		try {
			fileCache = app.getAppService(IGlobalFileCache.class);
		} catch (ServiceNotSupportedException e) {
			log(app).infop(e, "can't unlock global cache entries");
			return;
		}

		try (InputStream is = Files.newInputStream(sessionStateFile)) {
			XMLStreamReader reader = XML.newXMLStreamReader(sessionStateFile.toString(), is);
			try {
				unlockGlobalCacheEntries(fileCache, reader);
			} finally {
				reader.close();
			}
		} catch (IOException | XMLStreamException | XMLSchemaException e) {
			log(app).errp(e, "failed to unlock global cache entries");
		}
	}

	private static 
	void unlockGlobalCacheEntries(IGlobalFileCache fileCache, XMLStreamReader reader)
		throws
		XMLStreamException,
		XMLSchemaException
	{
		String tag;
		boolean endDocument = false;
		for (;;) {
			switch (reader.next()) {
			case XMLStreamConstants.START_ELEMENT:
				if (endDocument)
					throw XML.newSchemaException(reader, "extra input after </sessionState>");
				tag = reader.getLocalName();
				switch (tag) {
				case "sessionState":
					// Among the root's children only fileCache elements are examined: each
					// cacheEntry with global set to true is unlocked by its saved lockCount, and
					// every element is skipped afterwards.
					final AttributeParser<FileCacheId> cacheIdParser = FileCacheId.base64Parser();
					while ((tag = XML.readNextStartElementTag(reader)) != null) {
						if (!tag.equals("fileCache")) {
							XML.skipElement(reader);
							continue;
						}
						while ((tag = XML.readNextStartElementTag(reader)) != null) {
							if (tag.equals("cacheEntry")) {
								if (XML.getBooleanAttribute(reader, "global")) { 
									fileCache.unlockObject(
										XML.getAttribute(reader, "id", cacheIdParser), 
										XML.getIntegerAttribute(reader, "lockCount"));
								}
							}
							XML.skipElement(reader);
						}
					}
					// Once the root is processed, any further element is a schema error.
					endDocument = true;
					break;
				default:
					throw XML.newSchemaException(reader, "invalid top element tag: %s", tag);
				}
				break;
			case XMLStreamConstants.END_DOCUMENT:
				return;
			default:
				break;
			}
		}
	}

	private
	void startReadSessionState(XMLStreamReader reader)
		throws LocaleInitializationException, XMLStreamException, XMLSchemaException
	{
		// Restoring the counter keeps new temporary names from reusing ones issued before the
		// suspend.
		m_tmpFileSeqNr = XML.getIntegerAttribute(reader, "tmpFileSeqNr");

		// The saved time zone overrides the one taken from the session startup.
		m_timeZone = XML.getAttribute(reader, "timeZone", XML.timeZoneIdParser());
		m_dataDomain = XML.getAttribute(reader, "dataDomain", "");
		// defEncoding is optional and stays null when absent.
		m_defEncoding = XML.getAttribute(reader, "defEncoding", XML.charsetParser(), null);

		String tag;
		for (;;) {
			// Elements before stage0 are skipped; a missing stage0 is a schema error.
			tag = XML.readNextStartElementTag(reader);
			if (tag == null)
				throw XML.newSchemaException(reader, "<stage0> missing");
			if (tag.equals("stage0"))
				break;
			XML.skipElement(reader);
		}
		readSessionStateStage0(reader);
	}

	private
	void finishReadSessionState(XMLStreamReader reader)
		throws XMLStreamException, XMLSchemaException
	{
		for (;;) {
			String tag = XML.readNextStartElementTag(reader);
			if (tag == null)
				throw XML.newSchemaException(reader, "<stage1> missing");
			if (tag.equals("stage1")) {
				readSessionStateStage1(reader);
				break;
			}
			XML.skipElement(reader);
		}

		// Anything after stage1 inside the root is skipped.
		while (XML.readNextStartElementTag(reader) != null)
			XML.skipElement(reader);
	}

	private
	void readSessionStateStage0(XMLStreamReader reader)
		throws
		XMLStreamException,
		XMLSchemaException,
		LocaleInitializationException
	{
		// Startup properties are collected into a fresh map and frozen at the end, replacing the
		// empty map set by the constructor.
		HashMap<String, String> startupProps = new HashMap<>();
		String tag;
		while ((tag = XML.readNextStartElementTag(reader)) != null) {
			switch (tag) {
			case "startupProp":
				startupProps.put(
					XML.getAttribute(reader, "key"),
					XML.getAttribute(reader, "value", ""));
				XML.skipElement(reader);
				break;
			case "locale":
				// The locale object already exists from resume and reads its saved settings here.
				m_locale.read(reader);
				break;
			case "cachedObjURL":
				URI uri = XML.getAttribute(reader, "uri", XML.uriParser());
				URI serverBaseUri = XML.getAttribute(reader, "serverBase", XML.uriParser(), null);
				ServerBase serverBase = (serverBaseUri != null)
					? new ServerBase(serverBaseUri)
					: null;
				QPath qpath = QPath.readAttributes(reader);
				boolean dependsOnServerBase = XML.getBooleanAttribute(reader, "dependsOnServerBase", false);
				// Restores the cached object entry with its server base key and dependency flag.
				m_cachedObjects.put(uri, serverBase, qpath, dependsOnServerBase);
				XML.skipElement(reader);
				break;
			case "sessionProperty":
				String key = XML.getAttribute(reader, "key");
				IPropertyDef<?> propDef = getSessionPropertyDefinition(key);
				// Unknown keys and unparsable values are schema errors, so only properties defined
				// on this server are restored.
				if (propDef == null)
					throw XML.newSchemaException(reader, "unknown session property key '%s'", key);
				String text = XML.readElementText(reader);
				Object value;
				try {
					value = propDef.parse(text);
				} catch (ParseException e) {
					throw XML.newSchemaException(reader, e, "failed to parse value of session property '%s'", key);
				}
				m_properties.put(key, value);
				break;
			case "userInfo":
				// A second userInfo element is rejected.
				if (m_userInfo != null)
					throw XML.newSchemaException(reader, "duplicate <userInfo>");
				m_userInfo = UserInformation.read(reader);
				break;
			default:
				XML.skipElement(reader);
				break;
			}
		}
		m_startupProps = startupPropertiesMap(startupProps);
	}

	private
	void readSessionStateStage1(XMLStreamReader reader)
		throws XMLStreamException, XMLSchemaException
	{
		String tag;
		while ((tag = XML.readNextStartElementTag(reader)) != null) {
			switch (tag) {
			case "unitFormats":
				// Saved unit formats are skipped when the formatter has no settings.
				if (m_unitFormatter instanceof IUnitFormatterSettings) {
					IUnitFormatterSettings settings = (IUnitFormatterSettings) m_unitFormatter;
					settings.read(reader);
				} else
					XML.skipElement(reader);
				break;
			case "defaultImageExportOptions":
				m_defImgExpOpts = DefaultImageExportOptions.read(this, reader);
				break;
			case "fileCache":
				m_fileCache.get().read(reader);
				break;
			case "currentProject":
				ObjectKey key = XML.getAttribute(reader, "key", XML.objectKeyParser());
				// The key must name a project restored by the project manager; otherwise the state
				// counts as invalid.
				try {
					IProjectManager projectMng = getProjectManager();
					projectMng.replaceCurrentProject(projectMng.getProject(key));
				} catch (IllegalArgumentException | ArgumentException e) {
					throw XML.newSchemaException(reader, "unknown current project key '%s'", key);
				}
				XML.skipElement(reader);
				break;
			default:
				XML.skipElement(reader);
				break;
			}
		}
	}

	private
	Map<String, String> startupPropertiesMap(HashMap<String, String> map)
	{
		// An empty map becomes the shared empty map; otherwise an unmodifiable view of the map is
		// kept, and both callers pass a map they created themselves.
		return map.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(map);		
	}


	//################################################################
	// PRIVATE: EVENT HANDLING
	//################################################################

	private
	void addStoreItemGeometryEventListener()
	{
		// Exceptions and assertion errors from storing geometry are logged at debug level so they
		// do not reach the event dispatcher.
		IEventListener listener = ev -> {
			try {
				m_itemGeoDatabase.storeItemGeometry(((StoreItemGeometryEvent)ev).getItem());
			} catch (Exception |  AssertionError e) {
				log().debug(e);
			}
		};
		m_eventDispatcher.addEventListener(StoreItemGeometryEvent.class, listener);
	}


	//################################################################
	// PRIVATE
	//################################################################

	private static
	ILogger log(IApplication app)
	{
		return Logger.get(app, LOG_FACILITY.get());
	}

	private static
	UUID parsePackageGroup(String text)
		throws ArgumentException
	{
		try {
			// Package group IDs must be in standard UUID text form.
			return UUID.fromString(text);
		} catch (IllegalArgumentException e) {
			throw new ArgumentException("args", "'%s' is not a valid package group ID", text);
		}
	}

	private static 
	Charset extractDefaultEncoding(HashMap<String, String> startupProps)
		throws ArgumentException
	{
		String key = "app.gf.data.default_encoding";
		// The key is removed so it is not kept as an ordinary startup property; Charset.forName
		// throws IllegalArgumentException subclasses for both illegal and unsupported names.
		String text = startupProps.remove(key);
		if (text == null)
			return null;
		try {
			return Charset.forName(text);
		} catch(IllegalArgumentException e) {
			throw new ArgumentException("args", e, "startup property '%s' has invalid value", key); 
		}
	}

	private 
	String checkFileNameSuffix(Optional<String> optionSuffix, String defaultSuffix)
		throws ArgumentException
	{
		if (!optionSuffix.isPresent())
			return defaultSuffix;

		String suffix = optionSuffix.get();
		final int N = suffix.length();
		for (int i = 0; i < N; ++i) {
			if (egr.generic.io.Paths.gIsInvalidFileNameChar(suffix.charAt(i)))
				throw new ArgumentException("options", "value of option 'suffix' contains invalid character");
		}
		// Example: pdf gives .pdf, .pdf stays as it is, and an empty suffix stays empty so the
		// name has no extension.
		return (N == 0 || suffix.charAt(0) == '.') ? suffix : ("." + suffix);
	}

	private
	boolean checkFileAccess(Path filePath)
	{
		// A path is allowed when it lies under any configured base path, compared by whole name
		// elements.
		for (Path basePath : getAllowedFileAccess()) {
			if (filePath.startsWith(basePath))
				return true;
		}
		return false;
	}

	private
	List<Path> getAllowedFileAccess()
	{
		List<Path> list = m_allowedFileAccess;
		if (list == null) {
			list = new ArrayList<>(2);
			String key = "egr.eai.server.file_access";
			// The session property takes precedence over the application property; entries that
			// are not absolute or not valid paths are logged and skipped. The list is built once,
			// so later changes to the property are not seen.
			Optional<String> value = Funcs.getProperty(this, key);
			if (!value.isPresent())
				value = Funcs.getProperty(getApplication(), key);
			for (String s : Strings.gSplit(value.orElse(""), egr.generic.io.Paths.PATHNAME_SEPARATORS, true)) {
				try {
					Path basePath = Paths.get(s);
					if (basePath.isAbsolute())
						list.add(basePath.normalize());
					else
						log().config("path '%s' in property '%s' is not absolute", s, key);
				} catch (InvalidPathException e) {
					log().config("property '%s' contains invalid path '%s'", key, s);
				}
			}
			m_allowedFileAccess = list;
		}
		return list;
	}

	private
	QPath fetchFromCache(URI uri, ServerBase serverBase)
	{
		QPath qpath = null;

		try {
			IFileCache fileCache = m_fileCache.get();
			FileCacheId cacheId = fileCache.getCacheId(uri);
			// An object that cannot be locked is treated as absent, and nothing is recorded in the
			// map.
			if (!fileCache.lockObject(cacheId)) {
				return null;
			}

			// Fetch the locked object into a unique file in the session
			// directory and reference it by a QPath.

			Path filePath = null;
			try {
				Map<String, String> attrs = fileCache.getObjectAttributes(cacheId);
				String suffix;
				boolean givenSuffix = true;
				if ((suffix = attrs.get("suffix")) == null) {
					suffix = "";	// no suffix attribute: guessed from the file content below
					givenSuffix = false;
				}
				// Imported gfj files with references are rewritten for the requested server base
				// and recorded under that base; with a null server base they fall through to a
				// plain fetch recorded without a base.
				boolean rewrite = !isGenerated(uri) && suffix.equals("gfj") && attrs.containsKey("references");
				if (rewrite && serverBase != null) {
					try (IFileCacheObject fileCacheObj = fileCache.getObject(cacheId)) {
						ISimpleHttpServer         httpServer = m_eaiServer.getHTTPServer();
						CachedGFJRewriter              gjrw  = new CachedGFJRewriter(this, fileCacheObj, httpServer, serverBase);
						gjrw.resolveReferences();
						try (InputStream            istream = fileCacheObj.newDataInputStream()) {
							filePath = gjrw.rewrite(uri.toString(), istream, suffix);
						}
					}
				} else {
					// Without a suffix attribute the file gets a bare name and is renamed when an
					// image format is recognized, for example the 32 hex digits followed by .png.
					filePath = getNewObjectPath(suffix);
					fileCache.fetchObject(cacheId, filePath, TransferMode.All);
					if (!givenSuffix) {
						String guessedSuffix = guessImageFileSuffix(filePath);
						if (!guessedSuffix.isEmpty()) {
							Path filePath2 = filePath.resolveSibling(
							   		filePath.getFileName().toString()+'.'+guessedSuffix);
							Files.move(filePath, filePath2);
							filePath = filePath2;
						}
					}
				}
				qpath = new QPath(filePath, attrs.get("query"));
				// Rewritten copies depend on the server base; plain ones are recorded without a
				// base.
				m_cachedObjects.put(uri, rewrite ? serverBase : null, qpath, rewrite);
			} finally {
				// Any failure after a file was created leaves qpath null, so the file is deleted
				// here.
				if (qpath == null && filePath != null) {
					try {
						Files.delete(filePath);
					} catch (IOException e) {}
				}
			}
		} catch (ArgumentException | FileCacheException | IOException e) {
			// Errors are logged and null is returned, the same result as for an object that is not
			// cached.
			log().errp(e, "failed to fetch cached file");
		}

		return qpath;
	}

	private 
	Map<String, String> fetchAttributesFromCache(URI uri)
	{
		try {
			IFileCache fileCache = m_fileCache.get();
			// Errors are logged and an empty map is returned.
			return fileCache.getObjectAttributes(fileCache.getCacheId(uri));
		} catch (FileCacheException e) {
			log().errp(e, "failed to fetch attributes from cache");
		}
		return Collections.emptyMap();
	}

	private static
	URI computeGeneratedObjectURI(URI uriSrc, Digest signature)
	{
		// The source URI as UTF-8 and then the digest feed one message digest; nameUUIDFromBytes
		// turns the result into a name-based UUID, giving an opaque URI gen:<uuid>. Equal inputs
		// always give the same URI.
		MessageDigest md = Util.gNewMD5MessageDigest();
		md.update(Strings.gEncodeUTF8(uriSrc.toString()));
		signature.updateMessageDigest(md);
		byte[] digest = md.digest();
		try {
			return new URI("gen", UUID.nameUUIDFromBytes(digest).toString(), null);
		} catch (URISyntaxException e) {
			// A gen scheme with UUID text as its scheme-specific part cannot fail to parse.
			throw new AssertionError(e);
		}
	}

	private static
	boolean isGenerated(URI uri)
	{
		return "gen".equals(uri.getScheme());
	}
	
	private static
	boolean isImported(URI uri)
	{
		return "imp".equals(uri.getScheme());
	}

	private 
	String guessImageFileSuffix(Path filePath)
	{
		try (InputStream is = Files.newInputStream(filePath)) {
			byte[] data = new byte[ImageFormat.MAX_SIGNATURE_LEN];
			// A single read of at most the signature length; a short read trims the array so only
			// bytes actually read are matched. Unknown formats and I/O errors give an empty
			// suffix.
			int n = is.read(data);
			if (n > 0) {
				if (n < data.length)
					data = Arrays.copyOf(data, n);
				ImageFormat format = ImageFormat.guessImageFormat(data);
				if (format != null)
					return format.getDefaultSuffix();
			}
		} catch (IOException e) {
			log().errp(e, "io-error while guessing image format of %s", filePath);
		}
		return "";
	}

	private
	void deleteProjectFileIfExists(Path fileName, Throwable lvalue)
	{
		try {
			// I/O errors are logged; any other failure is attached as suppressed to the exception
			// that triggered the cleanup.
			Files.deleteIfExists(fileName);
		} catch (IOException e) {
			log().warnp(e, "failed to delete project file after failed save");
		} catch (Throwable e) {
			lvalue.addSuppressed(e);
		}
	}


	//################################################################
	// PRIVATE STATIC NESTED CLASS:
	// :: IdleCalloutTask
	//################################################################

	private static
	final class IdleCalloutTask
	{
		/**
		 * Identifies the registration, not the callout.
		 */
		final ObjectKey key;
		final IIdleCallout callout;

		IdleCalloutTask(IIdleCallout callout) {
			assert callout != null;
			this.key = ObjectKey.newKey();
			this.callout = callout;
		}
	}


	//################################################################
	// STATIC NESTED CLASS:
	// :: GeneratedObject
	//################################################################

	static
	final class GeneratedObject
	{
		final URI uri;
		final QPath qpath;

		private GeneratedObject() {
			super();
			uri = null;
			qpath = null;
		}
		private GeneratedObject(URI uri, QPath qpath) {
			super();
			assert uri != null;
			assert qpath != null;
			this.uri = uri;
			this.qpath = qpath;
		}

		/**
		 * Shared result for an entry known to have no object; the get overload taking a QPath
		 * returns null instead when the fetch found nothing.
		 */
		private final static GeneratedObject EMPTY = new GeneratedObject();

		private static GeneratedObject get(URI uri, CachedObjects.Value v) {
			QPath qpath = v.qpath;
			return (qpath != null)
				? new GeneratedObject(uri, qpath)
				: EMPTY;
		}

		private static GeneratedObject get(URI uri, QPath qpath) {
			return (qpath != null)
				? new GeneratedObject(uri, qpath)
				: null;
		}
	}


	//################################################################
	// PRIVATE STATIC NESTED CLASSES:
	// :: CachedObjects
	//################################################################

	private static final
	class CachedObjects
	{
		/**
		 * Keys pair a URI with an optional server base; a null base marks an entry not tied to one
		 * base.
		 */
		private final HashMap<Key, Value> m_map = new HashMap<>();

		CachedObjects() {
			super();
		}

		Value get(URI uri) {
			return m_map.get(new Key(uri, null));
		}

		Value get(URI uri, ServerBase serverBase) {
			// gen objects never depend on a server base. For imp URIs the exact (uri, base) entry
			// is tried first, then the base-free entry unless it is marked as depending on a base.
			// Example: a rewritten entry stored for base B is found only for B; a plain entry
			// stored without a base is found for any base.
			if (Session.isGenerated(uri))
				return m_map.get(new Key(uri, null));
			assert Session.isImported(uri);
			Value value = m_map.get(new Key(uri, serverBase));
			if (value != null)
				return value;
			if (serverBase != null) {
				value = m_map.get(new Key(uri, null));
				if (value != null && !value.dependsOnServerBase)
					return value;
			}
			return null;
		}

		void put(URI uri, QPath qpath) {
			assert Session.isGenerated(uri);
			m_map.put(new Key(uri, null), new Value(qpath, false));
		}

		void put(URI uri, ServerBase serverBase, QPath qpath, boolean dependsOnServerBase) {
			assert Session.isGenerated(uri) || Session.isImported(uri);
			// Generated URIs take no base, and an entry with a base must be marked as depending on
			// it.
			assert !Session.isGenerated(uri) || (serverBase == null && !dependsOnServerBase);
			assert serverBase == null || dependsOnServerBase;
			m_map.put(new Key(uri, serverBase), new Value(qpath, dependsOnServerBase));
		}

		Set<Map.Entry<Key, Value>> entrySet() {
			return m_map.entrySet();
		}

		//================================================================
		// PRIVATE STATIC NESTED CLASSES:
		// :: CachedObjects.Key
		//================================================================

		static final
		class Key
		{
			final URI uri;
			final ServerBase serverBase;

			Key(URI uri, ServerBase serverBase) {
				super();
				this.uri = uri;
				this.serverBase = serverBase;
			}

			@Override
			public
			boolean equals(Object other) {
				if (!(other instanceof Key))
					return false;
				Key that = (Key) other;
				// uri must not be null; serverBase may be null and is compared with
				// Objects.equals.
				return uri.equals(that.uri) && Objects.equals(serverBase, that.serverBase);
			}

			@Override
			public
			int hashCode() {
				return (371 + uri.hashCode()) * 53 + Objects.hashCode(serverBase);
			}
		}

		//================================================================
		// PRIVATE STATIC NESTED CLASSES:
		// :: CachedObjects.Value
		//================================================================

		static final
		class Value
		{
			final QPath qpath;
			final boolean dependsOnServerBase;

			Value(QPath qpath, boolean dependsOnServerBase) {
				super();
				this.qpath = qpath;
				this.dependsOnServerBase = dependsOnServerBase;
			}
		}
	}

	private static
	Map<String, String> addSuffixAndQueryAttributes(Map<String, String> attrs, QPath qpath)
	{
		String querySuffix = null;
		String query = null;
		// The suffix is the text after the last dot of the file name, or empty without a dot, so
		// a.b.png gives png. An attribute already present is kept, and the original map is
		// returned when nothing is added.
		if (!attrs.containsKey("suffix")) {
			String fileName = qpath.getFileName();
			int offs = fileName.lastIndexOf('.');
			querySuffix = (offs != -1) ? fileName.substring(offs + 1) : "";
		} 
		if (!attrs.containsKey("query")) {
			query = qpath.getQuery();
		}
		if (querySuffix == null && query == null)
			return attrs;
		return new AugmentedAttributeMap(attrs, querySuffix, query);
	}

	private static
	final class AugmentedAttributeMap extends AbstractMap<String, String>
	{
		private final Set<Map.Entry<String, String>> m_entrySet;

		AugmentedAttributeMap(Map<String, String> attrs, String querySuffix, String query) {
			assert attrs != null;
			// Sortedness of the source is carried over, so a SortedMap source still iterates in
			// key order.
			boolean sorted = attrs instanceof SortedMap;
			m_entrySet = new AugmentedAttributeSet(attrs.entrySet(), sorted, querySuffix, query);
		}

		@Override
		public Set<Map.Entry<String, String>> entrySet() {
			return m_entrySet;
		}
	}

	@SuppressWarnings("unchecked")
	private static
	final class AugmentedAttributeSet extends AbstractSet<Map.Entry<String, String>>
	{
		private final ImmutableList<Map.Entry<String, String>> m_entries;

		AugmentedAttributeSet(Set<Map.Entry<String, String>> attrSet, boolean sorted, String suffix, String query) {
			int n = attrSet.size();
			if (suffix != null)
				 ++n;
			if (query != null)
				++n;
			Map.Entry<String, String>[] entries = new Map.Entry[n];
			// The array is larger than the set, so toArray fills the first slots and writes null
			// after them; that slot and any later one are then filled with suffix and query.
			// Example: {a, b} plus both gives [a, b, suffix, query], sorted to [a, b, query,
			// suffix].
			attrSet.toArray(entries);
			int i = n;
			if (query != null)
				entries[--i] = new AbstractMap.SimpleEntry<>("query", query);
			if (suffix != null)
				entries[--i] = new AbstractMap.SimpleEntry<>("suffix", suffix);
			if (sorted) {
				Arrays.sort(entries, (o1, o2) -> o1.getKey().compareTo(o2.getKey()));
			}
			// The entries are wrapped as an immutable list, so the set cannot be modified.
			m_entries = Immutable.wrap(entries);
		}

		@Override
		public Iterator<Map.Entry<String, String>> iterator() {
			return m_entries.iterator();
		}

		@Override
		public int size() {
			return m_entries.size();
		}
	}
}
