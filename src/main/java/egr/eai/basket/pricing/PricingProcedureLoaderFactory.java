package egr.eai.basket.pricing;

import egr.eai.fw.IApplication;
import egr.eai.fw.IConfigFileSet;
import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

import java.nio.file.Path;

/**
 * A factory for instances of {@code IPricingProcedureLoader}.
 *
 */
public abstract class PricingProcedureLoaderFactory extends FactoryBase
{
	/**
	 * One loader shared by all callers, set up when the class is initialised; newInstance goes
	 * through it on every call.
	 */
	private static final FactoryLoader<PricingProcedureLoaderFactory> s_loader = new FactoryLoader<>(PricingProcedureLoaderFactory.class);

	protected PricingProcedureLoaderFactory() {}

	/**
	 * Subclasses supply the concrete loader; the arguments arrive exactly as passed to
	 * newInstance.
	 */
	protected abstract IPricingProcedureLoader _newInstance(IApplication app, Path configFilesDirPath, IConfigFileSet cfgFiles)
		throws PricingProcedureDataException;

	/**
	 * Creates a {@code IPricingProcedureLoader} instance.
	 *
	 * @param app An application instance.
	 * @param configFilesDirPath A path to the pricing procedure configuration directory.
	 * @param cfgFiles A configuration file set.
	 * @return The pricing procedure loader.
	 * @throws PricingProcedureDataException
	 */
	public static IPricingProcedureLoader newInstance(IApplication app, Path configFilesDirPath, IConfigFileSet cfgFiles)
		throws PricingProcedureDataException
	{
		// Any PricingProcedureDataException from _newInstance propagates unchanged.
		return s_loader.getFactory()._newInstance(app, configFilesDirPath, cfgFiles);
	}

}
