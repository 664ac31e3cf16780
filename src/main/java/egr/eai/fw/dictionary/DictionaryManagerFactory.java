package egr.eai.fw.dictionary;

import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

import java.nio.file.Path;

/**
 * This class is the abstract factory for {@link IDictionaryManager} instances.
 *
 */
public abstract class DictionaryManagerFactory extends FactoryBase
{
	/**
	 * Constructor.
	 */
	protected DictionaryManagerFactory() {
		// empty
	}

	/**
	 * Create a {@link IDictionaryManager} instance.
	 *
	 * @param application	application instance
	 * @param directory		directory to store manager data
	 *
	 * @return	{@link IDictionaryManager} instance
	 */
	protected abstract IDictionaryManager _newInstance(IApplication application, Path directory)
	;

	/**
	 * Static factory loader.
	 */
	static private final FactoryLoader<DictionaryManagerFactory> s_loader = new FactoryLoader<>(DictionaryManagerFactory.class);

	/**
	 * Create a {@link IDictionaryManager} instance.
	 *
	 * @param application	application instance
	 * @param directory		directory to store manager data
	 *
	 * @return	{@link IDictionaryManager} instance
	 */
	static public IDictionaryManager newInstance(IApplication application, Path directory)
	{
		// Callers use this static entry point, and subclasses only implement _newInstance. The
		// loader is built once at class initialization, and whatever the chosen factory returns is
		// passed back unchanged, including null.
		return s_loader.getFactory()._newInstance(application, directory);
	}
}
