/*
 * Provides a base IApplication for programs without a GUI, which subclasses tailor through the
 * protected hook methods. The constructor stores the identity keys and builds the log handler,
 * message box, event dispatcher, locale and timer callouts. initialize() then strips the -log
 * option from the argument list, lets the subclass check the rest, locates the install and user
 * directories, opens or closes the log file and may load native libraries named in a signed list.
 * The registry, license manager and feature set are created on first request. quit() runs the
 * registered close dialogs and hooks in ascending order key before ending the JVM.
 */
package egr.eai.fw.app;

import egr.eai.exceptions.EAIException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.fw.CalloutStat;
import egr.eai.fw.IAppCloseDialog;
import egr.eai.fw.IAppCloseHook;
import egr.eai.fw.IAppProperties;
import egr.eai.fw.IApplication;
import egr.eai.fw.IEventDispatcher;
import egr.eai.fw.IFeatureSet;
import egr.eai.fw.IIdleCallout;
import egr.eai.fw.ILocale;
import egr.eai.fw.ILogHandler;
import egr.eai.fw.ILogger;
import egr.eai.fw.IMainWindowListener;
import egr.eai.fw.IMessageBox;
import egr.eai.fw.IModule;
import egr.eai.fw.IPluginManager;
import egr.eai.fw.IRegistry;
import egr.eai.fw.IService;
import egr.eai.fw.IStartupFile;
import egr.eai.fw.ITimerCallout;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.licensing.ILicenseManager;
import egr.eai.fw.licensing.ILicenseManagerInitialization;
import egr.eai.fw.licensing.LicenseManagementException;
import egr.eai.fw.licensing.LicenseManagerCommunicationException;
import egr.eai.fw.licensing.LicenseManagerFactory;
import egr.eai.fw.licensing.LicenseManagerIdentificationException;
import egr.eai.fw.licensing.LicenseManagerInitializationException;
import egr.eai.types.Version;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;
import egr.epr.EPR;
import egr.generic.Algorithm;
import egr.generic.CType;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.ObjectKey;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.io.Paths;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

//**********************************************************************************************************************
public class Application implements IApplication
{
	///<summary>Instantiates the application.</summary>
	///<param name="appRootDir">The path to the directory containing the 'bin', 'lib', and 'etc' subdirectories.</param>
	///<param name="vendorKey">A unique, lowercase, application-identifying key without any special characters except
	///dash (-), underscore (_), and dot (.). The first and last character may not be a dot.</param>
	///<param name="appKey">A unique, lowercase, application-identifying key without any special characters except
	///dash (-), underscore (_), and dot (.). The first and last character may not be a dot.</param>
	///<param name="appVersion">The application's version.</param>
	///<exception cref="NullArgumentException">appRootDir or vendorKey or appKey or appVersion is null.</exception>
	public Application(final Path appRootDir, final String vendorKey, final String appKey, final Version appVersion)
	{
		// All arguments are checked before any field is set, so a rejected argument never reaches
		// Translator.setApplication below.
		if (appRootDir == null)
			throw new NullArgumentException("appRootDir");

		if (vendorKey == null)
			throw new NullArgumentException("vendorKey");

		if (appKey == null)
			throw new NullArgumentException("appKey");

		if (appVersion == null)
			throw new NullArgumentException("appVersion");

		// An empty name makes getApplicationName() fall back to the application key.
		m_appName = "";
		m_vendorKey = vendorKey;
		m_appKey = appKey;
		m_version = appVersion;
		m_attachedData = new ConcurrentHashMap<>();
		m_closeDialogs = new TreeMap<>();
		m_closeHooks = new TreeMap<>();
		m_timerCallouts = new TimerCallouts(this);
		// The log handler starts with the default file-logging choice; initialize() later opens or
		// closes the log file according to the command line.
		m_logger = new LogHandler(this, logToFile());
		m_msgBox = new MessageBox(this);
		m_eventDispatcher = new EventDispatcher(this);
		// Stored absolute, so every directory found under it in setupAppDirs and
		// loadNativeLibraries is absolute as well.
		m_rootDir = appRootDir.toAbsolutePath();
		m_locale = new Locale(this);
		// Registered last, once every field of this object has been set.
		Translator.setApplication(this);
	}

	// [implements IApplication - common stuff]

