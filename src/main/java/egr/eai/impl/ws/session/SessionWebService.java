/*
 * Exposes session handling as a SOAP service: opening, closing and keeping sessions alive, session
 * contexts, message passing, session logs, locale and properties, file upload and import, URI
 * resolution, saving and loading projects, project settings and application data. Most operations
 * come in pairs: a method excluded from the WSDL takes a UUID and does the work, and a SOAP
 * overload takes string IDs, parses them and turns results into strings. Work on a session runs
 * inside a LockedSession or CallContext opened by try-with-resources, so it is closed on every
 * exit path. Checked exceptions from the session layer are turned into SessionServiceFault. File
 * transfers get their client-facing URLs from the shared SimpleHttpServer.
 */
package egr.eai.impl.ws.session;

import egr.eai.basket.BasketInitializationException;
import egr.eai.basket.BasketSaveOptions;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.LocaleInitializationException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.fw.IAddressData;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogHandler;
import egr.eai.fw.IPropertyDef;
import egr.eai.fw.ISession;
import egr.eai.fw.IThroughputThrottle;
import egr.eai.fw.LogFacility;
import egr.eai.fw.LogFormatter;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.StartupFileException;
import egr.eai.fw.fscache.FileCacheConfigurationException;
import egr.eai.fw.fscache.FileCacheException;
import egr.eai.fw.fscache.FileCacheIOException;
import egr.eai.fw.licensing.LicenseManagementException;
import egr.eai.http.ISimpleHttpServer;
import egr.eai.http.RequestMethod;
import egr.eai.impl.http.SimpleHttpServer;
import egr.eai.project.ICustomerData;
import egr.eai.project.IProject;
import egr.eai.project.IProjectSettings;
import egr.eai.project.ProjectException;
import egr.eai.project.ProjectInitializationException;
import egr.eai.server.ArchiveFileType;
import egr.eai.server.ClientMessage;
import egr.eai.server.FileAccessMode;
import egr.eai.server.IServerSession;
import egr.eai.server.ISessionContext;
import egr.eai.server.ISessionManager;
import egr.eai.server.LockedSession;
import egr.eai.server.SCFileType;
import egr.eai.server.SendMessageResult;
import egr.eai.server.ServerBase;
import egr.eai.server.ServerBases;
import egr.eai.server.SessionInitializationException;
import egr.eai.server.SessionLimitException;
import egr.eai.server.SessionOpenDeniedException;
import egr.eai.util.Funcs;
import egr.eai.util.xml.AppDataAccess;
import egr.eai.ws.BasicWebService;
import egr.eai.ws.SessionWebServiceFactory;
import egr.eai.ws.session.ApplicationInformation;
import egr.eai.ws.session.CustomerData;
import egr.eai.ws.session.GetSystemInformationOptions;
import egr.eai.ws.session.ImportFileOptions;
import egr.eai.ws.session.LoadSessionOptions;
import egr.eai.ws.session.LogConfig;
import egr.eai.ws.session.LogData;
import egr.eai.ws.session.MemoryInformation;
import egr.eai.ws.session.OperatingSystemInformation;
import egr.eai.ws.session.PSessionWebService;
import egr.eai.ws.session.ProjectData;
import egr.eai.ws.session.ProjectSettings;
import egr.eai.ws.session.ResolveURIsOptions;
import egr.eai.ws.session.RuntimeInformation;
import egr.eai.ws.session.SaveSessionOptions;
import egr.eai.ws.session.ServerInformation;
import egr.eai.ws.session.SessionCacheFileType;
import egr.eai.ws.session.SessionContext;
import egr.eai.ws.session.SessionContextData;
import egr.eai.ws.session.SessionServiceFault;
import egr.eai.ws.session.StringPair;
import egr.eai.ws.session.SystemInformation;
import egr.generic.FileFormatException;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Util;

import java.io.IOException;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.w3c.dom.Element;

@WebService(name = "Session", targetNamespace = "http://ws.eai.egr/",
		serviceName = "SessionService")
