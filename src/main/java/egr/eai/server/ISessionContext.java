package egr.eai.server;

import egr.generic.ObjectKey;

import java.util.UUID;

/**
 * The interface for session-related call context objects.<br>
 */
public interface ISessionContext
{
   /**
    * @return the context id; this id uniquely identifies the call context instance
    */
   public UUID getContextId();

   /**
    * @return the associated session id
    */
   public UUID getSessionId();

   /**
    * @return the project key
    */
   public ObjectKey getProjectKey();

   /**
    * Sets the project key.<br>
    * 
    * @param projKey the project key to set
    * @throws UnsupportedOperationException by default
    */
   default void setProjectKey(ObjectKey projKey)
   {
      // Contexts that let callers switch projects must override this. A null project key makes
      // CallContextBase use the session's current project.
      throw new UnsupportedOperationException();
   }
}
