package egr.eai.gf;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.fapi.FApiException;
import egr.eai.fapi.FApiShellException;
import egr.eai.ofml.ContextNotFoundException;
import egr.eai.ofml.ContextSelectionException;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.app.IApplicationCallback;
import egr.eai.ofml.xoi.DebugSettings;
import egr.eai.util.CatalogId;
import egr.generic.DispRef;

import java.util.Set;

/**
 * Keeps the FApi contexts. They can be looked up by name, by catalog ID, by a set of catalog IDs
 * or by object path, and new private contexts can be created. getPlanningContext declares
 * OperationNotSupportedException, and hasPlanningContext can be checked before calling it.
 * newPrivateContext returns its context wrapped in a DispRef.
 */
public interface IGFManager
{
  /**
   * Registers an application callback with the manager. To remove it later, pass the same instance
   * to removeSystemCallback.
   */
  void addSystemCallback(IApplicationCallback applicationCallback);

  /**
   * Takes the instance that was passed to addSystemCallback.
   */
  void removeSystemCallback(IApplicationCallback applicationCallback);

  /**
   * Check whether the manager has a configuration. If the user has cancelled the out of
   * box configuration dialog box then this method returns {@code false}.
   * 
   * @return The configuration availability flag.
   */
  boolean isConfigurationAvailable();
  
  /**
   * Reset the planner configuration to its default settings.
   */
  void resetConfiguration() throws DataRegistrationException, FApiException, FApiShellException;

  /**
   * Get an IFApi context having the given context name.
   * 
   * @param name The context name.
   * @return The FApi context.
   */
  IGFContext getContext(String name) throws ContextNotFoundException;

  /**
   * Get an iFramework context for a catalog ID. If the data required by the catalog ID is not
   * available in an existing context then this method must create appropriate new context.
   * 
   * @param catalogId The catalog ID.
   * 
   * @return New IFApi context.
   */
  IGFContext getContext(CatalogId catalogId) throws DataRegistrationException, FApiException, FApiShellException;

  /**
   * Get an iFramework context for a set of catalog ID. If the data required by the catalog IDs is not
   * available in an existing context then this method must create appropriate new context.
   * 
   * @param ids The catalog IDs.
   * 
   * @return New IFApi context.
   */
  IGFContext getContext(Set<CatalogId> ids) throws ContextSelectionException, DataRegistrationException, FApiException, FApiShellException;

  /**
   * Return the context where the given path is defined. This is either a public or a private context.
   * 
   * @param path The object path.
   * @return The context.
   */
  IGFContext getContext(ObjectPath path) throws ObjectNotFoundException;

  /**
   * Create a new private context. This is necessary as soon as a planning context is
   * activated with the given context.
   * 
   * @return New private context.
   */
  DispRef<? extends IGFContext> newPrivateContext() throws DataRegistrationException, FApiException, FApiShellException;

  /**
   * Check whether there is a planning context.
   *  
   * @return The planning context availability flag.
   */
  boolean hasPlanningContext();

  /**
   * Get the currently active planning context.
   *
   * @return The current planning context.
   */
  IGFContext getPlanningContext() throws OperationNotSupportedException;

  /**
   * Set or reset the debug settings.
   *
   * @param settings New debug settings or <code>null</code>.
   */
  void setDebugSettings(DebugSettings settings);
}
