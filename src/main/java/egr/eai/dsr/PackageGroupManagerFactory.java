/*
 * Static newInstance delegates to the abstract _newInstance of whatever subclass the FactoryLoader
 * supplies, returning an IPackageGroupManager for an application and package pool directory. The
 * loader is created once, in the static initializer.
 */
package egr.eai.dsr;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

import java.nio.file.Path;

/**
 * A factory interface for creating default {@link IPackageGroupManager}
 * instances.
 */
public abstract class PackageGroupManagerFactory extends FactoryBase {

	public static IPackageGroupManager newInstance(
			final IApplication app, final Path pkgPoolDir) 
		throws ArgumentException, PackageGroupIOException {
		
		// ArgumentException or PackageGroupIOException from the concrete factory propagates
		// unchanged; no argument checking happens here.
		return s_loader.getFactory()._newInstance(app, pkgPoolDir);
	}
	
	//==========================================================================
	// Protected methods
	//

	protected abstract IPackageGroupManager _newInstance(
			final IApplication app, final Path pkgPoolDir) 
		throws ArgumentException, PackageGroupIOException;
	
	/**
	 * Protected so only subclasses can be constructed.
	 */
	protected PackageGroupManagerFactory() 
	{
	}

	//==========================================================================
	// Private fields
	//

	private static final FactoryLoader<PackageGroupManagerFactory> s_loader;

	static {
		s_loader = new FactoryLoader<>(PackageGroupManagerFactory.class);
	}

}
