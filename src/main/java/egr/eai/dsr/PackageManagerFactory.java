/*
 * Static newInstance hands the application, version and startup file to the abstract _newInstance
 * of the subclass that a FactoryLoader supplies. The loader is built once, in the static
 * initializer.
 */
package egr.eai.dsr;

import egr.eai.fw.IApplication;
import egr.eai.fw.IStartupFile;
import egr.eai.types.Version;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

/**
 * Factory interface for creating {@link IPackageManager} instances.
 */
public abstract class PackageManagerFactory extends FactoryBase {

	public static IPackageManager newInstance(
			final IApplication app, 
			final Version gfVersion, 
			final IStartupFile startup) {

		// Unlike the package group factory, no checked exceptions are declared, so implementations
		// can fail only with unchecked ones.
		return s_loader.getFactory()._newInstance(app, gfVersion, startup);
	}
	
	//==========================================================================
	// Protected methods
	//
	
	protected abstract IPackageManager _newInstance(
			final IApplication app, 
			final Version gfVersion, 
			final IStartupFile startup);

	protected PackageManagerFactory() 
	{
	}

	//==========================================================================
	// Private fields
	//
	
	private static final FactoryLoader<PackageManagerFactory> s_loader;
	
	static {
		s_loader = new FactoryLoader<>(PackageManagerFactory.class);
	}

}
