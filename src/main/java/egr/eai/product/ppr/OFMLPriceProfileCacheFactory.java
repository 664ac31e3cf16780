/*
 * Pluggable factory for price-profile caches. A FactoryLoader, created once when the class is
 * loaded, locates the concrete subclass. The static newInstance forwards the application to that
 * subclass's _newInstance.
 */
package egr.eai.product.ppr;

import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

public abstract class OFMLPriceProfileCacheFactory extends FactoryBase
{
	private static final FactoryLoader<OFMLPriceProfileCacheFactory> s_loader;

	/* static constructor */
	static {
		s_loader = new FactoryLoader<OFMLPriceProfileCacheFactory>(OFMLPriceProfileCacheFactory.class);
	}

	protected OFMLPriceProfileCacheFactory() {}

	/**
	 * Concrete factories implement this; callers use the static newInstance and do not call it
	 * directly.
	 */
	protected abstract DispRef<IOFMLPriceProfileCache> _newInstance(IApplication app);

	public static DispRef<IOFMLPriceProfileCache> newInstance(IApplication app) {
		return s_loader.getFactory()._newInstance(app);
	}
}
