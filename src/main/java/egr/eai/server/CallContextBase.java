package egr.eai.server;

import egr.eai.basket.IBasket;
import egr.eai.exceptions.ArgumentException;
import egr.eai.project.IProject;
import egr.eai.project.IProjectManager;
import egr.generic.ObjectKey;

/**
 * Provides a base class for implementation of <i>CallContext</i> classes. A <i>CallContext</i> object provides access
 * to session objects like the current project and the output basket.
 * 
 * @param <FaultType> specifies the project-specific <i>Exception</i> class used for reporting fatal errors encountered
 * when initializing a <i>CallContext</i> object or during execution of a service method.
 */
public abstract class CallContextBase<FaultType extends Exception> implements AutoCloseable
{
   /**
    * Creates a new <i>CallContextBase</i> object for the specified locked session.
    * 
    * @param lockedSession an object representing a locked session
    */
   public CallContextBase(LockedSession lockedSession)
   {
      // The session and context are read once here, so lockedSession must not be null and later
      // changes to the lock's context are not seen.
      this.lockedSession = lockedSession;
      this.session = lockedSession.getSession();
      this.sessionContext = lockedSession.getSessionContext();
   }

   /**
    * Releases all resources held by this <i>CallContextBase</i> instance. In particular, the session lock held by this
    * object is released as well.<br>
    * All <i>CallContextBase</i> objects must be closed.
    */
   @Override
   public void close()
   {
      // Releases the session lock; the session fields stay set but must not be used after this.
      this.lockedSession.close();
   }

   /** the session locked for this <i>CallContextBase</i> */
   public final LockedSession lockedSession;
   /** the current session */
   public final IServerSession session;
   /** the current session context */
   public final ISessionContext sessionContext;

   /**
    * @return the project associated with this <i>CallContextBase</i> instance.
    */
   public IProject getProject() throws FaultType
   {
      // The project is resolved on first use and cached for the life of this context.
      IProject project = this.m_project;

      if (project == null)
      {
         IProjectManager projectManager = this.session.getProjectManager();
         ObjectKey projectKey = this.getProjectKey();

         // A null key, which is also the result when there is no session context, falls back to
         // the session's current project.
         if (projectKey == null)
         {
            try
            {
               project = projectManager.getCurrentProject();
            }
            catch (IllegalStateException e)
            {
               // Wraps the IllegalStateException in the subclass's fault type, so callers see one
               // exception type.
               throw this.newCallContextFault(e, "no current project");
            }
         }
         else
         {
            try
            {
               project = projectManager.getProject(projectKey);
            }
            catch (ArgumentException e)
            {
               // A key the project manager does not know becomes a fault rather than an
               // ArgumentException.
               throw this.newCallContextFault(e, "session context: unknown project key");
            }
         }

         this.m_project = project;
      }

      return project;
   }

   /**
    * @return the basket associated with this <i>CallContextBase</i> instance.
    */
   public IBasket getBasket() throws FaultType
   {
      IBasket basket = this.m_basket;

      if (basket == null)
      {
         // May throw the same faults as getProject; the basket is cached only after a project was
         // found.
         IProject project = this.getProject();
         basket = project.getBasket();
         this.m_basket = basket;
      }

      return basket;
   }

   /**
    * Creates an <i>Exception</i> object representing an initialization or execution fault for a call context.
    * 
    * @param cause the exception that caused the fault
    * @param msg a message describing the error condition
    * @return the newly created exception object
    */
   protected abstract FaultType newCallContextFault(Throwable cause, String msg);

   private ObjectKey getProjectKey()
   {
      // A context without a session context behaves like one that has no project key.
      return (this.sessionContext != null ? this.sessionContext.getProjectKey() : null);
   }

   private IProject m_project;
   private IBasket m_basket;
}
