package egr.eai.util;

import java.util.NoSuchElementException;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Convenience class for loading a factory using the {@linkplain ServiceLoader service loader} utility.
 * 
 * @param <S>
 *            the {@link FactoryBase factory} base type
 */
public final class FactoryLoader<S extends FactoryBase> {
	
	/**
	 * Read only when a loader is constructed. While it is null, ServiceLoader.load uses the system
	 * class loader.
	 */
	private static volatile ClassLoader s_classLoader;
	
	private final Class<S> m_factoryClass;
	private final ServiceLoader<S> m_serviceLoader;
	private volatile S m_factory;
	
	
	/**
	 * Creates a new factory loader.
	 * 
	 * @param factoryClass
	 *            the factory implementations managed by the factory loader
	 */
	public FactoryLoader(Class<S> factoryClass) {
		m_factoryClass = factoryClass;
		// The class loader is captured here, so a later setClassLoader call does not affect
		// loaders that already exist.
		m_serviceLoader = ServiceLoader.load(factoryClass, s_classLoader);
	}
	
	/**
	 * Gets the target factory.
	 * 
	 * <p>The first factory element in {@link ServiceLoader}'s iteration order is returned.
	 * 
	 * @return the target factory
	 * @throws FactoryNotFoundError
	 *             if no factory implementation could be found for the target factory class
	 */
	public synchronized S getFactory() {
		try {
			S factory = m_factory;
			if (factory == null) {
				// make sure to only cache the factory if the query for it succeeds
				m_factory = (factory = m_serviceLoader.iterator().next());
			}
			return factory;
		}
		catch (NoSuchElementException | ServiceConfigurationError e) {
			// An empty provider list and a broken provider entry both end here. Nothing was
			// cached, so the next call tries the lookup again.
			throw new FactoryNotFoundError(e, m_factoryClass);
		}
	}
	
	/**
	 * Sets the class loader to be used by instances of {@link egr.eai.util.FactoryLoader FactoryLoader}.
	 * 
	 * @param classLoader
	 *            the class loader
	 * @throws IllegalStateException
	 *             if the factory class loader has previously been set
	 */
	public static synchronized void setClassLoader(ClassLoader classLoader) {
		// Passing the loader already set, or null while none is set, does nothing. Any other value
		// after the first set throws.
		if (s_classLoader != classLoader) {
			if (s_classLoader != null) {
				throw new IllegalStateException("factory class loader has already been set");
			}
			else {
				s_classLoader = classLoader;
			}
		}
	}
	
}
