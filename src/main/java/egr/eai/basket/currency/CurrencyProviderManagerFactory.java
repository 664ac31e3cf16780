package egr.eai.basket.currency;

import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

/**
 * Implements a factory for implementations of the {@link ICurrencyProviderManager}.
 * 
 * @see	ICurrencyProviderManager
 */
public abstract class CurrencyProviderManagerFactory
	extends FactoryBase
{
	/**
	 * Constructor prototype
	 */
	protected CurrencyProviderManagerFactory()
	{
	}

	/**
	 * Loader of the default {@link CurrencyProviderManagerFactory} instance.
	 */
	private static final FactoryLoader<CurrencyProviderManagerFactory> s_loader =
		new FactoryLoader<>(CurrencyProviderManagerFactory.class);

	/**
	 * Creates a new instance of an implementation of the {@link ICurrencyProviderManager}.
	 * 
	 * @param application
	 *    the application object
	 * 
	 * @return	created instance of <code>ICurrencyProviderManager</code>
	 */
	protected abstract ICurrencyProviderManager _newInstance(IApplication application);

	/**
	 * Creates a new instance of an implementation of the {@link ICurrencyProviderManager}.
	 * <p>
	 * This is a static factory method that delegates the actual operation to the <code>_newInstance</code>
	 * method of the default <code>CurrencyProviderManagerFactory</code> instance provided by the factory loader.
	 * 
	 * @param application
	 *    the application object
	 * 
	 * @return	created instance of <code>ICurrencyProviderManager</code>
	 */
	public static ICurrencyProviderManager newInstance(IApplication application)
	{
		// Which factory is used is decided by the loader. Every call goes to _newInstance, and
		// this method keeps no manager, so callers needing one shared manager must hold the
		// result.
		return s_loader.getFactory()._newInstance(application);
	}
}
