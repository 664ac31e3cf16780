package egr.eai.jrt;

import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.IPackageProfile;
import egr.eai.fw.IService;

/**
 * Class loader manager.
 *
 *
 */
public interface IOFMLClassLoaderManager extends IService
{

	/**
	 * Get the base class loader for standard ofml libraries.
	 *
	 * @param pkgMng		The package manager to use for resolving library sources.
	 *
	 * @return	A class loader to load the JVM drivers of the library.
	 *
	 * @throws ClassNotFoundException				If the base class loader interface was not found.
	 */
	IBaseLibClassLoader getBaseClassLoader(IPackageManager pkgMng)
		throws
		ClassNotFoundException;

	/**
	 * Get the catalog class loader.
	 *
	 * @param pkgProfile		The package profile of the catalog to get the class loader for.
	 *
	 * @return	An IOFMLClassLoader to load the JVM drivers of the catalog.
	 */
	IOFMLClassLoader getCatalogClassLoader(IPackageProfile pkgProfile);

}
