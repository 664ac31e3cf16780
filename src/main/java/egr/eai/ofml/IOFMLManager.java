package egr.eai.ofml;

import egr.eai.basket.IDefaultCurrency;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.gf.DCCMode;
import egr.eai.ofml.xoi.DebugSettings;
import egr.eai.product.catalog.ICatalogNode;
import egr.eai.product.oam.IOAMDatabase;
import egr.eai.product.oam.OamDatabaseOpenException;
import egr.eai.product.oap.IOAPManager;
import egr.eai.product.ocd.DataAccessException;
import egr.eai.product.ocd.IOCDProductDb;
import egr.eai.product.ocd.NoDatabaseException;
import egr.eai.product.ofml.IOFMLDatabase;
import egr.eai.product.ofml.OfmlDatabaseOpenException;
import egr.eai.product.ppr.IOFMLPriceProfileManager;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.eai.xml.IXMLWriter;
import egr.generic.DispRef;

import java.io.IOException;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * IOFMLManager is the interface to get access to the OFMLContexts
 * 
 * In addition to the single objects, you can either
 * get a special context for a catalog (in case you query a lot from the same catalog)
 * or get a private context which can be used to access an unlimited set of items from different catalogs at one time.
 * 
 */
public interface IOFMLManager {
	/**
	 * Package manager backing this OFML manager. The database accessors below resolve packages by
	 * catalog and package id.
	 */
	public IPackageManager getPackageManager();

	/**
	 * Opens the OFML database of one package as seen from the given catalog. An unresolvable
	 * package gives PackageNotFoundException, and an open failure gives OfmlDatabaseOpenException.
	 */
	public IOFMLDatabase openOFMLDatabase(CatalogId catalog,
			PackageId packageId) throws PackageNotFoundException,
			OfmlDatabaseOpenException;

	/**
	 * OCD product database of a package. NoDatabaseException and DataAccessException are separate,
	 * so "no such database" can be told apart from "access failed".
	 */
	public IOCDProductDb getOCDDatabase(CatalogId catalog, PackageId packageId)
			throws PackageNotFoundException, NoDatabaseException,
			DataAccessException;

	/**
	 * Opens the OAM database of a package. It may also fail with OfmlDatabaseOpenException, so the
	 * OFML database of the package is involved too.
	 */
	public IOAMDatabase openOAMDatabase(CatalogId catalog, PackageId packageId)
			throws PackageNotFoundException, OamDatabaseOpenException,
			OfmlDatabaseOpenException;

	/**
	 * Price profile manager shared through this OFML manager.
	 */
	public IOFMLPriceProfileManager getOFMLPriceProfileManager();

	/**
	 * OAP manager shared through this OFML manager.
	 */
	public IOAPManager getOAPManager();

	/**
	 * Registers a callback under its interface type. The type parameter ties the callback object
	 * to cbType at compile time.
	 */
	public <T> void addApplicationCallbacks(Class<T> cbType, T callback);

	/**
	 * Removes a callback. It must be passed with the same cbType it was registered under.
	 */
	public <T> void removeApplicationCallbacks(Class<T> cbType, T callback);

	/**
	 * Resets the configuration. Reloading resources can fail with DataRegistrationException; other
	 * OFML errors fail with OFMLException.
	 */
	public void resetConfiguration() throws DataRegistrationException, OFMLException;

	/**
	 * Gets a specific context identified by contextId
	 * 
	 * This is only useful whenever there's a planning operation active,
	 * otherwise use context(CatalogId, OFMLRuntime)
	 * 
	 * @param contextId the context's id
	 * @return the context
	 * @throws ContextNotFoundException is thrown if a context with the given id does not exist
	 */
	public IOFMLContext getContext(String contextId)
			throws ContextNotFoundException;

	/**
	 * Identify or create an OFML-Context
	 * 
	 * @param catalog catalog to use
	 * @param runtime OFML-version to use
	 * @return corresponding context
	 * @throws DataRegistrationException iff loading resources failed
	 * @throws OFMLException iff other error happens
	 */
	public IOFMLContext getContext(CatalogId catalog, OFMLRuntime runtime)
			throws DataRegistrationException, OFMLException;

	/**
	 * Identify or create an OFML-Context
	 * 
	 * @param catalogIds the set of catalogs carrying the packages to use
	 * @return corresponding context
	 * @throws ArgumentException if catalogIds does not refer to one and only OFMLRuntime
	 * @throws DataRegistrationException iff loading resources failed
	 * @throws OFMLException iff other error happens
	 */
	public IOFMLContext getContext(Set<CatalogId> catalogIds)
			throws DataRegistrationException, OFMLException;

	/**
	 * Overloaded variant of {@link #getContext(CatalogId, OFMLRuntime)}, pulling information to get the correct context out of the objectPath
	 *
	 * @param obj objectPath carrying the necessary information to determine the context
	 * @return corresponding context
	 * @see #getContext(CatalogId, OFMLRuntime)
	 */
	public IOFMLContext getContext(ObjectPath obj) throws ObjectNotFoundException;

