package egr.eai.server;

/**
 * Callers of an {@code ISessionManager} must follow a strict locking protocol. Each call must
 * <ol>
 * <li>Acquire a lock for one specific session</li>
 * <li>Perform the call using the locked session </li>
 * <li>Release the lock held for the session</li>
 * </ol>
 * A caller requesting a session lock before a session lock previously acquired by it has been released violates this
 * protocol, which causes an exception of type {@code RecursiveSessionLockException} to be thrown.
 */
public class RecursiveSessionLockException extends SessionLockException
{
   /**
    * Creates a new {@code RecursiveSessionLockException} object.
    * 
    */
   public RecursiveSessionLockException(String msg)
   {
      // Carries only a message; it is thrown for a nested lock request by the same caller.
      super(msg);
   }

   private static final long serialVersionUID = -356268946714506190L;
}
