package egr.eai.jrt;

import egr.eai.dsr.IPackageManager;
import egr.eai.gf.IGFManager;
import egr.eai.project.IProject;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

/**
 * A factory to create JRTManager objects.
 * 
 *
 */
public abstract class JRTManagerFactory extends FactoryBase
{

	/**
	 * Create a new JRTManagerFactory.
	 * 
	 * <i>Protected constructor for subclasses only.</i>
	 */
	protected JRTManagerFactory()
	{
	}



	/**
	 * One shared loader locates the configured concrete factory. All calls to newInstance go
	 * through it.
	 */
	private static final FactoryLoader<JRTManagerFactory> s_loader = new FactoryLoader<JRTManagerFactory>(JRTManagerFactory.class);

	/**
	 * Create a new IJRTManager instance.
	 * 
	 * @param project		The project to create the manager for.
	 * 
	 * @param pkgMng		The package manager to use for resolving source files.
	 * 
	 * @param gfMng			The application's GF manager.
	 * @return				A new JRTManager instance.
	 */
	protected abstract DispRef<IJRTManager> _newInstance(IProject project, IPackageManager pkgMng, IGFManager gfMng);

	/**
	 * Create a new IJRTManager instance with the configured factory.
	 *
	 * @param project		The project to create the manager for.
	 * 
	 * @param pkgMng		The package manager to use for resolving source files.
	 * 
	 * @param gfMng			The application's GF manager.
	 * 
	 * @return				A new JRTManager instance.
	 */
	public static DispRef<IJRTManager> newInstance(IProject project, IPackageManager pkgMng, IGFManager gfMng)
	{
		// Each call asks the loader for the factory and delegates to it. This class creates no
		// manager itself, and every call requests a new instance.
		return s_loader.getFactory()._newInstance(project, pkgMng, gfMng);
	}

}