	/**
	 * Get a new private context of the default runtime
	 * 
	 * @return the context
	 * @throws DataRegistrationException iff opening the underlying databases failed
	 * @throws OFMLException iff other error happens
	 */
	public DispRef<? extends IOFMLContext> newPrivateContext() throws DataRegistrationException, OFMLException;

	/**
	 * Returns if this manager currently maintains a planning context
	 * <br/>
	 * If this method returns <code>false</code>, the current planning context may
	 * still be accessed using {@link #getPlanningContext()}, if such a context
	 * existed already.
	 * 
	 * @return <code>true</code>, if a planning context exists
	 */
	public boolean hasPlanningContext();

	/**
	 * Returns the planning context
	 * 
	 * @return the planning context
	 * @throws OperationNotSupportedException
	 *             is thrown if the OFMLManager does not maintain a specialized
	 *             planning context. Use these methods only if
	 *             {@link OFMLManagerProperties#IS_PLANNING} is set to
	 *             <code>true</code>.
	 */
	public IOFMLContext getPlanningContext() throws OperationNotSupportedException;

	/**
	 * Returns the requested interface for the given object
	 *
	 * @param itf the interface class requested
	 * @param obj the object to get the interface for
	 * @return the interface object
	 * @throws ObjectNotFoundException is thrown if the object was not found
	 * @throws NoSuchInterfaceException is thrown if the object does not implement the requested interface
	 */
	public <T> T getInterface(Class<T> itf, ObjectPath obj)
			throws ObjectNotFoundException, NoSuchInterfaceException,
			OFMLException;

	/**
	 * @see #getInterface(Class, ObjectPath)
	 */
	public <T> T tryGetInterface(Class<T> itf, ObjectPath obj)
			throws ObjectNotFoundException, OFMLException;

	/**
	 * Sets the default currency provider
	 * 
	 * @param defCurrencyProvider The default currency provider
	 */
	public void setDefaultCurrencyProvider(IDefaultCurrency defCurrencyProvider);

	/**
	 * Gets the default currency provider
	 * 
	 * @return The default currency provider
	 */
	public IDefaultCurrency getDefaultCurrencyProvider();

	/**
	 * Returns the OFML article information for an OCD-Article node 
	 * @param node the node identifying the article
	 * @return An article information object for the OFML article
	 * @throws DatabaseException
	 * @throws DataRegistrationException
	 * @throws OFMLException
	 */
	public IDefaultArticleInfo getArticleInfo(ICatalogNode node)
			throws DatabaseException, DataRegistrationException, OFMLException;

	/**
	 * Returns the simple OFML article information for the given article number and variant code
	 * @param catalogId The catalog that contains the artcile
	 * @param packageId The package that contains the article
	 * @param articleNumber The article number
	 * @return A simple article information object for the OFML article
	 * @throws PackageNotFoundException
	 */
	public ISimpleArticleInfo getArticleInfo(CatalogId catalogId,
			PackageId packageId, String articleNumber)
			throws PackageNotFoundException;

	/**
	 * Deletes an object given by its ObjectPath
	 * 
	 * @param object the object to delete
	 * @param dccMode defines whether to use the DCC mechanism
	 * @throws ArgumentException if object is null
	 */
	public void delete(ObjectPath object, DCCMode dccMode);

	/**
	 * Start tracing the OFML-Methods on certain packages such that a player may
	 * play them back. The xval's may be limited to certain types. Only the
	 * access to the methods is recorded, not the results. The play back will
	 * fail on methods which do not exist anymore or have changed their number
	 * of parameters or parameter types.
	 * 
	 * @param debugSettings
	 *            the settings to use for debugging
	 * @throws OperationNotSupportedException
	 *             if this operation is not supported
	 */
	public void startDebugging(DebugSettings debugSettings)
			throws OperationNotSupportedException;

	/**
	 * stop tracing the OFML-methods (may be expensive if operation is not
	 * supported)
	 */
	public void stopDebugging();

	/**
	 * @return the current debug settings data object. If the OFML backend does
	 *         not support debugging, then the result is still a non-null debug
	 *         settings object providing no logging
	 */
	public DebugSettings getDebugSettings();

	/**
	 * Write the state of this manager to a writer
	 * 
	 * @param out
	 *            the writer to write to
	 * @param eltName
	 *            the name of the element to be written
	 * @throws IOException
	 *             if writing fails
	 * @throws OperationNotSupportedException
	 *             if this interface does not store a state
	 */
	public void writeState(IXMLWriter out, String eltName) throws IOException;

	/**
	 * Reads the state of this manager from the given reader
	 * 
	 * @param in
	 *            the reader to restore the state from
	 * @throws XMLStreamException
	 * @throws XMLSchemaException
	 * @throws OperationNotSupportedException
	 *             if this interface does not support to read a state
	 */
	public void readState(XMLStreamReader in) throws XMLStreamException,
			XMLSchemaException;
}
