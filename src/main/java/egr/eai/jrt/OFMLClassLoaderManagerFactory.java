package egr.eai.jrt;

import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

/**
 * A factory to create IOFMLClassLoaderManager objects.
 * 
 *
 */
public abstract class OFMLClassLoaderManagerFactory extends FactoryBase
{

	/**
	 * Create a new OFMLClassLoaderManagerFactory.
	 * 
	 * <i>Protected constructor for subclasses only.</i>
	 */
	protected OFMLClassLoaderManagerFactory()
	{
	}



	/**
	 * One shared loader locates the configured concrete factory. All calls to newInstance go
	 * through it.
	 */
	private static final FactoryLoader<OFMLClassLoaderManagerFactory> s_loader = new FactoryLoader<OFMLClassLoaderManagerFactory>(OFMLClassLoaderManagerFactory.class);

	/**
	 * Create a new IOFMLClassLoaderManager instance.
	 * 
	 * @param app		The application that uses the class loader.
	 * 
	 * @return			A new IOFMLClassLoaderManager instance.
	 */
	protected abstract DispRef<IOFMLClassLoaderManager> _newInstance(IApplication app);

	/**
	 * Create a new IOFMLClassLoaderManager instance with the configured factory.
	 *
	 * @return			A new IOFMLClassLoaderManager instance.
	 */
	public static DispRef<IOFMLClassLoaderManager> newInstance(IApplication app)
	{
		// Each call delegates to whichever factory the loader supplies. No manager is created or
		// cached by this class.
		return s_loader.getFactory()._newInstance(app);
	}

}
