/*
 * Extends an OAP action context with a target object list, a no-side-effects flag and an expected
 * method-call result type. Setters replace these values, and clone() copies them together with the
 * base context through a private copy constructor. The success, failure and notResponsible helpers
 * wrap the current object list into an ActionResult with the matching state.
 */
package egr.eai.product.oap;

import egr.eai.ofml.oap.Action;
import egr.eai.ofml.oap.DefaultOAPContext;
import egr.eai.ofml.oap.OAPContext;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.Collection;
import java.util.List;

/**
 * Extended OAP action context with external information required by the OAP logic.
 */
public final class ActionContext extends DefaultOAPContext
{
	//##############################################################################
	// Implementation
	//##############################################################################
	private ImmutableList<String>	m_objects = Immutable.emptyList();
	private boolean					m_assumeNoSideEffects = false;
	/**
	 * Stays null until setMethodCallResultType is called, and the setter accepts null as well.
	 */
	private Class<?>				m_mcResultType;

	//------------------------------------------------------------------------------
	// Constructor
	//------------------------------------------------------------------------------
	public ActionContext
									( String self )
	{
		super( self );
	}
	/**
	 * Only the base context is taken from other. Even when other is an ActionContext, the object
	 * list, side-effect flag and result type start at their defaults, because the copying
	 * constructor is private.
	 */
	public ActionContext
									( OAPContext other )
	{
		super( other );
	}
	private ActionContext
									( ActionContext other )
	{
		super( other );
		// m_objects is an ImmutableList, so the clone can share the same reference with the
		// original.
		m_objects = other.m_objects;
		m_assumeNoSideEffects = other.m_assumeNoSideEffects;
		m_mcResultType = other.m_mcResultType;
	}

	//------------------------------------------------------------------------------
	// Implement Cloneable
	//------------------------------------------------------------------------------
	@Override
	public ActionContext			clone				( )
	{
		return new ActionContext( this );
	}

	//------------------------------------------------------------------------------
	// Interface
	//------------------------------------------------------------------------------
	public List<String>				getObjects			( )
	{
		return m_objects;
	}
	public void						setObjects			( Collection<String> objects )
	{
		if( objects == null )
			throw new NullArgumentException( "objects" );
		if( objects.stream().anyMatch( s -> s == null ) )
			throw new NullArgumentException( "objects[]" );
		// Both checks run before the assignment, so a rejected collection leaves the previous
		// object list in place.
		m_objects = Immutable.copy( objects );
	}
	public boolean					getAssumeNoSideEffects
															( )
	{
		return m_assumeNoSideEffects;
	}
	public void						setAssumeNoSideEffects
															( boolean noSideEffects )
	{
		m_assumeNoSideEffects = noSideEffects;
	}
	public Class<?>					getMethodCallResultType
															( )
	{
		return m_mcResultType;
	}
	public void						setMethodCallResultType
															( Class<?> type )
	{
		m_mcResultType = type;
	}
	public ActionResult				success				( Action action )
	{
		// setObjects replaces the field rather than altering the list, so a later setObjects call
		// does not change the list handed over here.
		return new ActionResult( ActionState.Success, action, getObjects() );
	}
	public ActionResult				failure				( Action action )
	{
		return new ActionResult( ActionState.Failure, action, getObjects() );
	}
	public ActionResult				notResponsible		( Action action )
	{
		return new ActionResult( ActionState.NotResponsible, action, getObjects() );
	}
}
