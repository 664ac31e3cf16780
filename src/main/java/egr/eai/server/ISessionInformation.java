package egr.eai.server;

import egr.generic.Timestamp;

import java.time.Duration;
import java.util.UUID;

/**
 * Both timeouts are counted from getLastKeepAliveTime, while getLastAccessTime follows lock
 * acquisition and release.
 */
public interface ISessionInformation
{
   /**
    * @return the session id
    */
   public UUID getSessionId();

   /**
    * @return the interval that causes a session close operation after the last keep alive message has been received (if
    *       a close is requested explicitly the session is removed immediately). <br>
    */
   public Duration getCloseTimeout();

   /**
    * @return the interval that causes a session suspend operation after the last keep alive message has been received.
    *       <br>
    */
   public Duration getSuspendTimeout();

   /** Returns the session's current state. */
   public SessionState getState();

   /**
    * @return the time of the last "keep alive message" received
    */
   public Timestamp getLastKeepAliveTime();

   /**
    * @return the time of the latest session lock (or lock release) operation
    */
   public Timestamp getLastAccessTime();
}
