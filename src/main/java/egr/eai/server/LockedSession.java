package egr.eai.server;

import egr.eai.project.IProject;
import egr.generic.Timestamp;

import java.util.List;

/**
 * Represents a lock held on an {@code IServerSession} object.<br>
 */
public abstract class LockedSession implements AutoCloseable
{
   /**
    * Creates a new {@code LockedSession} object.<br>
    */
   protected LockedSession()
   {}

   /**
    * Releases the resource held by this {@code LockedSession} (i.e. a lock to the session).
    */
   @Override
   public abstract void close();

   /**
    * @return the locked session instance
    */
   public abstract IServerSession getSession();

   /**
    * @return the session context of the current call
    */
   public abstract ISessionContext getSessionContext();

   /**
    * Requests suspension of this session.<br>
    */
   public abstract void triggerSuspend();

   /** Returns the time of the last access to this session. */
   public abstract Timestamp getTimeOfLastAccess();

   /**
    * Creates a new {@code ISessionContext} instance.<br>
    * 
    * @return a new {@code ISessionContext} instance
    */
   public abstract ISessionContext newSessionContext();

   /**
    * Releases all objects maintained for the session context of this lock.
    */
   public abstract void disposeSessionContext();

   /** Returns a list of all session contexts created and not yet disposed for the session of this lock. */
   public abstract List<? extends ISessionContext> getAllSessionContexts();

   /**
    * Sets the current project of the locked session.
    * 
    * @param project the project to set
    */
   public abstract void setCurrentProject(IProject project);

}