	/*[override of IApplication]*/ public void initialize(final List<String> argv)
	{
		//parse command line arguments
		Boolean logFile = null;
		// A null value means the command line did not name that target, which is kept apart from
		// an explicit false.
		Boolean logConsole = null;
		{
			// handle specially here so it can be used
			Iterator<String> it = argv.iterator();
			// Each "-log VALUE" pair is removed from argv in place, so
			// parseApplicationSpecificArguments never sees it; the caller's list must therefore
			// support Iterator.remove.
			while (it.hasNext())
			{
				if (!it.next().equals("-log"))
					continue;
				it.remove();
				// A trailing -log with no value after it is reported as fatal.
				if (!it.hasNext())
					Notification.fatal(log(), i18n("argument expected after -log"));
				String arg = it.next();
				it.remove();
				// The value is comma-separated; for example "-log cons,file" turns on both
				// targets, and words other than cons and file are ignored.
				for (String val: Strings.gSplit(arg, ',', true))
				{
					switch (val)
					{
					case "cons":
						logConsole = true;
						break;
					case "file":
						logFile = true;
						break;
					}
				}
			}
		}
		// The default hook accepts only an empty remainder, so any leftover argument is reported
		// with all of them joined by single spaces; for example ["-x","1"] gives "invalid
		// arguments: -x 1".
		if (!parseApplicationSpecificArguments(argv))
		{
			StringBuilder bld = new StringBuilder();
			boolean first = true;
			for (String str: argv)
			{
				if (first)
					first = false;
				else
					bld.append(' ');
				bld.append(str);
			}
			Notification.fatal(log(), i18n("invalid arguments: %1").arg(bld.toString()));
		}

		// use the default log targets if none were given on the command line
		if ((logFile == null) && (logConsole == null))
		{
			logFile = logToFile();
			logConsole = logToConsole();
		}
		else
		{
			// Once the command line names any target, every target it did not name is switched
			// off; for example "-log file" disables console output.
			if (logFile == null)
				logFile = false;
			if (logConsole == null)
				logConsole = false;
		}

		try
		{
			// Both directory setups finish before the log file is touched, so m_logDir already
			// holds its value when the log handler acts on it.
			setupAppDirs();
			setupUserDirs();

			if (logFile)
				m_logger.openLogFile(logConsole);
			else
				m_logger.closeLogFile();
		}
		catch (EAIException ex)
		{
			Notification.fatal(log(), ex, i18n("Can't setup application directories"));
		}

		if (needApplicationStartupMessage())
		{
			MsgStr msg = i18n("Starting %1 version %2");
			Notification.notice(log(), msg.arg(new String[] { m_appKey, m_version.toString() }));
		}

		// Runs last; a missing platform directory or library list means nothing is loaded.
		if (needNativeLibraries())
		{
			loadNativeLibraries();
		}
	}

	public IStartupFile getStartupFile()
	{
		return null;
	}

	/*[override of IApplication]*/ @Override public Path getRootDir()
	{
		return m_rootDir;
	}

	/*[override of IApplication]*/ public Path getBinDir()
	{
		return m_binDir;
	}

	/*[override of IApplication]*/ public Path getLibDir()
	{
		return m_libDir;
	}

	/*[override of IApplication]*/ @Override public Path getEtcDir()
	{
		return m_etcDir;
	}

	/*[override of IApplication]*/ @Override public Path getUserAppDir()
	{
		return m_usrAppDir;
	}

	/*[override of IApplication]*/ public Path getHelpDir()
	{
		return m_helpDir;
	}

	/*[override of IApplication]*/ public Path getLogDir()
	{
		return m_logDir;
	}

	/*[override of IApplication]*/ public Path getUserEAIDir()
	{
		return m_usrEAIDir;
	}

	/*[override of IApplication]*/ public Path getTmpDir()
	{
		return m_tmpDir;
	}

	/*[override of IApplication]*/ @Override public ILocale getLocale()
	{
		return m_locale;
	}

	/*[override of IApplication]*/ public ZoneId getTimeZone()
	{
		return m_timeZone;
	}

	/*[override of IApplication]*/ @Override public ILogHandler getLogHandler()
	{
		return m_logger;
	}

	/*[override of IApplication]*/ @Override public IEventDispatcher getEventDispatcher()
	{
		return m_eventDispatcher;
	}

	/*[override of IApplication]*/ public IMessageBox getMessageBox()
	{
		return m_msgBox;
	}

	/*[override of IApplication]*/ @Override public String getApplicationName()
	{
		// For example, with no name set and key "myapp", "myapp" is returned.
		return m_appName.isEmpty() ? m_appKey : m_appName;
	}

	/*[override of IApplication]*/ @Override public String getVendorKey()
	{
		return m_vendorKey;
	}

	/*[override of IApplication]*/ @Override public String getApplicationKey()
	{
		return m_appKey;
	}

	/*[override of IApplication]*/ @Override public Version getVersion()
	{
		return m_version;
	}

	/*[override of IApplication]*/ public String getVersionName()
	{
		return m_version.toString();
	}

	/*[override of IApplication]*/ @Override public AppProfile getProfile()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/*[override of IApplication]*/ @Override public IAppProperties getProperties() throws OperationNotSupportedException
	{
		throw new OperationNotSupportedException(IApplication.class, "getProperties");
	}

