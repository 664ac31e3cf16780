/*
 * Exception used by IActionValidator.check and IOAPManager.processAction to reject an OAP action;
 * every constructor forwards unchanged to ProductException.
 */
package egr.eai.product.oap;

import egr.eai.product.ProductException;

public class InvalidOAPActionException extends ProductException
{
	//##############################################################################
	// Implementation
	//##############################################################################
	private static final long serialVersionUID = -7060885825125033710L;

	//------------------------------------------------------------------------------
	// Interface
	//------------------------------------------------------------------------------
	public					InvalidOAPActionException
											( String msg )
	{
		super( msg );
	}
	/**
	 * A lone message argument binds to the single-String constructor, since Java considers varargs
	 * overloads last; this one applies once format arguments follow.
	 */
	public					InvalidOAPActionException
											( String msg, Object... args )
	{
		super( msg, args );
	}
	public					InvalidOAPActionException
											( Throwable cause, String msg )
	{
		super( cause, msg );
	}
	public					InvalidOAPActionException
											( Throwable cause, String msg, Object... args )
	{
		super( cause, msg, args );
	}
}