public class SessionWebService
	extends BasicWebService<SessionServiceFault>
	implements PSessionWebService
{
	
	/**
	 * Read for the current request's MessageContext by getUploadURL, resolveURIs, saveSession and
	 * loadSession, which need it to build URLs or find the server base the client reached.
	 */
	@Resource
	private WebServiceContext m_wsContext;
	
	/**
	 * Turns session file paths into HTTP URLs that clients can upload to or download from. It is
	 * also told about archive uploads and about files that importFile is about to delete.
	 */
	private final SimpleHttpServer m_httpServer;
	
	/**
	 * These three cache the application-wide feature checks. Null means not checked yet. Each is
	 * filled on first use by its isXxxEnabled method and never reset, so the "not available" info
	 * message is logged only when the field is first filled.
	 */
	private Boolean m_appDataSupportEnabled;
	private Boolean m_projectSettingsSupportEnabled;
	private Boolean m_saveLoadEnabled;
	
	
	static
	{
		// Runs once, when the class is loaded, to register this class with the log formatter.
		LogFormatter.addStackBase(SessionWebService.class);
	}
	
	
	// ******************************************************************************
	// ** class Factory
	// ******************************************************************************
	
	public static final class Factory
		extends SessionWebServiceFactory
	{
		
		/**
		 * The only way to get a working instance, since the public constructor throws. The cast
		 * needs the server passed in to be a SimpleHttpServer; any other ISimpleHttpServer fails
		 * here with ClassCastException.
		 */
		@Override
		protected SessionWebService _newInstance(IApplication app,
			IThroughputThrottle throughputThrottle, ISessionManager sessionMng,
			ISimpleHttpServer httpServer)
		{
			return new SessionWebService(app, throughputThrottle, sessionMng, (SimpleHttpServer)httpServer);
		}
		
	} // Factory
	
	
	/**
	 * Not to be used; instances are created via {@link Factory}.
	 */
	public SessionWebService()
	{
		// Fails at once, so no instance can exist without its application, throttle, session
		// manager and HTTP server.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Constructor.
	 */
	private SessionWebService(IApplication app, IThroughputThrottle throughputThrottle,
		ISessionManager sessionMng, SimpleHttpServer httpServer)
	{
		// The base class keeps these three; the m_app and m_sessionMng fields used throughout this
		// class come from it.
		super(app, throughputThrottle, sessionMng);
		m_httpServer = httpServer;
	}
	
	@WebMethod(operationName = "hasOpenSession")
	public boolean hasOpenSession()
	{
		// Counts open sessions across the whole server, not only the caller's. Any non-zero count
		// gives true.
		return m_sessionMng.getOpenSessionCount() != 0;
	}
	
	@WebMethod(operationName = "getSystemInformation")
	@XmlElement(required = true)
	public SystemInformation getSystemInformation(
		@WebParam(name = "options") GetSystemInformationOptions options)
	{
		// Sections that are not requested stay unset in the result. Example: options with only
		// memory = TRUE fill memory alone, while operatingSystem, runtime, application and server
		// stay null.
		SystemInformation returnInfo = new SystemInformation();
		
		// Null options request every section. With non-null options, a section flag that is null
		// or FALSE leaves that section out.
		if (options == null || Boolean.TRUE.equals(options.operatingSystem))
		{
			OperatingSystemMXBean osMXBean = ManagementFactory.getOperatingSystemMXBean();
			returnInfo.operatingSystem = new OperatingSystemInformation(osMXBean);
		}
		
		if (options == null || Boolean.TRUE.equals(options.runtime))
		{
			RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
			CompilationMXBean compilerMXBean = ManagementFactory.getCompilationMXBean();
			ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
			returnInfo.runtime = new RuntimeInformation(
				runtimeMXBean, compilerMXBean, classLoadingMXBean);
		}
		
		if (options == null || Boolean.TRUE.equals(options.memory))
		{
			MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
			// One bean per garbage collector in this JVM, passed along with heap data so
			// MemoryInformation can report both.
			List<GarbageCollectorMXBean> gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
			returnInfo.memory = new MemoryInformation(memoryMXBean, gcMXBeans);
		}
		
		if (options == null || Boolean.TRUE.equals(options.application))
		{
			returnInfo.application = new ApplicationInformation(m_app);
		}
		
		if (options == null || Boolean.TRUE.equals(options.server))
		{
			// Server data comes from the session manager, so it reflects the sessions this
			// service's manager holds.
			returnInfo.server = new ServerInformation(m_sessionMng);
		}
		
		return returnInfo;
	}
	
	@WebMethod(exclude = true)
	public UUID openSession(List<StringPair> psProps) throws SessionServiceFault
	{
		// Copies the SOAP key/value pairs in order into the Pair list the session manager expects.
		// psProps must not be null, because size() is called on it first.
		List<Pair<String, String>> props = new ArrayList<Pair<String, String>>(psProps.size());
		for (StringPair psProp : psProps)
			props.add(new Pair<String, String>(psProp.getFirst(), psProp.getSecond()));
		try
		{
			return m_sessionMng.openSession(props);
		}
		catch (SessionLimitException e)
		{
			// A reached session limit is only logged at info level, and the fault carries the
			// message text without the cause. All other failures below wrap their exception as the
			// cause.
			log(m_app).info(e.getMessage());
			throw new SessionServiceFault(e.getMessage());
		}
		catch (ArgumentException e)
		{
			throw new SessionServiceFault(e, "invalid argument");
		}
		catch (SessionOpenDeniedException e)
		{
			throw new SessionServiceFault(e, "session-open denied");
		}
		catch (StartupFileException e)
		{
			throw new SessionServiceFault(e, "failed to load startup file");
		}
		catch (DataRegistrationException e)
		{
			throw new SessionServiceFault(e,
				"session configuration references invalid or otherwise unusable data registration");
		}
		catch (SessionInitializationException | LocaleInitializationException |
			FileCacheConfigurationException | BasketInitializationException |
			ProjectInitializationException e)
		{
			throw new SessionServiceFault(e, "session initialization failed");
		}
		catch (LicenseManagementException e)
		{
			// License failures are logged with their exception before the fault is thrown, so the
			// server log keeps the details even if the client discards the fault.
			log(m_app).errp(e, "license management failure");
			throw new SessionServiceFault(e, "license management failure");
		}
	}
	
	@WebMethod(operationName = "openSession")
	@XmlElement(required = true)
	public String soapOpenSession(
		@WebParam(name = "args") List<StringPair> args)
		throws SessionServiceFault
	{
		// The new session ID goes to the client in its standard UUID text form; later calls send
		// it back through parseSessionId.
		return openSession(args).toString();
	}
	
	@WebMethod(exclude = true)
	public void closeSession(UUID sessionId) throws SessionServiceFault
	{
		// No session lock is taken here; closing is left entirely to the session manager.
		m_sessionMng.closeSession(sessionId);
	}
	
	@WebMethod(operationName = "closeSession")
	public void closeSession(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId)
		throws SessionServiceFault
	{
		closeSession(parseSessionId(sessionId));
	}
	
	@WebMethod(exclude = true)
	public boolean keepAlive(UUID sessionId) throws SessionServiceFault
	{
		// Returns the manager's answer unchanged, with no session lock taken.
		return m_sessionMng.keepAlive(sessionId);
	}
	
	@WebMethod(operationName = "keepAlive")
	public boolean keepAlive(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId)
		throws SessionServiceFault
	{
		return keepAlive(parseSessionId(sessionId));
	}
	
	@WebMethod(exclude = true)
	public UUID newSessionContext(UUID sessionId, SessionContextData contextData)
		throws SessionServiceFault
	{
		try (LockedSession session = acquireSession(sessionId))
		{
			// Validation runs before newSessionContext, so if validate throws, no context has been
			// created yet.
			SessionContextData ctxData = SessionContextData.validate(contextData);
			ISessionContext sessionContext = session.newSessionContext();
			// The project key is set only when the client specified one; otherwise the new context
			// keeps whatever key it was created with.
			if (ctxData.projectKeySpecified())
				sessionContext.setProjectKey(ctxData.projectKey());
			return sessionContext.getContextId();
		}
	}
	
	@WebMethod(operationName = "newSessionContext")
	@XmlElement(required = true)
	public String newSessionContext(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "contextData") WSSessionContextData contextData)
		throws SessionServiceFault
	{
		// Same steps as the UUID variant, but using the WS data types and the string form of
		// acquireSession, so the two must be changed together.
		try (LockedSession session = acquireSession(sessionId))
		{
			WSSessionContextData ctxData = WSSessionContextData.validate(contextData);
			ISessionContext sessionContext = session.newSessionContext();
			if (ctxData.projectKeySpecified())
				sessionContext.setProjectKey(ctxData.projectKey());
			return sessionContext.getContextId().toString();
		}
	}
	
	@WebMethod(exclude = true)
	public void disposeSessionContext(UUID contextId) throws SessionServiceFault
	{
		// A context ID is passed where other methods pass a session ID; the locked session
		// acquired with it is asked to dispose its current context.
		try (LockedSession session = acquireSession(contextId))
		{
			session.disposeSessionContext();
		}
	}
	
	@WebMethod(operationName = "disposeSessionContext")
	public void disposeSessionContext(
		@WebParam(name = "contextId") @XmlElement(required = true) String contextId)
		throws SessionServiceFault
	{
		disposeSessionContext(parseSessionId(contextId));
	}
	
	@WebMethod(exclude = true)
	public SessionContextData getSessionContext(UUID contextId) throws SessionServiceFault
	{
		try (LockedSession session = acquireSession(contextId))
		{
			ISessionContext sessionContext = session.getSessionContext();
			// Gives null rather than a fault when the acquired ID has no context, for example a
			// plain session ID.
			return sessionContext != null ? new SessionContextData(sessionContext) : null;
		}
	}
	
	@WebMethod(operationName = "getSessionContext")
	public WSSessionContextData getSessionContext(
		@WebParam(name = "contextId") @XmlElement(required = true) String contextId)
		throws SessionServiceFault
	{
		try (LockedSession session = acquireSession(contextId))
		{
			ISessionContext sessionContext = session.getSessionContext();
			return sessionContext != null ? new WSSessionContextData(sessionContext) : null;
		}
	}
	
	@WebMethod(exclude = true)
	public List<SessionContext> getAllSessionContexts(UUID sessionId)
		throws SessionServiceFault
	{
		try (LockedSession session = acquireSession(sessionId))
		{
			// Each context is copied into a SessionContext while the session is still locked, so
			// the list reflects one consistent state.
			return Immutable.map(session.getAllSessionContexts(), SessionContext::new);
		}
	}
	
	@WebMethod(operationName = "getAllSessionContexts")
	public List<WSSessionContext> getAllSessionContexts(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId)
		throws SessionServiceFault
	{
		try (LockedSession session = acquireSession(sessionId))
		{
			return Immutable.map(session.getAllSessionContexts(), WSSessionContext::new);
		}
	}
	
	@WebMethod(exclude = true)
	public void updateSessionContext(UUID contextId, SessionContextData contextData)
		throws SessionServiceFault
	{
		try (LockedSession session = acquireSession(contextId))
		{
			ISessionContext sessionContext = session.getSessionContext();
			// Unlike getSessionContext, updating requires a context ID and faults on anything
			// else.
			if (sessionContext == null)
				throw new SessionServiceFault("contextId: not a session context ID");
			
			SessionContextData ctxData = SessionContextData.validate(contextData);
			
			// Only the project key can change; data with no key specified leaves the context as it
			// was.
			if (ctxData.projectKeySpecified())
				sessionContext.setProjectKey(ctxData.projectKey());
		}
	}
	
	@WebMethod(operationName = "updateSessionContext")
	public void updateSessionContext(
		@WebParam(name = "contextId") @XmlElement(required = true) String contextId,
		@WebParam(name = "contextData") @XmlElement(required = true) WSSessionContextData contextData)
		throws SessionServiceFault
	{
		try (LockedSession session = acquireSession(contextId))
		{
			ISessionContext sessionContext = session.getSessionContext();
			if (sessionContext == null)
				throw new SessionServiceFault("contextId: not a session context ID");
			
			WSSessionContextData ctxData = WSSessionContextData.validate(contextData);
			if (ctxData.projectKeySpecified())
				sessionContext.setProjectKey(ctxData.projectKey());
		}
	}
	
	@WebMethod(exclude = true)
	public SendMessageResult sendMessage(UUID sessionId, List<ClientMessage> messages)
		throws SessionServiceFault
	{
		// Passed straight to the session manager without acquiring a session lock.
		return m_sessionMng.sendMessage(sessionId, messages);
	}
	
	@WebMethod(operationName = "sendMessage")
	@XmlElement(required = true)
	public WSSendMessageResult sendMessage(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "messages") List<WSClientMessage> clientMessages)
		throws SessionServiceFault
	{
		// An empty session ID is not parsed. It is replaced by Util.NIL_UUID, which then goes to
		// the session manager like any other ID.
		final UUID sessionUUID = sessionId.isEmpty() ? Util.NIL_UUID : parseSessionId(sessionId);
		final ImmutableList<ClientMessage> messages = Immutable.map(
			clientMessages, WSClientMessage::convert);
		
		// The messages are converted to the internal ClientMessage form before sending, and the
		// manager's result is converted back to the WS type.
		final var result = m_sessionMng.sendMessage(sessionUUID, messages);
		return WSSendMessageResult.convert(result);
	}
	
	@WebMethod(exclude = true)
	public void configureSessionLog(UUID sessionId, boolean enabled, LogConfig logConfig)
		throws SessionServiceFault
	{
		try
		{
			try (LockedSession session = acquireSession(sessionId))
			{
				IServerSession sess = session.getSession();
				if (!enabled)
				{
					// Disabling removes the session log handler completely, so a later
					// getSessionLog returns null.
					sess.setSessionLogHandler(null);
				}
				else
				{
					if (sess.getLogHandler() instanceof SessionLogHandler sslh)
					{
						// An existing session log handler is reconfigured in place rather than
						// replaced.
						sslh.configure(logConfig);
					}
					else
					{
						// A new handler is configured before it is installed, so if configure
						// throws ArgumentException, the session keeps its previous handler.
						SessionLogHandler sslh = new SessionLogHandler(sess);
						sslh.configure(logConfig);
						sess.setSessionLogHandler(sslh);
					}
				}
			}
		}
		catch (ArgumentException e)
		{
			throw new SessionServiceFault(e, "invalid argument");
		}
	}
	
	@WebMethod(operationName = "configureSessionLog")
	public void configureSessionLog(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "enable") boolean enabled,
		@WebParam(name = "config") LogConfig logConfig)
		throws SessionServiceFault
	{
		configureSessionLog(parseSessionId(sessionId), enabled, logConfig);
	}
	
	@WebMethod(exclude = true)
	public LogData getSessionLog(UUID sessionId, boolean reset)
		throws SessionServiceFault
	{
		try (LockedSession session = acquireSession(sessionId))
		{
			ILogHandler logHandler = session.getSession().getLogHandler();
			// Any other handler type, or none, means there is no session log to fetch. The reset
			// flag is passed to getData only when a session log handler exists.
			if (!(logHandler instanceof SessionLogHandler))
			{
				// Use null instead of empty LogData to indicate that there is no log to fetch
				return null;
			}
			return ((SessionLogHandler)logHandler).getData(reset);
		}
	}
	
	@WebMethod(operationName = "getSessionLog")
	public LogData getSessionLog(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "reset") boolean reset)
		throws SessionServiceFault
	{
		return getSessionLog(parseSessionId(sessionId), reset);
	}
	
	@WebMethod(exclude = true)
	public void setLocale(UUID sessionId, String name, String timeZone, Integer tzOffset)
		throws SessionServiceFault
	{
		try
		{
			try (LockedSession session = acquireSession(sessionId))
			{
				IServerSession sess = session.getSession();
				
				// The zone is worked out fully before anything on the session changes, so a
				// rejected time zone or offset leaves the locale untouched too.
				ZoneId zone = null;
				if (!Strings.gIsNullOrEmpty(timeZone))
				{
					try
					{
						zone = ZoneId.of(timeZone);
					}
					catch (DateTimeException e)
					{
						// An unknown zone name is an error only when no offset was sent. With an
						// offset, the bad name is logged and the offset is used instead.
						if (tzOffset == null)
						{
							throw new ArgumentException("timeZone", e,
								"invalid or unknown time-zone");
						}
						log(sess).warn("setLocale: invalid or unknown time-zone '%s'", timeZone);
					}
				}
				
				if (tzOffset != null)
				{
					// The offset is in minutes and may be at most 14 hours either way, from -840
					// to +840. It is checked even when a valid zone name wins.
					if (Math.abs(tzOffset) > 14 * 60)
					{
						throw new ArgumentException("tzOffset",
							"time-zone offset out of range");
					}
					if (zone == null)
					{
						// Minutes are turned into seconds. Example: tzOffset -300 gives
						// ZoneOffset.ofTotalSeconds(-18000), which is -05:00.
						zone = ZoneOffset.ofTotalSeconds(tzOffset * 60);
					}
				}
				
				// An empty or null locale name leaves the locale unchanged. If setLocale throws,
				// the time zone below is not applied.
				if (!Strings.gIsNullOrEmpty(name))
					sess.setLocale(name);
				if (zone != null)
					sess.setTimeZone(zone);
			}
		}
		catch (LocaleInitializationException e)
		{
			throw new SessionServiceFault(e, "failed to set locale to '%s'", name);
		}
		catch (ArgumentException e)
		{
			throw new SessionServiceFault(e, "invalid argument");
		}
	}
	
	@WebMethod(operationName = "setLocale")
	public void setLocale(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "name") @XmlElement(required = true) String name,
		@WebParam(name = "timeZone") String timeZone,
		@WebParam(name = "tzOffset") Integer tzOffset)
		throws SessionServiceFault
	{
		setLocale(parseSessionId(sessionId), name, timeZone, tzOffset);
	}
	
	@WebMethod(exclude = true)
	public String getLocale(UUID sessionId, Boolean withTimeZone)
		throws SessionServiceFault
	{
		try (LockedSession session = acquireSession(sessionId))
		{
			IServerSession sess = session.getSession();
			String name = sess.getLocale().getName();
			// A null withTimeZone counts as false. With TRUE the zone ID is added after a comma; a
			// zone set from tzOffset 120 shows as "+02:00".
			if (!Boolean.TRUE.equals(withTimeZone))
				return name;
			return name + "," + sess.getTimeZone().getId();
		}
	}
	
	@WebMethod(operationName = "getLocale")
	@XmlElement(required = true)
	public String getLocale(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "withTimeZone") @XmlElement Boolean withTimeZone)
		throws SessionServiceFault
	{
		return getLocale(parseSessionId(sessionId), withTimeZone);
	}
	
	@WebMethod(exclude = true)
	public void setSessionProperty(UUID sessionId, String name, String value)
		throws SessionServiceFault
	{
		try
		{
			try (LockedSession session = acquireSession(sessionId))
			{
				IServerSession sess = session.getSession();
				// Unknown and read-only properties are both rejected before the value is parsed.
				// The property definition turns the text into the stored value.
				IPropertyDef propDef = sess.getSessionPropertyDefinition(name);
				if (propDef == null)
					throw new SessionServiceFault("unknown sessionn property name: %s", name);
				if (propDef.isReadOnly())
					throw new SessionServiceFault("session property '%s' is read-only", name);
				sess.setSessionProperty(name, propDef.parse(value));
			}
		}
		catch (ParseException e)
		{
			throw new SessionServiceFault(e, "invalid value for session property %s: %s",
				name, value);
		}
		catch (ArgumentException e)
		{
			throw new SessionServiceFault(e, "failed to set session property %s to '%s'",
				name, value);
		}
	}
	
	@WebMethod(operationName = "setSessionProperty")
	public void setSessionProperty(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "name") @XmlElement(required = true) String name,
		@WebParam(name = "value") @XmlElement(required = true) String value)
		throws SessionServiceFault
	{
		setSessionProperty(parseSessionId(sessionId), name, value);
	}
	
	@WebMethod(exclude = true)
	public String getSessionProperty(UUID sessionId, String name)
		throws SessionServiceFault
	{
		try (LockedSession session = acquireSession(sessionId))
		{
			IServerSession sess = session.getSession();
			IPropertyDef propDef = sess.getSessionPropertyDefinition(name);
			// An unknown name gives null here, while the setter faults on it. A null value also
			// gives null; anything else is formatted by the same definition that parses it in the
			// setter.
			if (propDef == null)
				return null;
			Object value = sess.getSessionProperty(name);
			return value != null ? propDef.format(value) : null;
		}
	}
	
	@WebMethod(operationName = "getSessionProperty")
	public String getSessionProperty(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "name") @XmlElement(required = true) String name)
		throws SessionServiceFault
	{
		return getSessionProperty(parseSessionId(sessionId), name);
	}
	
	@WebMethod(exclude = true)
	public URI getUploadURL(UUID sessionId, SessionCacheFileType fileType, String suffix,
		ArchiveFileType archiveType) throws SessionServiceFault
	{
		try
		{
			try (LockedSession session = acquireSession(sessionId))
			{
				IServerSession sess = session.getSession();
				// A default suffix is picked only for Import files that have no suffix but have an
				// archive type. Other file types keep a null or empty suffix.
				if (Strings.gIsNullOrEmpty(suffix) && fileType == SessionCacheFileType.Import)
				{
					if (archiveType != null)
					{
						// The switch expression has no default, so it must list every
						// ArchiveFileType constant; adding a constant without a case here stops
						// compilation.
						suffix = switch (archiveType)
						{
						case UnixAR -> ".ar";
						};
					}
				}
				// fileType must not be null, since convert() is called on it. A null suffix
				// becomes an empty Optional.
				Path path = sess.getNewTemporaryFilePath(fileType.convert(), Optional.ofNullable(suffix));
				MessageContext msgContext = m_wsContext.getMessageContext();
				// The URL allows PUT, DELETE and OPTIONS on the new path. It may be null, and then
				// nothing is registered and the SOAP overload returns an empty string.
				URI url = m_httpServer.getHttpURL(msgContext, path, "", RequestMethod.PUT_DELETE_OPTIONS);
				if (url != null)
				{
					if (archiveType != null)
					{
						// An archive upload is registered only when a URL was actually issued and
						// an archive type was given, whether or not the file type is Import.
						m_httpServer.registerArchiveUpload(url, path, archiveType);
					}
				}
				return url;
			}
		}
		catch (ArgumentException e)
		{
			throw new SessionServiceFault(e, "invalid argument");
		}
	}
	
	@WebMethod(operationName = "getUploadURL")
	@XmlElement(required = true)
	public String getUploadURL(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "fileType") @XmlElement(required = true) SessionCacheFileType fileType,
		@WebParam(name = "suffix") String suffix,
		@WebParam(name = "archiveType") ArchiveFileType archiveType)
		throws SessionServiceFault
	{
		return toString(getUploadURL(parseSessionId(sessionId), fileType, suffix, archiveType));
	}
	
	@WebMethod(exclude = true)
	public URI importFile(UUID sessionId, URI uploadURL, List<String> psDataInfo,
		ImportFileOptions psOptions) throws SessionServiceFault
	{
		try
		{
			try (LockedSession session = acquireSession(sessionId))
			{
				IServerSession sess = session.getSession();
				// Deleting the file after import happens only when the options exist and the flag
				// is TRUE. The path is then opened with READ_DELETE access instead of READ.
				boolean deleteAfterImport =
					psOptions != null && Boolean.TRUE.equals(psOptions.deleteAfterImport);
				Path path = sess.getFilePath(uploadURL, deleteAfterImport
					? FileAccessMode.READ_DELETE : FileAccessMode.READ);
				URI dataURI = sess.importFile(path, parseImportFileAttributes(psDataInfo));
				if (deleteAfterImport)
				{
					try
					{
						// The HTTP server is told before the file goes away. A failed delete is
						// only logged, so the import result is still returned.
						m_httpServer.fileAboutToBeDeleted(path);
						Files.delete(path);
					}
					catch (IOException e)
					{
						log(sess).err("failed to delete %s after import: %s",
							path, e.getMessage());
					}
				}
				return dataURI;
			}
		}
		catch (ServiceNotSupportedException e)
		{
			throw new SessionServiceFault(e, "import of files not supported");
		}
		catch (ArgumentException e)
		{
			throw new SessionServiceFault(e, "invalid argument");
		}
		catch (AccessDeniedException e)
		{
			throw new SessionServiceFault(e, "import file access denied");
		}
		catch (FileFormatException e)
		{
			throw new SessionServiceFault(e, "format/suffix mismatch");
		}
		catch (IOException e)
		{
			throw new SessionServiceFault(e, "failed to read file to be imported");
		}
		catch (FileCacheIOException e)
		{
			throw new SessionServiceFault(e, "failed to store file in cache");
		}
	}
	
	@WebMethod(operationName = "importFile")
	@XmlElement(required = true)
	public String importFile(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "url") @XmlElement(required = true) String uploadURL,
		@WebParam(name = "attributes") List<String> attributes,
		@WebParam(name = "options") ImportFileOptions options)
		throws SessionServiceFault
	{
		try
		{
			// A malformed upload URL is reported as "invalid URL" before any session is acquired.
			return importFile(parseSessionId(sessionId),
				new URI(uploadURL), attributes, options).toString();
		}
		catch (URISyntaxException e)
		{
			throw new SessionServiceFault(e, "invalid URL");
		}
	}
	
	@WebMethod(exclude = true)
	public List<URI> resolveURIs(UUID sessionId, List<URI> uris, ResolveURIsOptions options)
		throws SessionServiceFault
	{
		try
		{
			try (LockedSession session = acquireSession(sessionId))
			{
				IServerSession sess = session.getSession();
				
				// Every URI is checked before any is resolved, so one bad entry fails the whole
				// call. The scheme match uses String.equals and is case-sensitive, so "GEN" is
				// rejected.
				for (URI uri : uris)
				{
					if (!uri.isAbsolute())
						throw new ArgumentException("uris", "URI is not absolute");
					String scheme = uri.getScheme();
					if (!scheme.equals("gen") &&
						!scheme.equals("imp"))
					{
						throw new ArgumentException("uris",
							"URI scheme must be 'gen' or 'imp'");
					}
				}
				
				ServerBase serverBase = null;
				// A server base sent by the client takes precedence. Any parse error is reported
				// under the parameter name options.serverBase.
				if (options != null && options.serverBase != null)
				{
					try
					{
						serverBase = ServerBase.parse(options.serverBase);
					}
					catch (URISyntaxException e)
					{
						throw new ArgumentException("options.serverBase", e,
							"invalid URI syntax");
					}
					catch (ArgumentException e)
					{
						e.setParamName("options.serverBase");
						throw e;
					}
				}
				if (serverBase == null)
				{
					// Otherwise the server base is looked up for the current request. If none is
					// found, the call fails.
					serverBase = ServerBases.getInstance().get(m_wsContext.getMessageContext());
					if (serverBase == null)
						throw new SessionServiceFault("no server base");
				}
				
				// Results keep the order of the input, one resolved URL per input URI.
				List<URI> returnValue = new ArrayList<>(uris.size());
				for (URI uri : uris)
					returnValue.add(sess.getClientAccessibleURL(serverBase, uri));
				
				return returnValue;
			}
		}
		catch (ArgumentException e)
		{
			throw new SessionServiceFault(e, "invalid argument");
		}
	}
	
	@WebMethod(operationName = "resolveURIs")
	public List<String> resolveURIs(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "uris") List<String> uris,
		@WebParam(name = "options") ResolveURIsOptions options)
		throws SessionServiceFault
	{
		try
		{
			UUID sessionIdUUID = parseSessionId(sessionId);
			List<URI> uriList = new ArrayList<>(uris.size());
			for (String item : uris)
				uriList.add(new URI(item));
			List<URI> resolvedURIs = resolveURIs(sessionIdUUID, uriList, options);
			// Any null resolved URL becomes an empty string through toString.
			return Immutable.map(resolvedURIs, SessionWebService::toString);
		}
		catch (URISyntaxException e)
		{
			throw new SessionServiceFault(e, "invalid URI");
		}
	}
	
	@WebMethod(exclude = true)
	public URI saveSession(UUID sessionId, URI url, SaveSessionOptions options)
		throws SessionServiceFault
	{
		try
		{
			// CallContext gives both the session and its project. The feature check runs after
			// acquiring, since isSaveLoadEnabled also consults a session property.
			try (CallContext ctx = acquireCallContext(sessionId))
			{
				IServerSession sess = ctx.session;
				IProject project = ctx.getProject();
				checkSaveLoadEnabled(sess);
				// Missing options mean defaults, so options can be used below without null checks.
				if (options == null)
					options = new SaveSessionOptions();
				BasketSaveOptions basketOptions = options.toBasketSaveOptions();
				if (url == null)
				{
					// Download URL unknown, resolve via simple HTTP server
					Path path = sess.saveSession(
						project, options.suffix(), basketOptions);
					
					MessageContext msgCtx = m_wsContext.getMessageContext();
					// The saved file is served for GET, HEAD and DELETE, so the client can
					// download it and then remove it.
					url = m_httpServer.getHttpURL(
						msgCtx, path, "", RequestMethod.GET_HEAD_DELETE);
					
					// In both branches an export leaves the project URI unchanged; a normal save
					// makes the project point at its new location.
					if (!options.export())
						project.setURI(url);
					
					return url;
				}
				else
				{
					Path path = sess.getFilePath(url, FileAccessMode.WRITE);
					// A client-given URL is mapped to a writable session path, and the options
					// decide whether an existing file may be overwritten.
					sess.saveSession(project, path, basketOptions, options.overwrite());
					
					if (!options.export())
						project.setURI(url);
					
					return null; // client already knows the URL!
				}
			}
		}
		catch (ArgumentException e)
		{
			throw new SessionServiceFault(e, "invalid argument");
		}
		catch (AccessDeniedException e)
		{
			throw new SessionServiceFault(e, "project file access denied");
		}
		catch (ProjectException | FileCacheException e)
		{
			throw new SessionServiceFault(e, "failed to save session");
		}
	}
	
	@WebMethod(operationName = "saveSession")
	@XmlElement(required = true)
	public String saveSession(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "uri") @XmlElement(required = true) String uri,
		@WebParam(name = "options") SaveSessionOptions options)
		throws SessionServiceFault
	{
		try
		{
			// An empty uri string means no target URL, which selects the server-chosen download
			// path.
			return toString(saveSession(parseSessionId(sessionId),
				!uri.isEmpty() ? new URI(uri) : null, options));
		}
		catch (URISyntaxException e)
		{
			throw new SessionServiceFault(e, "invalid URI");
		}
	}
	
	@WebMethod(exclude = true)
	public URI loadSession(UUID sessionId, URI url, LoadSessionOptions options)
		throws SessionServiceFault
	{
		try
		{
			try (LockedSession session = acquireSession(sessionId))
			{
				IServerSession sess = session.getSession();
				checkSaveLoadEnabled(sess);
				if (options == null)
					options = new LoadSessionOptions();
				// The returned URL is where the client can PUT the session file. A later call that
				// passes a URL reads the file that getFilePath resolves it to.
				if (url == null)
				{
					// client cannot know path to session file -> use simple HTTP server
					Path path = sess.getNewTemporaryFilePath(
						SCFileType.Project, options.suffix());
					MessageContext msgCtx = m_wsContext.getMessageContext();
					url = m_httpServer.getHttpURL(msgCtx, path, "", RequestMethod.PUT_DELETE);
					return url;
				}
				else
				{
					Path img = sess.getFilePath(url, FileAccessMode.READ);
					// The loaded project becomes the session's current project only after the
					// steps below succeed.
					IProject project = sess.getProjectManager().loadProject(null, img);
					try
					{
						// Replaces the stored project ID with a fresh random one.
						if (options.assignNewProjectId())
							project.setProjectId(UUID.randomUUID());
						project.setURI(url);
						session.setCurrentProject(project);
						return null;
					}
					catch (Throwable e)
					{
						project.close();
						throw e;
					}
				}
			}
		}
		catch (ArgumentException e)
		{
			throw new SessionServiceFault(e, "invalid argument");
		}
		catch (AccessDeniedException e)
		{
			throw new SessionServiceFault(e, "project file access denied");
		}
		catch (ProjectException e)
		{
			throw new SessionServiceFault(e, "failed to load session");
		}
	}
	
	@WebMethod(operationName = "loadSession")
	@XmlElement(required = true)
	public String loadSession(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "uri") @XmlElement(required = true) String uri,
		@WebParam(name = "options") LoadSessionOptions options)
		throws SessionServiceFault
	{
		try
		{
			return toString(loadSession(parseSessionId(sessionId),
				!uri.isEmpty() ? new URI(uri) : null, options));
		}
		catch (URISyntaxException e)
		{
			throw new SessionServiceFault(e, "invalid URI");
		}
	}
	
	@WebMethod(exclude = true)
	public void loadEmptySession(UUID sessionId) throws SessionServiceFault
	{
		try
		{
			try (LockedSession session = acquireSession(sessionId))
			{
				IServerSession sess = session.getSession();
				// Unlike loadSession, this call is not gated by the save/load feature check.
				session.setCurrentProject(sess.getProjectManager().createEmptyProject(null));
			}
		}
		catch (ProjectInitializationException e)
		{
			throw new SessionServiceFault(e, "failed to initialize empty project");
		}
	}
	
	@WebMethod(operationName = "loadEmptySession")
	public void loadEmptySession(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId)
		throws SessionServiceFault
	{
		loadEmptySession(parseSessionId(sessionId));
	}
	
	@WebMethod(exclude = true)
	public void setProjectSettings(UUID sessionId, ProjectSettings settings)
		throws SessionServiceFault
	{
		try
		{
			try (CallContext ctx = acquireCallContext(sessionId))
			{
				IProject project = ctx.getProject();
				// A disabled feature is a fault here, while getProjectSettings returns an empty
				// result instead.
				if (!isProjectSettingsSupportEnabled(ctx))
				{
					throw new SessionServiceFault("support for reading and writing of project settings is not available");
				}
				
				IProjectSettings pSettings = project.getProjectSettings();
				
				// Only non-null fields are written, so null means "leave unchanged". settings
				// itself must not be null.
				ProjectData psd = settings.projectData;
				if (psd != null)
				{
					String value;
					if ((value = psd.number) != null)
						pSettings.setProjectNumber(value);
					if ((value = psd.name) != null)
						pSettings.setProjectName(value);
					if ((value = psd.description) != null)
						pSettings.setDescription(value);
					if ((value = psd.personInCharge) != null)
						pSettings.setPersonInCharge(value);
					if ((value = psd.extRefNr) != null)
						pSettings.setExternalReferenceNumber(value);
					if ((value = psd.extRefText) != null)
						pSettings.setExternalReferenceText(value);
				}
				
				CustomerData pcd = settings.customerData;
				if (pcd != null)
				{
					// Customer and address fields are applied only when the settings object
					// implements the matching interface; otherwise they are skipped without error.
					ICustomerData csd = Util.gDynamicCast(ICustomerData.class, pSettings);
					String value;
					if (csd != null && (value = pcd.customerNumber) != null)
						csd.setCustomerNumber(value);
					IAddressData asd = Util.gDynamicCast(IAddressData.class, pSettings);
					if (asd != null)
					{
						if ((value = pcd.salutation) != null)
							asd.setSalutation(value);
						if ((value = pcd.firstName) != null)
							asd.setFirstName(value);
						if ((value = pcd.lastName) != null)
							asd.setLastName(value);
						if ((value = pcd.emailAddr) != null)
							asd.setEmailAddress(value);
						if ((value = pcd.company) != null)
							asd.setCompany(value);
						if ((value = pcd.organization) != null)
							asd.setOrganization(value);
						if ((value = pcd.streetAddr) != null)
							asd.setStreetAddress(value);
						if ((value = pcd.city) != null)
							asd.setCity(value);
						if ((value = pcd.stateOrProvince) != null)
							asd.setStateOrProvince(value);
						if ((value = pcd.cityCode) != null)
							asd.setCityCode(value);
						if ((value = pcd.poBox) != null)
							asd.setPostOfficeBox(value);
						if ((value = pcd.postalCode) != null)
							asd.setCityPostalCode(value);
						if ((value = pcd.poBoxPostalCode) != null)
							asd.setPOBoxPostalCode(value);
						if ((value = pcd.country) != null)
							asd.setCountry(value);
						if ((value = pcd.language) != null)
							asd.setLanguage(value);
						if ((value = pcd.phone) != null)
							asd.setWorkPhone(value);
						if ((value = pcd.fax) != null)
							asd.setFax(value);
					}
				}
			}
		}
		catch (ReadOnlyPropertyException e)
		{
			throw new SessionServiceFault(e, "project settings are read only");
		}
	}
	
	@WebMethod(operationName = "setProjectSettings")
	public void setProjectSettings(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "settings") @XmlElement(required = true) ProjectSettings demSettings)
		throws SessionServiceFault
	{
		setProjectSettings(parseSessionId(sessionId), demSettings);
	}
	
	@WebMethod(exclude = true)
	public ProjectSettings getProjectSettings(UUID sessionId)
		throws SessionServiceFault
	{
		try (CallContext ctx = acquireCallContext(sessionId))
		{
			IProject project = ctx.getProject();
			// With the feature disabled, an empty ProjectSettings is returned rather than a fault.
			ProjectSettings settings = new ProjectSettings();
			if (!isProjectSettingsSupportEnabled(ctx))
				return settings;
			
			IProjectSettings pSettings = project.getProjectSettings();
			
			ProjectData projectData = new ProjectData();
			settings.projectData = projectData;
			projectData.number = pSettings.getProjectNumber();
			projectData.name = pSettings.getProjectName();
			projectData.description = pSettings.getDescription();
			projectData.personInCharge = pSettings.getPersonInCharge();
			projectData.extRefNr = pSettings.getExternalReferenceNumber();
			projectData.extRefText = pSettings.getExternalReferenceText();
			
			// customerData is created by whichever interface check succeeds first and stays null
			// when the settings implement neither interface.
			CustomerData customerData = null; // allocated when needed
			
			ICustomerData csd = Util.gDynamicCast(ICustomerData.class, pSettings);
			if (csd != null)
			{
				if (customerData == null)
				{
					customerData = new CustomerData();
					settings.customerData = customerData;
				}
				customerData.customerNumber = csd.getCustomerNumber();
			}
			IAddressData asd = Util.gDynamicCast(IAddressData.class, pSettings);
			if (asd != null)
			{
				if (customerData == null)
				{
					customerData = new CustomerData();
					settings.customerData = customerData;
				}
				customerData.salutation = asd.getSalutation();
				customerData.firstName = asd.getFirstName();
				customerData.lastName = asd.getLastName();
				customerData.emailAddr = asd.getEmailAddress();
				customerData.company = asd.getCompany();
				customerData.organization = asd.getOrganization();
				customerData.streetAddr = asd.getStreetAddress();
				customerData.city = asd.getCity();
				customerData.stateOrProvince = asd.getStateOrProvince();
				customerData.cityCode = asd.getCityCode();
				customerData.poBox = asd.getPostOfficeBox();
				customerData.postalCode = asd.getCityPostalCode();
				customerData.poBoxPostalCode = asd.getPOBoxPostalCode();
				customerData.country = asd.getCountry();
				customerData.language = asd.getLanguage();
				customerData.phone = asd.getWorkPhone();
				customerData.fax = asd.getFax();
			}
			
			return settings;
		}
	}
	
	@WebMethod(operationName = "getProjectSettings")
	@XmlElement(required = true)
	public ProjectSettings getProjectSettings(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId)
		throws SessionServiceFault
	{
		return getProjectSettings(parseSessionId(sessionId));
	}
	
	@WebMethod(exclude = true)
	public void setProjectAppData(UUID sessionId, String appKey,
		List<String> psDataPathsAndValues)
		throws SessionServiceFault
	{
		try
		{
			try (CallContext ctx = acquireCallContext(sessionId))
			{
				IProject project = ctx.getProject();
				if (!isAppDataSupportEnabled(ctx))
				{
					throw new SessionServiceFault(
						"support for reading and writing of application specific project data is not available");
				}
				
				IProjectSettings projectSettings = project.getProjectSettings();
				int size = psDataPathsAndValues.size();
				List<Pair<AppDataAccess.Path, String>> pathsAndValues =
					new ArrayList<Pair<AppDataAccess.Path, String>>(size);
				AppDataAccess accessor = new AppDataAccess();
				// Each entry has the form path=value. The parser must stop right at the first '=',
				// and everything after it is the value, so "P=v=w" stores "v=w" and "P=" stores an
				// empty string.
				for (String sDataItem : psDataPathsAndValues)
				{
					CharacterIterator it = new StringCharacterIterator(sDataItem);
					try
					{
						AppDataAccess.Path path = accessor.parsePath(it);
						if (it.current() != '=')
							throw new ParseException("'=' expected", it.getIndex());
						// getIndex points at the '=', so adding 1 skips it.
						String value = sDataItem.substring(it.getIndex() + 1);
						pathsAndValues.add(new Pair<AppDataAccess.Path, String>(path, value));
					}
					catch (ParseException e)
					{
						throw new ArgumentException("data", e, "invalid path: %s", sDataItem);
					}
				}
				
				// Every entry is parsed before the app data element is fetched, so one malformed
				// entry leaves the stored data untouched.
				Element element = projectSettings.getAppData(appKey, true);
				for (Pair<AppDataAccess.Path, String> pathAndValue : pathsAndValues)
					accessor.set(element, pathAndValue.getFirst(), pathAndValue.getSecond());
			}
		}
		catch (ArgumentException e)
		{
			throw new SessionServiceFault(e, "invalid app data path");
		}
	}
	
	@WebMethod(operationName = "setProjectAppData")
	public void setProjectAppData(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "appKey") @XmlElement(required = true) String appKey,
		@WebParam(name = "data") List<String> psDataPathsAndValues)
		throws SessionServiceFault
	{
		setProjectAppData(parseSessionId(sessionId), appKey, psDataPathsAndValues);
	}
	
	@WebMethod(exclude = true)
	public List<String> getProjectAppData(UUID sessionId, String appKey, List<String> paths)
		throws SessionServiceFault
	{
		try
		{
			try (CallContext ctx = acquireCallContext(sessionId))
			{
				IProject project = ctx.getProject();
				List<AppDataAccess.Path> appDataPaths = new ArrayList<AppDataAccess.Path>(paths.size());
				AppDataAccess accessor = new AppDataAccess();
				// Paths are parsed before the feature check, so an invalid path faults even when
				// app data support is disabled.
				for (String sPath : paths)
				{
					try
					{
						appDataPaths.add(accessor.parsePath(sPath));
					}
					catch (ParseException e)
					{
						throw new ArgumentException("paths", e, "invalid path: %s", sPath);
					}
				}
				
				int size = appDataPaths.size();
				Element element;
				if (!isAppDataSupportEnabled(ctx))
					element = null;
				else
					element = project.getProjectSettings().getAppData(appKey, false);
				// The result length always equals the number of requested paths. Example: three
				// paths with no app data for the key give [null, null, null], an unmodifiable
				// list.
				if (element == null)
				{
					// one null value per requested path
					return Collections.nCopies(size, null);
				}
				List<String> appDataValues = new ArrayList<String>(size);
				// Values are returned in the order the paths were requested.
				for (AppDataAccess.Path appDataPath : appDataPaths)
					appDataValues.add(accessor.get(element, appDataPath));
				
				return appDataValues;
			}
		}
		catch (ArgumentException e)
		{
			throw new SessionServiceFault(e, "invalid app data path");
		}
	}
	
	@WebMethod(operationName = "getProjectAppData")
	@XmlElement(nillable = true)
	public List<String> getProjectAppData(
		@WebParam(name = "sessionId") @XmlElement(required = true) String sessionId,
		@WebParam(name = "appKey") @XmlElement(required = true) String appKey,
		@WebParam(name = "paths") List<String> paths)
		throws SessionServiceFault
	{
		return getProjectAppData(parseSessionId(sessionId), appKey, paths);
	}
	
	
	/**
	 * Gets servlet context path.
	 * 
	 * @return Context path.
	 */
	protected String getContextPath()
	{
		return "EAI/Session";
	}
	
	/**
	 * Allocates new instance of SessionServiceFault.
	 * 
	 * @param cause   Causing throwable. May be null.
	 * @param message Message string.
	 * 
	 * @return SessionServiceFault instance. Never null.
	 */
	@Override
	protected SessionServiceFault newWebServiceFault(Throwable cause, String message)
	{
		// Lets the base class create faults of this service's own fault type.
		return new SessionServiceFault(cause, message);
	}
	
	/**
	 * Provides thread-dependent log facility.
	 */
	protected LogFacility getLogFacility()
	{
		return LOG_FACILITY.get();
	}
	
	private boolean isAppDataSupportEnabled(CallContext ctx)
	{
		String feature = "egr.eai.ws.session.AppDataSupport";
		// The application-level answer is cached after its first check. The session property can
		// only switch the feature off: app enabled with session property false gives false, and
		// app disabled gives false whatever the session says.
		if (m_appDataSupportEnabled == null)
		{
			m_appDataSupportEnabled = Funcs.isFeatureEnabled(m_app, feature);
			if (!m_appDataSupportEnabled)
			{
				log(ctx.session).info("support for reading and writing of application specific project data is not available");
			}
		}
		return m_appDataSupportEnabled && !Funcs.isPropertyFalse(ctx.session, feature);
	}
	
	private boolean isProjectSettingsSupportEnabled(CallContext ctx)
	{
		String feature = "egr.eai.ws.session.ProjectSettingsSupport";
		// Same scheme as app data support: cached application flag, which a session property can
		// only turn off.
		if (m_projectSettingsSupportEnabled == null)
		{
			m_projectSettingsSupportEnabled = Funcs.isFeatureEnabled(m_app, feature);
			if (!m_projectSettingsSupportEnabled)
			{
				log(ctx.session).info("support for reading and writing of project settings is not available");
			}
		}
		return m_projectSettingsSupportEnabled && !Funcs.isPropertyFalse(ctx.session, feature);
	}
	
	private void checkSaveLoadEnabled(ISession session) throws SessionServiceFault
	{
		// Turns a disabled save/load feature into a fault, so callers stop before touching any
		// files.
		if (!isSaveLoadEnabled(session))
		{
			throw new SessionServiceFault(
				"support for saving and loading of sessions is not available");
		}
	}
	
	private boolean isSaveLoadEnabled(ISession session)
	{
		String feature = "egr.eai.ws.session.SaveLoad";
		if (m_saveLoadEnabled == null)
		{
			// Cached the same way as the other two flags. The feature name is also the session
			// property name checked below.
			m_saveLoadEnabled = Funcs.isFeatureEnabled(m_app, feature);
			if (!m_saveLoadEnabled)
			{
				log(session).info("support for saving and loading of sessions is not available");
			}
		}
		return m_saveLoadEnabled && !Funcs.isPropertyFalse(session, feature);
	}
	
	private static String toString(URI uri)
	{
		// Null becomes an empty string, so the SOAP overloads of getUploadURL, saveSession,
		// loadSession and resolveURIs never return null for a URL.
		return uri != null ? uri.toString() : "";
	}
	
} // SessionWebService