	/*[override of IApplication]*/ public <T> T getConfigurationData(Class<T> key, Supplier<T> creator)
	{
		// The class object is both the map key and the type used for the cast, so each class holds
		// at most one value.
		if (key == null)
			throw new NullArgumentException("type");
		T result = key.cast(m_attachedData.get(key));
		if ((result == null) && (creator != null))
		{
			// Two threads may both run the creator; putIfAbsent keeps the first stored value and
			// the other caller returns that one, so all callers see one instance. A null from the
			// creator is returned without being stored, so the next call tries again.
			result = creator.get();
			if (result != null)
			{
				Object oldVal = m_attachedData.putIfAbsent(key, result);
				if (oldVal != null)
					result = key.cast(oldVal);
			}
		}
		return result;
	}

	/*[override of IApplication]*/ public IFeatureSet getFeatureSet() throws OperationNotSupportedException, LicenseManagementException
	{
		// The DispRef is built on the first call with empty flags and reused afterwards; each call
		// returns its get() result.
		if (m_featureSet == null)
			m_featureSet = FeatureSet.newInstance(this, Flags.empty());
		return m_featureSet.get();
	}

	/*[override of IApplication]*/ @Override public void quit(int flags)
	{
		// Dialogs and hooks run only once the application counts as initialized; otherwise quit
		// goes straight to exit.
		if (isInitialized())
		{
			// close dialogs; a dialog may cancel quitting unless flag bit 0 is set
			for (IAppCloseDialog[] dialogs: m_closeDialogs.values())
			{
				for (IAppCloseDialog dialog: dialogs)
				{
					try
					{
						// A dialog returning true ends quit() at once, so no close hook runs and
						// the JVM keeps going. A dialog that throws is logged at debug level and
						// counts as agreeing to quit.
						if (!dialog.appCloseDialog(flags) || ((flags & 1) != 0))
							continue;
						return;
					}
					catch (Exception ex)
					{
						log().debug(ex, "application close dialog failed");
					}
				}
			}
			// close hooks
			for (IAppCloseHook[] hooks: m_closeHooks.values())
			{
				for (IAppCloseHook hook: hooks)
				{
					try
					{
						// A failing hook is logged and skipped, so later hooks still run before
						// exit.
						hook.appCloseHook();
					}
					catch (Exception ex)
					{
						log().debug(ex, "application close hook failed");
					}
				}
			}
		}
		// exit
		System.exit(0);
	}

	/*[override of IApplication]*/ @Override public ObjectKey registerIdleCallout(IIdleCallout callout)
	{
		throw new UnsupportedOperationException();
	}

	/*[override of IApplication]*/ public void removeIdleCallout(final ObjectKey id)
	{
		// Removing a null id does nothing; any real id is rejected because idle callouts are never
		// registered here.
		if (id != null)
			throw new UnsupportedOperationException();
	}

	/*[override of IApplication]*/ @Override public boolean isIdleCalloutSupported()
	{
		return false;
	}

	/*[override of IApplication]*/ @Override public ObjectKey registerTimerCallout(ITimerCallout callout, Duration dur, String name)
	{
		// Timer scheduling, removal and statistics are all handled by the TimerCallouts instance
		// built in the constructor.
		return m_timerCallouts.registerCallout(callout, dur, name);
	}

	/*[override of IApplication]*/ public void removeTimerCallout(ObjectKey id)
	{
		m_timerCallouts.removeCallout(id);
	}

	/*[override of IApplication]*/ public Map<String, CalloutStat> getCalloutStats()
	{
		return m_timerCallouts.getCalloutStats();
	}

	/*[override of IApplication]*/ public void addAppCloseDialog(int order, final IAppCloseDialog dialog)
	{
		// Each order key maps to an array; adding copies it one slot longer and puts the new
		// dialog last, so order 5 holding [a] becomes [a,b]. The same dialog may be added more
		// than once.
		checkInitialized();
		IAppCloseDialog[] cur = m_closeDialogs.get(order);
		IAppCloseDialog[] nDialogs;
		if (cur == null)
		{
			nDialogs = new IAppCloseDialog[1];
			nDialogs[0] = dialog;
		}
		else
		{
			nDialogs = Arrays.copyOf(cur, cur.length + 1);
			nDialogs[nDialogs.length - 1] = dialog;
		}
		m_closeDialogs.put(order, nDialogs);
	}

