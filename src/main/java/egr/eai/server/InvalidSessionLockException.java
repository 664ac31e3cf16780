package egr.eai.server;

/**
 * Callers of an {@code ISessionManager} must follow a strict locking protocol. Each call must
 * <ol>
 * <li>Acquire a lock for one specific session</li>
 * <li>Perform the call using the locked session </li>
 * <li>Release the lock held for the session</li>
 * </ol>
 * A violation of this locking protocol causes an exception of type {@code InvalidSessionLockException}.
 */
public class InvalidSessionLockException extends SessionLockException
{
   /**
    * Creates a new {@code InvalidSessionLockException} object.
    * 
    */
   public InvalidSessionLockException(String msg)
   {
      // Carries only a message and no cause.
      super(msg);
   }

   private static final long serialVersionUID = -356268946714506190L;
}
