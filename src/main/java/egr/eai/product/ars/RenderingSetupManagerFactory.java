/*
 * Abstract factory for rendering setup managers, reached through a static entry point that asks a
 * class-level loader for the concrete factory.
 */
package egr.eai.product.ars;

import egr.eai.dsr.IPackageManager;
import egr.eai.fw.IApplication;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;
import egr.generic.DispRef;

public abstract class RenderingSetupManagerFactory extends FactoryBase {

	private static final FactoryLoader<RenderingSetupManagerFactory> s_loader = new FactoryLoader<>(RenderingSetupManagerFactory.class);

	protected RenderingSetupManagerFactory() {
	}

	/**
	 * Concrete factories implement this to build a manager for the given application and package
	 * manager.
	 */
	protected abstract DispRef<IRenderingSetupManager> _newInstance(IApplication app, IPackageManager pkgMng);

	/**
	 * Delegates to the factory that s_loader returns, then to that factory's _newInstance with the
	 * same arguments.
	 */
	public static DispRef<IRenderingSetupManager> newInstance(final IApplication app, final IPackageManager pkgMng) {
		return s_loader.getFactory()._newInstance(app, pkgMng);
	}

}