	/*[override of IApplication]*/ public void removeAppCloseDialog(final IAppCloseDialog dialog)
	{
		checkInitialized();
		Iterator<Map.Entry<Integer, IAppCloseDialog[]>> it = m_closeDialogs.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<Integer, IAppCloseDialog[]> e = it.next();
			IAppCloseDialog[] dialogs = e.getValue();
			// Every bucket is scanned, and only the first match in each bucket is removed.
			// Example: [a,b,c] minus b shifts c down to give [a,c,c], which is then cut to [a,c].
			int idx = Algorithm.gFind(dialogs, dialog);
			if (idx == -1)
				continue;
			// A bucket whose only entry is removed is dropped, so no empty array stays in the map
			// for quit() to walk.
			if (dialogs.length == 1)
				it.remove();
			else
			{
				for (++idx; idx < dialogs.length; ++idx)
					dialogs[idx - 1] = dialogs[idx];
				e.setValue(Arrays.copyOf(dialogs, dialogs.length - 1));
			}
		}
	}

	/*[override of IApplication]*/ @Override public void addAppCloseHook(int order, IAppCloseHook hook)
	{
		// Unlike the dialog methods, hook add and remove need no prior initialization and lock
		// m_closeHooks for their read-copy-put step.
		synchronized (m_closeHooks)
		{
			IAppCloseHook[] cur = m_closeHooks.get(order);
			IAppCloseHook[] nHooks;
			if (cur == null)
			{
				nHooks = new IAppCloseHook[1];
				nHooks[0] = hook;
			}
			else
			{
				nHooks = Arrays.copyOf(cur, cur.length + 1);
				nHooks[nHooks.length - 1] = hook;
			}
			m_closeHooks.put(order, nHooks);
		}
	}

	/*[override of IApplication]*/ @Override public void removeAppCloseHook(final IAppCloseHook hook)
	{
		synchronized (m_closeHooks)
		{
			Iterator<Map.Entry<Integer, IAppCloseHook[]>> it = m_closeHooks.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<Integer, IAppCloseHook[]> e = it.next();
				IAppCloseHook[] hooks = e.getValue();
				// Removal follows the same scheme as removeAppCloseDialog: first match per bucket,
				// trailing entries shifted down, bucket dropped when it empties.
				int idx = Algorithm.gFind(hooks, hook);
				if (idx == -1)
					continue;
				if (hooks.length == 1)
					it.remove();
				else
				{
					for (++idx; idx < hooks.length; ++idx)
						hooks[idx - 1] = hooks[idx];
					e.setValue(Arrays.copyOf(hooks, hooks.length - 1));
				}
			}
		}
	}

	/*[override of IApplication]*/ @Override public IRegistry getRegistry()
	{
		// The volatile field is read once without a lock; the lock in getRegistryHelper is taken
		// only while no registry exists yet.
		IRegistry registry = m_registry;
		return  (registry != null) ? registry : getRegistryHelper();
	}

	/*[override of IApplication]*/ public List<IModule> getModules()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/*[override of IApplication]*/ public <T extends IModule> T getModule(Class<T> moduleClass)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/*[override of IApplication]*/ @Override public IModule getActiveModule()
	{
		return null;
	}

	/*[override of IApplication]*/ public void addMainWindowListener(IMainWindowListener listener)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/*[override of IApplication]*/ public void removeMainWindowListener(IMainWindowListener listener)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/*[implements IApplication]*/ @Override public ILicenseManager getLicenseManager() throws LicenseManagerInitializationException, LicenseManagerCommunicationException
	{
		// The manager is cached only after it passes identification and initialization; a failure
		// leaves the field null, so a later call starts over.
		if (m_licMng != null)
			return m_licMng;

		ILicenseManager licMng = useLicenseServer()
			? LicenseManagerFactory.newLicenseManagerClient()
			: LicenseManagerFactory.newLicenseManager();
		{
			// Whichever factory is used, the manager it returns must also implement
			// ILicenseManagerInitialization, or this cast throws ClassCastException.
			ILicenseManagerInitialization initLicMng = (ILicenseManagerInitialization) licMng;

			// A fresh random challenge is sent on every attempt. The manager must answer with the
			// name-based UUID of that challenge under the fixed namespace below, which this method
			// computes itself and compares byte for byte.
			byte[] challenge = Util.gUUIDtoBytes(UUID.randomUUID());
			byte[] response = initLicMng.identify(challenge);
			byte[] expectedResponse;
			{
				final UUID uuidNS = new UUID(2475491640410787381L, -8561151432393117938L);
				expectedResponse = Util.gUUIDtoBytes(Util.gUUIDfromName(uuidNS, challenge));
			}
			if (!Arrays.equals(response, expectedResponse))
				throw new LicenseManagerIdentificationException("identification of license manager failed");

			// initialize runs only after identification succeeds, and the field is assigned
			// afterwards, so a manager whose initialize throws is never cached.
			initLicMng.initialize(this);
			m_licMng = licMng;
		}
		return m_licMng;
	}

	/*[override of IApplication]*/ public IPluginManager getPluginManager()
	{
		return DummyPluginManager.getInstance();
	}

	/*[override of IProgressCallout]*/ public int startProgress(final String title)
	{
		return 0;
	}

	/*[override of IProgressCallout]*/ public void stopProgress(int progressId)
	{
	}

	/*[override of IProgressCallout]*/ public void progress(int progressId, double amountCompleted, double total)
	{
	}

	/*[override of IApplication]*/ public void setWaitCursor()
	{
		// ignore - no gui
	}

	/*[override of IApplication]*/ public void unsetWaitCursor()
	{
		// ignore - no gui
	}

	/*[override of IApplication]*/ public boolean isWaitCursor()
	{
		return false;
	}

	/*[override of IApplication]*/ public void syncWaitCursor()
	{
		// ignore - no gui
	}

	/*[override of IApplication]*/ public int hideWaitCursor()
	{
		// ignore - no gui
		return 0;
	}

	/*[override of IApplication]*/ public void restoreWaitCursor(int state)
	{
		// ignore - no gui
	}

	/*[override of IService]*/ @Override public final <T extends IService> T getAppService(Class<T> svcClass) throws ServiceNotSupportedException
	{
		// tryGetAppService returns null in this class, so unless a subclass overrides it every
		// request throws ServiceNotSupportedException. The unchecked cast relies on the override
		// returning an instance of svcClass.
		IService svc = tryGetAppService(svcClass);
		if (svc == null)
			throw new ServiceNotSupportedException(svcClass);
		return (T) svc;
	}

	// [implements IApplication - common stuff]

	/*[implements IApplication]*/ public <T extends IService> T tryGetAppService(final Class<T> svcClass)
	{
		return null;
	}

	// [protected]

	///<summary>Determines whether the application has been initialized.</summary>
	protected boolean isInitialized()
	{
		return m_initialized;
	}

	///<summary>If the application hasn't been initialized yet, an IllegalStateException is thrown.</summary>
	protected void checkInitialized()
	{
		if (!isInitialized())
			throw new IllegalStateException("application not initialized");
	}

	///<summary>Parses application-specific command line arguments. This method is meant to be overridden.</summary>
	///<param name="argv">The list of stuff on the command line.</param>
	///<returns>false if the command line contains invalid args, true otherwise.</returns>
	protected boolean parseApplicationSpecificArguments(final List<String> argv)
	{
		// By the time this runs, initialize() has already removed every -log pair, so true here
		// means nothing else was given.
		return argv.isEmpty();
	}

	///<summary>Determines whether to log to a file. This method is meant to be overridden.</summary>
	protected boolean logToFile()
	{
		return false;
	}

	///<summary>Determines whether to log to the console. This method is meant to be overridden.</summary>
	protected boolean logToConsole()
	{
		return true;
	}

	///<summary>Determines whether to use a license server. This method is meant to be overridden.</summary>
	protected boolean useLicenseServer()
	{
		return false;
	}

	///<summary>Determines whether initialize() should output an 'application starting up' message. This method is
	///meant to be overridden.</summary>
	protected boolean needApplicationStartupMessage()
	{
		return true;
	}

	///<summary>Determines whether initialize() should load the libraries listed in 'lib/&lt;platform&gt;/dynlib.lst'.
	///This method is meant to be overridden.</summary>
	protected boolean needNativeLibraries()
	{
		return true;
	}

	///<summary>Explicitly sets the application's IRegistry.</summary>
	///<param name="registry">The registry.</param>
	///<exception cref="NullArgumentException">registry is null.</exception>
	///<exception cref="IllegalStateException">setRegistry() or getRegistry() has already been called.</exception>
	protected void setRegistry(final IRegistry registry)
	{
		// The registry can be set only once, and only before getRegistry() has created the default
		// one; the lock makes this check agree with getRegistryHelper.
		if (registry == null)
			throw new NullArgumentException("registry");
		synchronized (m_registryLock)
		{
			if (m_registry != null)
				throw new IllegalStateException("registry already (implicitely) set");
			m_registry = registry;
		}
	}

	///<summary>Determines the application's bin, lib, etc and help directories. This method is meant to be
	///overridden.</summary>
	protected void setupAppDirs() throws EAIException
	{
		Path rootDir = m_rootDir;
		try
		{
			// Only direct subdirectories of the root are examined, matched by their last name
			// component; the help directory is taken from doc/help only when that directory
			// exists.
			try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(rootDir, ent -> Files.isDirectory(ent)))
			{
				for (Path entry: dirStream)
				{
					if (entry.endsWith("bin"))
						m_binDir = entry;
					else if (entry.endsWith("lib"))
						m_libDir = entry;
					else if (entry.endsWith("etc"))
						m_etcDir = entry;
					else if (entry.endsWith("doc"))
					{
						Path possibleHelpDir = entry.resolve("help");
						if (Files.isDirectory(possibleHelpDir))
							m_helpDir = possibleHelpDir;
					}
				}
			}
		}
		catch (IOException | DirectoryIteratorException ex)
		{
			throw new EAIException(ex, "failed to list content of application root directory");
		}

		// bin, lib and etc are required, while m_helpDir simply stays null when no doc/help
		// directory was found.
		if (m_binDir == null)
			throw new EAIException("didn't find 'bin' subdir of '%s'", m_rootDir);
		if (m_libDir == null)
			throw new EAIException("didn't find 'lib' subdir of '%s'", m_rootDir);
		if (m_etcDir == null)
			throw new EAIException("didn't find 'etc' subdir of '%s'", m_rootDir);
	}

	///<summary>Sets up the user directory.</summary>
	protected void setupUserDirs() throws EAIException
	{
		Path homeDir;
		{ // home dir
			try
			{
				String p = System.getProperty("user.home");
				// A missing or empty user.home property is fatal for setup, as is a value that is
				// not a valid path or does not name a directory.
				if (Strings.gIsNullOrEmpty(p))
					throw new EAIException("no home directory (user.home null or empty)");
				homeDir = Paths.gNewAbsolutePath(FileSystems.getDefault(), p);
			}
			catch (InvalidPathException ex)
			{
				throw new EAIException(ex, "invalid home directory");
			}
			if (!Files.isDirectory(homeDir))
				throw new EAIException("home directory %s doesn't exist or isn't a directory", homeDir);
		}
		Path usrAppDir; // user dir
		{
			// A subclass's getUserDir result wins. A null falls back to the getUserDirBasename()
			// directory inside the home directory, which is created when it is absent.
			Path p = getUserDir(homeDir);
			if (p == null)
			{
				// default user dir basename
				p = homeDir.resolve(getUserDirBasename());
				if (!Files.isDirectory(p)) // need to create user dir
				{
					// need write access to home directory if we have to create the user directory
					if (!EPR.OS_IS_WINDOWS && !Files.isWritable(homeDir))
						throw new EAIException("can't write to home directory '%s'", homeDir);
					try
					{
						// createDirectory makes a single level, which works because the home
						// directory was checked to exist above.
						p = Files.createDirectory(p);
					}
					catch (IOException ex)
					{
						throw new EAIException(ex, "failed to create directory '%s'", p);
					}
				}
			}
			if (!Files.isDirectory(p))
				throw new EAIException("user directory '%s' doesn't exist", p);
			// Writability checks are skipped on Windows, both here and for the home directory
			// above.
			if (!EPR.OS_IS_WINDOWS && !Files.isWritable(p))
				throw new EAIException("user directory '%s' is not writable", p);
			usrAppDir = p;
		}
		// set dirs
		m_homeDir = homeDir;
		m_usrAppDir = usrAppDir;
		{ // log dir
			// A log directory that cannot be created is not fatal; a warning is issued and log
			// files go to the user directory itself.
			Path logDir = usrAppDir.resolve("log");
			if (Files.isDirectory(logDir))
				m_logDir = logDir;
			else
			{
				try
				{
					m_logDir = Files.createDirectory(logDir);
				}
				catch (IOException ex)
				{
					MsgStr msg = i18n("Failed to create directory '%1'.");
					Notification.warning(log(), ex, msg.arg(logDir));
					m_logDir = m_usrAppDir;
				}
			}
		}
		try
		{
			// The system temporary directory is found by creating a temporary file there, taking
			// its parent and deleting the file again.
			Path tmpFile = Files.createTempFile(getApplicationKey() + "-", ".tmp");
			m_tmpDir = tmpFile.getParent().toAbsolutePath();
			Files.delete(tmpFile);
		}
		catch (IOException ex)
		{
			Path p;
			// A non-null m_tmpDir here means an earlier step already set it, for example the file
			// was created but could not be deleted; that case is logged only at debug level, and
			// both cases switch to user dir/tmp.
			if (m_tmpDir == null)
			{
				MsgStr msg = i18n("Failed to determine default temporary-file directory.");
				Notification.warning(log(), ex, msg);
				p = m_usrAppDir.resolve("tmp");
			}
			else
			{
				log().debug(ex);
				p = m_usrAppDir.resolve("tmp");
			}
			try
			{
				// createDirectories also succeeds when the tmp directory already exists, so the
				// fallback works on every start.
				m_tmpDir = Files.createDirectories(p);
			}
			catch (IOException ex1)
			{
				throw new EAIException(ex1, "failed to create directory for temporary files: %s", p);
			}
		}
	}

	///<summary>Returns the application's user directory. May be overridden. This method is only called if homeDir is
	///an existing directory.</summary>
	///<param name="homeDir">The home directory.</param>
	///<returns>The user directory if it exists, null if an implementation-specific basename should be used.</returns>
	protected Path getUserDir(final Path homeDir)
	{
		return null;
	}

	///<summary>Returns the basename of the user directory to be created in the user's home directory. The default
	///implementation returns {@link #getApplicationName()} on Windows; on other platforms a dot followed by the
	///lowercased letters, digits, dashes and underscores of {@link #getApplicationKey()}.</summary>
	protected String getUserDirBasename()
	{
		// Example for the non-Windows branch: key "My.App-2" gives ".myapp-2", because the dot is
		// dropped, letters are lowercased and the dash is kept.
		if (EPR.OS_IS_WINDOWS)
			return getApplicationName();
		else
		{
			final String appKey = getApplicationKey();
			final int n = appKey.length();
			StringBuilder bld = new StringBuilder(n + 1);
			bld.append('.');
			for (int i = 0; i < n; ++i)
			{
				char c = appKey.charAt(i);
				if ((c == '_') || (c == '-'))
					bld.append(c);
				else if (CType.isAsciiAlNum(c))
					bld.append(CType.asciiToLower(c));
			}
			return bld.toString();
		}
	}

	///<summary>Sets the time zone.</summary>
	///<param name="timeZone">The time zone</param>
	///<exception cref="NullPointerException">timeZone is null.</exception>
	protected final void setTimeZone(final ZoneId timeZone)
	{
		// Until this is called the zone is the system default set on the field.
		m_timeZone = Objects.requireNonNull(timeZone);
	}

	// [package protected]
	// [private]

	private ILogger log()
	{
		return Logger.get(this, LOG_FACILITY.get());
	}

	private IRegistry getRegistryHelper()
	{
		// The null check is repeated under the lock, so concurrent first callers get one
		// DefaultRegistry, and any later setRegistry call throws.
		synchronized (m_registryLock)
		{
			IRegistry registry = m_registry;
			if (registry == null)
			{
				registry = new DefaultRegistry(this);
				m_registry = registry;
			}
			return registry;
		}
	}

	private void loadNativeLibraries()
	{
		// The platform subdirectory name is OS_ARCH, a dash, then OS_NAME, looked up under
		// root/lib rather than m_libDir.
		String platform = EPR.OS_ARCH + "-" + EPR.OS_NAME;
		log().config("platform=%s", platform);

		Path libDir = m_rootDir.resolve("lib");
		Path dynLibDir = libDir.resolve(platform);
		if (!Files.isDirectory(dynLibDir))
			return;

		// Libraries are loaded in list order; readLibraryList returns an empty list when the list
		// is absent or cannot be read.
		for (Path libF: readLibraryList(dynLibDir))
			EPR.loadNativeLibrary(libF);
	}

	private List<Path> readLibraryList(final Path dynLibDir)
	{
		Path libList = dynLibDir.resolve("dynlib.lst");
		if (!Files.isRegularFile(libList))
			return Collections.emptyList();

		ArrayList<Path> result = new ArrayList<>();
		try
		{
			// the list's signature covers a fixed key, the list's file name and its entries
			MessageDigest digest = Util.gNewMD5MessageDigest();
			{
				// The fixed key is hashed first and then the list's file name, so the signature
				// only matches this key and this file name.
				final String key = "Gur#Ynzo$Yvrf%Qbja&Ba*Oebnqjnl.";
				digest.update(Strings.gEncodeUTF8(key));
				digest.update(Strings.gEncodeUTF8(libList.getFileName().toString()));
			}

			try (BufferedReader reader = Files.newBufferedReader(libList, StandardCharsets.UTF_8))
			{
				byte[] fileBuf = new byte[8192];
				String signature = "";
				for (;;)
				{
					final String line_ = reader.readLine();
					if (line_ == null)
						break;
					// Blank lines are skipped and never hashed. Every other line holds a file name
					// followed by options separated by spaces or tabs.
					final String line = Strings.gTrim(line_);
					if (line.isEmpty())
						continue;
					final String[] tokens = Strings.gSplit(line, " \t", true);
					final String file = tokens[0];
					// A "signature" line ends the entries; anything after it is neither read as an
					// entry nor hashed.
					if (file.equals("signature"))
					{
						// no further file definitions
						if (tokens.length > 1)
							signature = tokens[1];
						break;
					}
					// file
					{
						Path f;
						{
							// A listed file that does not exist throws UnsatisfiedLinkError, which
							// the catch below turns into an empty list, so no library from this
							// list is loaded.
							f = Paths.gResolveFileName(dynLibDir, file);
							if (!Files.isRegularFile(f))
								throw new UnsatisfiedLinkError(f + " doesn't exist");
						}
						// Each entry is hashed as its name, then a space before every option, then
						// a newline, so tab and space separators hash the same.
						digest.update(Strings.gEncodeUTF8(file));
						// option list
						for (int i = 1; i < tokens.length; ++i)
						{
							final String option = tokens[i];
							// md5=
							if (option.startsWith("md5="))
							{
								// The option must be exactly 36 characters, "md5=" plus 32 hex
								// digits, and end with the file's computed hash ignoring case. A
								// mismatch is fatal and exits with status 1.
								final String comp = computeSignature(dynLibDir, file, fileBuf);
								if ((option.length() != 4 + 32) || !Strings.gEndsWithIgnoreCase(option, comp))
								{
									Notification.fatal(log(), i18n("Signature mismatch for %1.").arg(file));
									System.exit(1);
								}
							}
							digest.update((byte)' ');
							digest.update(Strings.gEncodeUTF8(option));
						}
						digest.update((byte)'\n');
						result.add(f);
					}
				}

				// check the list's signature
				if (signature.isEmpty())
				{
					// A list with no signature line, or with a signature line that has no value,
					// exits with status 1.
					Notification.fatal(log(), i18n("Signature missing in %1.").arg(libList));
					System.exit(1);
				}
				// The stored signature is compared ignoring case against the uppercase hex of the
				// list digest.
				if (!signature.equalsIgnoreCase(formatSignature(digest.digest())))
				{
					Notification.fatal(log(), i18n("Signature mismatch for %1.").arg(libList));
					System.exit(1);
				}
			}
			return result;
		}
		catch (IOException |UnsatisfiedLinkError ex)
		{
			// I/O failures and missing library files are logged at debug level only, and the
			// caller loads nothing.
			log().debug(ex);
			return Collections.emptyList();
		}
	}

	private static String computeSignature(final Path dir, final String file, final byte[] fileBuf) throws IOException
	{
		// The whole file is streamed through the caller's 8 KiB buffer, which is reused for every
		// md5 check in one list.
		MessageDigest digest = Util.gNewMD5MessageDigest();
		try (InputStream strm = Files.newInputStream(Paths.gResolveFileName(dir, file)))
		{
			for (;;)
			{
				int bytesRead = strm.read(fileBuf);
				if (bytesRead == -1)
					break;
				digest.update(fileBuf, 0, bytesRead);
			}
		}
		catch (InvalidPathException ex)
		{
			// An invalid file name becomes an IOException, so readLibraryList's catch covers it as
			// well.
			IOException ex1 = new IOException(String.format(java.util.Locale.ROOT, "'%s' is not a valid file name", file), ex);
			throw ex1;
		}
		return formatSignature(digest.digest());
	}

	private static String formatSignature(byte[] signature)
	{
		// should be: signature.length == 16;
		final int n = 2 * signature.length;
		char[] cs = new char[n];
		for (int i = 0; i < n; ++i)
		{
			// Each byte gives two characters: even i takes the high nibble, odd i the low one. For
			// byte 0xA7 (-89 as int), -89>>>4 masked with 0xf is 10, giving 'A', and -89 & 0xf is
			// 7, giving "A7".
			int x = signature[i >>> 1];
			if ((i & 0x01) == 0)
				x >>>= 4;
			x = x & 0xf;
			int c;
			if (x < 10)
				c = '0' + x;
			else
				c = 'A' + (x - 10);
			cs[i] = (char)c;
		}
		return new String(cs);
	}

	private static MsgStr i18n(final String text)
	{
		// Translations are looked up under this class, not under a subclass.
		return Translator.i18n(Application.class, text);
	}

	// [fields]

	private boolean m_initialized;
	private String m_appName, m_vendorKey, m_appKey;
	private Version m_version;
	private Path m_rootDir, m_binDir, m_libDir, m_etcDir, m_homeDir, m_usrAppDir, m_helpDir, m_logDir, m_usrEAIDir, m_tmpDir;
	private final Object m_registryLock = new Object();
	/**
	 * Volatile so getRegistry can read it without taking m_registryLock.
	 */
	private volatile IRegistry m_registry;
	/**
	 * Holds at most one value per class, filled by getConfigurationData.
	 */
	private final ConcurrentHashMap<Class<?>, Object> m_attachedData;
	/**
	 * Keyed by order; each array is replaced by a longer copy on every add.
	 */
	private final SortedMap<Integer, IAppCloseDialog[]> m_closeDialogs;
	private final SortedMap<Integer, IAppCloseHook[]> m_closeHooks;
	private final TimerCallouts m_timerCallouts;
	private final LogHandler m_logger;
	private final IMessageBox m_msgBox;
	private final IEventDispatcher m_eventDispatcher;
	private Locale m_locale;
	private ZoneId m_timeZone = ZoneId.systemDefault();
	private ILicenseManager m_licMng;
	private DispRef<FeatureSet> m_featureSet;
}
//**********************************************************************************************************************
