package egr.eai.server;

import egr.eai.exceptions.ArgumentException;
import egr.generic.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The interface for a session state change listener registered with an {@code ISessionManager}.<br>
 */
public interface ISessionManagerListener
{
   /**
    * Notifies a listener of an impending session open operation. This allows a registered listener to reject the
    * operation.<br>
    * 
    * @throws ArgumentException if the arguments supplied by the client are invalid
    * @throws SessionOpenDeniedException if a session open operation is not allowed by a listener
    */
   @SuppressWarnings("unused")
   public default void aboutToOpenSession(UUID sessionId, List<Pair<String, String>> startupProperties)
      throws ArgumentException, SessionOpenDeniedException
   {}

   /** Notifies a listener that a session has been opened successfully. */
   @SuppressWarnings("unused")
   public default void sessionOpened(IServerSession session)
   {}

   /** Notifies a state change listener of an impending session close operation. */
   @SuppressWarnings("unused")
   public default void aboutToCloseSession(IServerSession session)
   {}

   /**
    * Notifies a state change listener of a previous session close.
    * 
    * @param sessionId the id of the removed session
    */
   @SuppressWarnings("unused")
   public default void sessionClosed(UUID sessionId)
   {}

   /**
    * Notifies a state change listener of an impending session suspend operation.<br>
    * 
    * @param session the session to be suspended
    * @return {@code true} unless a suspend operation should be aborted
    */
   @SuppressWarnings("unused")
   public default boolean aboutToSuspendSession(IServerSession session)
   {
      // Returning true by default means a listener that does not override this never blocks a
      // suspend. Any listener returning false aborts the operation.
      return true;
   }

   /**
    * Notifies a state change listener of a previous session suspend.<br>
    * 
    * @param sessionId id of the affected session
    */
   @SuppressWarnings("unused")
   public default void sessionSuspended(UUID sessionId)
   {}

   /**
    * Notifies a state change listener of a previous session re-activation.<br>
    * 
    * @param session affected session
    */
   @SuppressWarnings("unused")
   public default void sessionResumed(IServerSession session)
   {}

   /**
    * @param sessionProperties session properties supplied by client
    * @return the (additional) properties that should be used to configure this session on session open 
    */
   @SuppressWarnings("unused")
   public default Map<String, String> getStartupProperties(UUID sessionId,
      List<Pair<String, String>> sessionProperties) 
   {
      // By default a listener adds no startup properties. Collections.emptyMap is immutable, so
      // callers merging properties must copy it rather than add to it.
      return Collections.emptyMap();
   }
}
