package egr.eai.ofml;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.gf.IGFContext;
import egr.eai.ofml.oi.MigratableArticleException;
import egr.eai.ofml.oi.Planning;
import egr.eai.ofml.oi.UnknownArticleException;
import egr.eai.util.PackageId;
import egr.generic.Pair;
import egr.generic.gdr.GDRValue;

import java.util.Collection;
import java.util.List;

/**
 * Per-context access to OFML objects. The planning context and private contexts all implement this
 * interface, and isPlanningContext tells them apart.
 */
public interface IOFMLContext {
	/**
	 * Returning the id of this context
	 * 
	 * @return the context-id
	 */
	public String getContextId();

	/**
	 * Returns the GF-Context associated with this OFML-Context
	 * 
	 * @return the associated GF-Context
	 */
	public IGFContext _getGFContext();

	/**
	 * True if the OFML Context is the planning-context
	 * 
	 * @return True if the OFML Context is the planning-context
	 */
	public boolean isPlanningContext();

	/**
	 * Returns a collection of PackageIds representing loaded packages for context
	 * 
	 * @return the loaded packages of context
	 */
	public Collection<PackageId> getRegisteredPackages();

	/**
	 * Resolves a given, possibly partial, PackageId for context
	 * 
	 * @param pkgId the possibly partial PackageId to resolve
	 * @return the full PackageId
	 * @throws PackageNotFoundException is thrown if the given PackageId could not be resolved to a full PackageId  
	 */
	public PackageId resolvePartialPackageId(PackageId pkgId)
			throws PackageNotFoundException;

	/**
	 * Creates an OFML-Planning object for context
	 *
	 * @return the Planning object
	 * @throws ObjectNotFoundException is thrown if an object with mpassoc[Planning, CObject] in object for context was not found
	 * @throws NoSuchInterfaceException is thrown if the objectInterface corresponding to the given planning could not be found (probably because the wrong OFML-package is loaded)
	 */
	public Planning getPlanning() throws ObjectNotFoundException,
			NoSuchInterfaceException, OFMLException;

	/**
	 * Creates an OFML-Planning object for context
	 *
	 * @param planningClass the actual planning class
	 * @return the Planning object
	 * @throws ObjectNotFoundException is thrown if an object with mpassoc[Planning, CObject] in object for context was not found
	 * @throws NoSuchInterfaceException is thrown if the objectInterface corresponding to the given planning could not be found (probably because the wrong OFML-package is loaded)
	 */
	public <T extends Planning> T getPlanning(Class<T> planningClass)
			throws ObjectNotFoundException, NoSuchInterfaceException,
			OFMLException;

	/**
	 * Creates an OFMLConfiguration object for context
	 *
	 * @return the configuration object
	 * @throws ObjectNotFoundException is thrown if an object with mpassoc[Configuration, CObject] in object for context was not found
	 * @throws NoSuchInterfaceException is thrown if the objectInterface corresponding to the given configuration could not be found (probably because the wrong OFML-package is loaded)
	 */

	public Planning getConfiguration() throws ObjectNotFoundException,
			NoSuchInterfaceException, OFMLException;

	/**
	 * Creates an OFMLConfiguration object for context
	 *
	 * @param configurationClass the actual configuration class
	 * @return the configuration object
	 * @throws ObjectNotFoundException is thrown if an object with mpassoc[Configuration, CObject] in object for context was not found
	 * @throws NoSuchInterfaceException is thrown if the objectInterface corresponding to the given configuration could not be found (probably because the wrong OFML-package is loaded)
	 */
	public <T extends Planning> T getConfiguration(Class<T> configurationClass)
			throws ObjectNotFoundException, NoSuchInterfaceException,
			OFMLException;

	/**
	 * Creates an OFMLObject Interface from the object given through object
	 * 
	 * @param exterior the exterior class requested
	 * @param interior the ObjectPath representing the interior object, if null, it's either the pkg-or the pkg-variant's mobject. you get what you ask for
	 * @return the constructed objectInterface
	 */

	public <Interface> Interface getInterface(Class<Interface> exterior,
			ObjectPath interior) throws ObjectNotFoundException,
			NoSuchInterfaceException, OFMLException;

	/**
	 * Counterpart of getInterface that does not declare NoSuchInterfaceException, so a missing
	 * interface is not reported through that exception. ObjectNotFoundException and OFMLException
	 * can still be thrown.
	 */
	public <Interface> Interface tryGetInterface(Class<Interface> exterior,
			ObjectPath interior) throws ObjectNotFoundException, OFMLException;

	/**
	 * Returns, if an object referenced by ObjectPath obj exists
	 * 
	 * @param obj the referenced object
	 * @return true iff the object exists
	 * @throws OFMLRuntimeError is thrown iff obj references an object of a different OFMLContext and this context could not be retrieved from registry
	 */
	public boolean objectExists(ObjectPath obj) throws OFMLRuntimeError;

	/**
	 * Creates an object and returns its path. NoInsertPositionFoundException means every free node
	 * on the target object is occupied. ArgumentException covers invalid arguments. Article lookup
	 * failures come as UnknownArticleException or MigratableArticleException.
	 */
	public ObjectPath createObject(CreateObjectArguments args)
			throws ArgumentException,
			DataRegistrationException, NoInsertPositionFoundException, MigratableArticleException, UnknownArticleException, OFMLException;

	/**
	 * Destroys the referenced object
	 * 
	 * @param obj the referenced object
	 * @throws ArgumentException is thrown iff obj is null
	 */
	public void destroyObject(ObjectPath obj) throws OFMLException;

	/**
	 * Sets the properties of an object referenced by obj to the given values
	 * 
	 * @param obj the referenced obj
	 * @param values a List of values containing a pair of propertyName and its value
	 * @throws OFMLRuntimeError is thrown if the object is locked
	 */
	public void setProperties(ObjectPath obj,
			List<Pair<String, GDRValue>> values) throws OFMLException;


	/**
	 * for backward-compatibility, dont use
	 */
	public PriceProfileInformation getOFMLPriceProfileInformation(String selection, String priceProfile);

	/**
	 * Looks up a string resource by id on the given object. Failures in the OFML call surface as
	 * OFMLException.
	 */
	public String getStringResource(ObjectPath obj, String resourceId) throws OFMLException;
}
