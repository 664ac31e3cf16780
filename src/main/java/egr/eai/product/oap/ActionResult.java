/*
 * Holds the outcome of one OAP action. The action identifier, state, action data and affected
 * object identifiers are fixed at construction. Method-call results, a reference object, a new
 * position and rotation, and lists of added, removed, moved and updated basket items are filled in
 * afterwards through setters. Lists are held as ImmutableList values, and the four item setters
 * share one null check.
 */
package egr.eai.product.oap;

import egr.eai.basket.BItemId;
import egr.eai.ofml.oap.Action;
import egr.eai.types.Vector3;
import egr.eai.types.Versor;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.Collection;
import java.util.List;

/**
 * Result of handling an OAP action.
 */
public final class ActionResult
{
	//##############################################################################
	// Implementation
	//##############################################################################
	private final String				m_id;
	private final ActionState			m_state;
	private final Action				m_data;
	private final ImmutableList<String>	m_objects;
	/**
	 * Starts empty, so an action whose results were never set yields an empty list rather than
	 * null.
	 */
	private ImmutableList<Object>		m_methodCallResults = Immutable.emptyList();
	/**
	 * Defaults to the empty string, and setReferenceObject rejects null, so this field is never
	 * null.
	 */
	private String						m_refObject = "";
	/**
	 * Position and rotation have no default and no null check, so both stay null unless set, and a
	 * setter may store null again.
	 */
	private Vector3						m_newObjectPosition;
	private Versor						m_newObjectRotation;
	private ImmutableList<BItemId>		m_addedItems = Immutable.emptyList();
	private ImmutableList<BItemId>		m_removedItems = Immutable.emptyList();
	private ImmutableList<BItemId>		m_movedItems = Immutable.emptyList();
	private ImmutableList<BItemId>		m_updatedItems = Immutable.emptyList();

	//------------------------------------------------------------------------------
	// Disabled or failed action constructor
	//------------------------------------------------------------------------------
	public ActionResult
									( String id, ActionState state )
	{
		if( id == null )
			throw new NullArgumentException( "id" );
		// Only these two states carry no Action. For example, ActionState.Success throws
		// IllegalArgumentException here, and a null state fails the same test and is rejected here
		// too.
		if( (state != ActionState.Disabled) && (state != ActionState.Failure) )
			throw new IllegalArgumentException( "state: must be 'Disabled' or 'Failure'" );

		m_id = id;
		m_state = state;
		// Results built through this constructor return null from getActionData; the id is their
		// only link to the action.
		m_data = null;
		m_objects = Immutable.emptyList();
	}
	//------------------------------------------------------------------------------
	// Action result constructor
	//------------------------------------------------------------------------------
	public ActionResult
									( ActionState state, Action data, Collection<String> objects )
	{
		if( state == null )
			throw new NullArgumentException( "state" );
		if( data == null )
			throw new NullArgumentException( "data" );
		if( objects == null )
			throw new NullArgumentException( "objects" );
		if( objects.stream().anyMatch( s -> s == null ) )
			throw new NullArgumentException( "objects[]" );

		// The identifier comes from the action itself, which keeps getActionId consistent with
		// getActionData for results built here.
		m_id = data.getId();
		m_state = state;
		m_data = data;
		m_objects = Immutable.copy( objects );
	}

	//------------------------------------------------------------------------------
	// Interface
	//------------------------------------------------------------------------------
	public String					getActionId()
	{
		return m_id;
	}
	public Action					getActionData()
	{
		return m_data;
	}
	public ActionState				getState()
	{
		return m_state;
	}
	public List<String>				getObjects()
	{
		return m_objects;
	}
	public List<Object>				getMethodCallResults( )
	{
		return m_methodCallResults;
	}
	public void						setMethodCallResults( List<Object> mcResults )
	{
		// Unlike the item setters, this setter performs no null check on the list or its elements
		// before Immutable.copy.
		m_methodCallResults = Immutable.copy( mcResults );
	}
	public String					getReferenceObject()
	{
		return m_refObject;
	}
	public void						setReferenceObject( String refObj )
	{
		if( refObj == null )
			throw new NullArgumentException( "refObj" );
		m_refObject = refObj;
	}
	public Vector3					getNewObjectPosition()
	{
		return m_newObjectPosition;
	}
	public void						setNewObjectPosition( Vector3 newObjPos )
	{
		m_newObjectPosition = newObjPos;
	}
	public Versor					getNewObjectRotation()
	{
		return m_newObjectRotation;
	}
	public void						setNewObjectRotation( Versor newObjRot )
	{
		m_newObjectRotation = newObjRot;
	}
	public List<BItemId>			getAddedItems		( )
	{
		return m_addedItems;
	}
	public void						setAddedItems		( Collection<BItemId> items )
	{
		m_addedItems = validateArg( items );
	}
	public List<BItemId>			getRemovedItems		( )
	{
		return m_removedItems;
	}
	public void						setRemovedItems		( Collection<BItemId> items )
	{
		m_removedItems = validateArg( items );
	}
	public List<BItemId>			getMovedItems		( )
	{
		return m_movedItems;
	}
	public void						setMovedItems		( Collection<BItemId> items )
	{
		m_movedItems = validateArg( items );
	}
	public List<BItemId>			getUpdatedItems		( )
	{
		return m_updatedItems;
	}
	public void						setUpdatedItems		( Collection<BItemId> items )
	{
		m_updatedItems = validateArg( items );
	}
	private static ImmutableList<BItemId>
									validateArg			( Collection<BItemId> items )
	{
		if( items == null )
			throw new NullArgumentException( "items" );
		// A single null element rejects the whole collection, so the target item list keeps its
		// previous contents.
		if( items.stream().anyMatch( id -> (id == null) ) )
			throw new NullArgumentException( "items[]" );
		return Immutable.copy( items );
	}
}
