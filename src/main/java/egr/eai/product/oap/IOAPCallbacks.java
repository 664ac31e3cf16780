/*
 * Callbacks registered with an OAP manager. They answer per-object queries for article keys,
 * proxies, variant codes and connectivity, resolve object definitions and execute actions.
 */
package egr.eai.product.oap;

import egr.eai.ofml.oap.Action;
import egr.eai.ofml.oap.OAPContext;
import egr.eai.ofml.oap.ObjectDefinition;

import java.util.List;

/**
 * Callback functions to invoke from the OAPManager.
 */
public interface IOAPCallbacks
{
	//------------------------------------------------------------------------------
	// Interface
	//------------------------------------------------------------------------------
	ArticleKey					getArticleKey		( String objId );
	IOFMLArticleProxy			getOFMLArticleProxy	( String objId );
	String						getPropVarCode		( String objId );
	/**
	 * Returns a boxed Boolean, so callers must allow for null as well as true or false.
	 */
	Boolean						isConnected			( String objId1, String objId2 );
	List<String>				resolveObjectDefinition
														( OAPContext ctxt, ObjectDefinition objDef );
	ActionResult				executeAction		( Action action, ActionContext ctxt );
}
