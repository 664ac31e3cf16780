/*
 * Pluggable factory for price-profile managers. A FactoryLoader, built once in the static
 * initializer, supplies the concrete subclass. The static newInstance hands the application,
 * package manager and cache to that subclass's _newInstance.
 */
package egr.eai.product.ppr;

import egr.eai.dsr.IPackageManager;
import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

public abstract class OFMLPriceProfileManagerFactory extends FactoryBase
{
	private static final FactoryLoader<OFMLPriceProfileManagerFactory> s_loader;

	/* static constructor */
	static {
		s_loader = new FactoryLoader<OFMLPriceProfileManagerFactory>(OFMLPriceProfileManagerFactory.class);
	}

	protected OFMLPriceProfileManagerFactory() {}

	/**
	 * The cache is passed in rather than created here, so a cache from
	 * OFMLPriceProfileCacheFactory can be shared with the manager.
	 */
	protected abstract DispRef<IOFMLPriceProfileManager> _newInstance(IApplication app, IPackageManager pkgMng, IOFMLPriceProfileCache prmCache);

	public static DispRef<IOFMLPriceProfileManager> newInstance(IApplication app, IPackageManager pkgMng, IOFMLPriceProfileCache prmCache) {
		return s_loader.getFactory()._newInstance(app, pkgMng, prmCache);
	}
}
