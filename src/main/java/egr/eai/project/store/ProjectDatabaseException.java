/*
 * Exception for failures of the project database at the SQL level. A cause, when given, must be a
 * non-null SQLException, and getCause returns it with that narrower type. Two flags, logic error
 * and transient, start as false and can only be changed by subclasses through protected final
 * setters. isLogicError overrides a method inherited from ProjectStoreException.
 */
package egr.eai.project.store;

import egr.generic.NullArgumentException;

import java.sql.SQLException;

/*
 * Base class of all exceptions thrown by the project database indicating
 * an error on the SQL level.
 */

public class ProjectDatabaseException extends ProjectStoreException {

	private static final long serialVersionUID = 628234304888137018L;

	/********************************************************************************************
	 *                                        MEMBER VARIABLES
	 ********************************************************************************************/
	
	private boolean m_logicError;
	
	/**
	 * Both flags stay false unless a subclass sets them.
	 */
	private boolean m_transient;

	
	/********************************************************************************************
	 *                                        CONSTRUCTORS
	 ********************************************************************************************/
	
	public ProjectDatabaseException(final String msg) { super(msg); }
	/**
	 * The message-only constructors set no cause, so getCause returns null for these instances.
	 */
	public ProjectDatabaseException(final String fmt, final Object... args) { super(fmt, args); }
	
	/**
	 * checkCause runs while the super arguments are evaluated, so a null SQLException fails before
	 * the base constructor runs.
	 */
	public ProjectDatabaseException(final SQLException cause, final String msg) { super(checkCause(cause), msg); }
	public ProjectDatabaseException(final SQLException cause, final String fmt, final Object... args) { super(checkCause(cause), fmt, args); }

	/**
	 * The constructors accept only an SQLException as cause, so the cast narrows the type to that;
	 * casting null is allowed and also returns null.
	 */
	@Override
	public SQLException getCause() { return (SQLException) super.getCause(); }
	
	/********************************************************************************************
	 *                                         GETTER METHODS
	 ********************************************************************************************/
	
	@Override
	public final boolean isLogicError() { return m_logicError; }
	
	/**
	 * Declared here, not inherited; it reports the value last passed to setTransient.
	 */
	public final boolean isTransient() { return m_transient; }
	
	/********************************************************************************************
	 *                                         SETTER METHODS
	 ********************************************************************************************/
	
	protected final void setLogicError(final boolean logicError) { m_logicError = logicError; }
	/**
	 * Final, so subclasses can set the flag but cannot change how it is stored or read.
	 */
	protected final void setTransient( final boolean trans) { m_transient = trans; }
	
	/********************************************************************************************
	 *                                        PRIVATE METHODS
	 ********************************************************************************************/
	
	private static SQLException checkCause(final SQLException cause)
	{
		// A null cause fails with NullArgumentException naming "cause", instead of producing an
		// exception whose cause is missing.
		if( cause == null )
			throw new NullArgumentException("cause");
		return cause;
	}
}
