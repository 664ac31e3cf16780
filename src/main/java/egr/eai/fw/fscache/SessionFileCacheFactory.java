package egr.eai.fw.fscache;

import egr.eai.server.IServerSession;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

/**
 * This class is the abstract factory for {@link ISessionFileCache} instances.
 */
abstract public class SessionFileCacheFactory extends FactoryBase
{
	/**
	 * Constructor.
	 */
	protected SessionFileCacheFactory() {
		// empty
	}

	/**
	 * Create a {@link ISessionFileCache} instance.
	 *
	 * @param session	session instance
	 *
	 * @return	{@link ISessionFileCache} instance
	 *
	 * @throws FileCacheConfigurationException	the cache configuration is not valid
	 */
	abstract protected DispRef<? extends ISessionFileCache> _newInstance(IServerSession session)
		throws FileCacheConfigurationException
	;

	/**
	 * Static factory loader.
	 */
	static private final FactoryLoader<SessionFileCacheFactory> s_loader = new FactoryLoader<>(SessionFileCacheFactory.class);

	/**
	 * Create a {@link ISessionFileCache} instance.
	 *
	 * @param session	session instance
	 *
	 * @return	{@link ISessionFileCache} instance
	 *
	 * @throws FileCacheConfigurationException	the cache configuration is not valid
	 */
	static public DispRef<? extends ISessionFileCache> newInstance(IServerSession session)
		throws FileCacheConfigurationException
	{
		// The result is a DispRef around the session cache, as produced by the loaded factory, and
		// FileCacheConfigurationException passes through unchanged. The loader is created once at
		// class initialization.
		return s_loader.getFactory()._newInstance(session);
	}
}
