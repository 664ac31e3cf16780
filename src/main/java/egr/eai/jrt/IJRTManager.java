package egr.eai.jrt;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.ofml.ContextNotFoundException;
import egr.eai.ofml.InvalidResultException;
import egr.eai.ofml.OFMLRuntimeError;
import egr.eai.ofml.OFMLRuntimeException;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.app.IApplicationCallback;
import egr.eai.util.CatalogId;

import java.util.Set;

/**
 * JRT manager.
 *
 *
 */
public interface IJRTManager
{

	/**
	 * Add a global application callback object.
	 * 
	 * @param callback		The callback object to add.
	 */
	void addSystemCallback(IApplicationCallback callback);

	/**
	 * Remove a global application callback object.
	 * 
	 * @param callback		The callback object to remove.
	 */
	void removeSystemCallback(IApplicationCallback callback);

	/**
	 * Resets all configuration to the default values.
	 */
	void resetConfiguration();

	/**
	 * Get the JRT context for the specified context id.
	 *
	 * @param contextId		The OFML context id to get the JRT context for.
	 *
	 * @return The JRT context for the specified OFML context.
	 *
	 * @throws ContextNotFoundException		If the OFML context doesn't exist.
	 */
	IJRTContext getContext(String contextId)
		throws
		ContextNotFoundException;

	/**
	 * Create a JRT context for a given catalog and make it available for the application.
	 *
	 * @param catalogId		The catalog to choose the scripts from.
	 *
	 * @return		The context with the sources from the specified catalog.
	 *
	 * @throws DataRegistrationException		If a required library package is missing.
	 * @throws OFMLRuntimeException				If any error occurred during initialization.
	 * @throws OFMLRuntimeError				If a coding error occurred during initialization.
	 * @throws InvalidResultException			If any script result has an invalid type.
	 */
	IJRTContext getContext(CatalogId catalogId)
		throws
		DataRegistrationException,
		OFMLRuntimeException,
		OFMLRuntimeError,
		InvalidResultException;

	/**
	 * Create a JRT context for a given set of catalogs
	 * and make it available in the application.
	 *
	 * @param catalogIds		The catalogs to choose the scripts from.
	 *
	 * @return		The context with the sources from the specified catalogs.
	 */
	IJRTContext getContext(Set<CatalogId> catalogIds);

	/**
	 * Get the JRT context using the sources that the specified object path belongs to.
	 *
	 * @param path		The OFML object to get the context for.
	 *
	 * @return		The context with the sources that the specified object belongs to.
	 *
	 * @throws ObjectNotFoundException		If the specified object path cannot be resolved.
	 */
	IJRTContext getContext(ObjectPath path)
		throws
		ObjectNotFoundException;
}
