/*
 * Validation hook for an OAP action that can be passed to IOAPManager.processAction; check rejects
 * an action by throwing InvalidOAPActionException.
 */
package egr.eai.product.oap;

import egr.eai.ofml.oap.Action;

public interface IActionValidator
{
	//------------------------------------------------------------------------------
	// Interface
	//------------------------------------------------------------------------------
	void						check				( Action action ) throws InvalidOAPActionException;
}
