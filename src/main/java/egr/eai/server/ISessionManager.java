package egr.eai.server;

import egr.eai.basket.BasketInitializationException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.LocaleInitializationException;
import egr.eai.fw.IPropertyDef;
import egr.eai.fw.IService;
import egr.eai.fw.StartupFileException;
import egr.eai.fw.fscache.FileCacheConfigurationException;
import egr.eai.fw.licensing.LicenseManagementException;
import egr.eai.project.ProjectInitializationException;
import egr.generic.Pair;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * SessionManager controls the life cycle of sessions created in this server environment.
 */
public interface ISessionManager extends IService
{
   /**
    * @return the limit on the number of concurrently open sessions
    */
   public int getMaxConcurrentSessionCount();

   /**
    * @return the current number of open sessions
    */
   public int getOpenSessionCount();

   /**
    * @return the current number of active sessions
    */
   public int getActiveSessionCount();

   /**
    * @return the interval that causes a session close operation after the last keep alive message has been received (if
    *       a close is requested explicitly the session is removed immediately). <br>
    */
   public Duration getSessionTimeout();

   /**
    * @return the interval that causes a session suspend operation after the last keep alive message has been received.
    *       <br>
    */
   public Duration getSessionSuspendTimeout();

   /**
    * Opens a new session.<br>
    * 
    * @param args Startup arguments passed for this session (probably supplied by the client)
    * @return the open session's id
    * @throws ArgumentException if the arguments supplied in the "args" parameter are invalid
    * @throws SessionOpenDeniedException if creation of a session is denied
    * @throws LicenseManagementException if the features required to initiate the session are not available or cannot be
    *       acquired
    * @throws StartupFileException on error loading the session's startup file
    * @throws SessionInitializationException if a session object cannot be created
    * @throws LocaleInitializationException if a session's locale cannot be initialized
    * @throws ProjectInitializationException if a session's project cannot be initialized
    */
   public UUID openSession(List<Pair<String, String>> args) throws SessionLimitException, ArgumentException,
      SessionOpenDeniedException, LicenseManagementException, StartupFileException, SessionInitializationException,
      LocaleInitializationException, FileCacheConfigurationException, DataRegistrationException,
      BasketInitializationException, ProjectInitializationException;

   /**
    * Explicitly closes the specified session identified by id.<br>
    * 
    * @param sessionId the session id
    */
   public void closeSession(UUID sessionId);

   /**
    * Resets the session's timeout counter causing it to stay valid for at least another <i>session timeout</i>
    * interval.<br>
    * 
    * @param sessionId the session id
    */
   public boolean keepAlive(UUID sessionId);

   /**
    * Passes the specified messages to the session identified by <i>sessionId</i>.<br>
    * 
    * @param sessionId the id of the session the messages belong to
    * @param messages the messages to process
    * @return the result of the request
    */
   public SendMessageResult sendMessage(UUID sessionId, List<ClientMessage> messages);

   /**
    * Returns information for the specified session.<br>
    * 
    * @param sessionId the requested session's id
    * @param callerTimeout specifies the interval after which waiting for access to a session times-out
    * @throws UnknownSessionException if no session with the specified id exists
    */
   public ISessionInformation getSessionInformation(UUID sessionId,
      Duration callerTimeout) throws UnknownSessionException;

   /**
    * Acquires the specified session. If the session is suspended it is re-activated as well.<br>
    * 
    * @param sessionId the caller's session id
    * @return the locked session
    * @throws UnknownSessionException if no session with the specified id exists
    * @throws SessionResumeException if resuming a suspended session failed during this call
    */
   public LockedSession acquireSession(UUID sessionId) throws UnknownSessionException, SessionResumeException;

   /**
    * Tries to acquire the specified session without waiting for an existing lock to be released explicitly.<br>
    * 
    * @param sessionId the caller's session id
    * @return the locked session or {@code null} if the session could not be acquired
    * @throws UnknownSessionException if no session with the specified id exists
    */
   public LockedSession tryAcquireActiveSession(UUID sessionId) throws UnknownSessionException;

   /**
    * Returns the specified session. This does not require that the client follow the rules for locking sessions.<br>
    * 
    * @param sessionId the caller's session id
    * @throws UnknownSessionException if no session with the specified id exists
    */
   public IServerSession getSession(UUID sessionId) throws UnknownSessionException;

   /**
    * @return the session property definitions
    */
   public Map<String, ? extends IPropertyDef<?>> getSessionPropertyDefinitions();

   /** Adds the specified state change listener. */
   public void addListener(ISessionManagerListener listener);

   /** Removes the specified state change listener. */
   public void removeListener(ISessionManagerListener listener);
}
