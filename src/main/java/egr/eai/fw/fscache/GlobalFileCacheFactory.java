package egr.eai.fw.fscache;

import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

/**
 * This class is the abstract factory for {@link IGlobalFileCache} instances.
 */
public abstract class GlobalFileCacheFactory extends FactoryBase
{
	/**
	 * Constructor.
	 */
	protected GlobalFileCacheFactory() {
		// empty
	}

	/**
	 * Create a {@link IGlobalFileCache} instance.
	 *
	 * @param application	application instance
	 * @param configuration	file cache configuration
	 *
	 * @return	{@link IGlobalFileCache} instance
	 *
	 * @throws FileCacheConfigurationException	the cache configuration is not valid
	 * @throws FileCacheIOException	the I/O error occurred
	 */
	protected abstract IGlobalFileCache _newInstance(IApplication application, IGlobalFileCacheConfig configuration)
		throws FileCacheIOException, FileCacheConfigurationException
	;

	/**
	 * Static factory loader.
	 */
	static private final FactoryLoader<GlobalFileCacheFactory> s_loader = new FactoryLoader<>(GlobalFileCacheFactory.class);

	/**
	 * Create a {@link IGlobalFileCache} instance.
	 *
	 * @param application	application instance
	 * @param configuration	file cache configuration
	 *
	 * @return	{@link IGlobalFileCache} instance
	 *
	 * @throws FileCacheConfigurationException	the cache configuration is not valid
	 * @throws FileCacheIOException	the I/O error occurred
	 */
	static public IGlobalFileCache newInstance(IApplication application, IGlobalFileCacheConfig configuration)
		throws FileCacheIOException, FileCacheConfigurationException
	{
		// The configuration is passed through as given. FileCacheConfigurationException and
		// FileCacheIOException come unchanged from the factory chosen by the loader, which is
		// created once at class initialization. Subclasses only implement _newInstance.
		return s_loader.getFactory()._newInstance(application, configuration);
	}
}
