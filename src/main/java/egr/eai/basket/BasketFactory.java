/*
 * Creates baskets through a pluggable implementation: the static newInstance asks a shared
 * FactoryLoader for the concrete BasketFactory and hands creation to its _newInstance.
 */
package egr.eai.basket;

import egr.eai.ofml.IOFMLManager;
import egr.eai.project.IProject;

public abstract class BasketFactory extends egr.eai.util.FactoryBase
{
	/**
	 * A single loader for the whole class, created when the class is initialized; each newInstance
	 * call goes through it.
	 */
	private static final egr.eai.util.FactoryLoader<BasketFactory> s_loader = new egr.eai.util.FactoryLoader<BasketFactory>(BasketFactory.class);

	protected BasketFactory()
	{
	}

	/**
	 * Implementations build the basket from the project, the OFML manager and the configuration,
	 * and report failure as BasketInitializationException.
	 */
	protected abstract egr.generic.DispRef<IBasket> _newInstance(
		IProject project, IOFMLManager ofmlMng, IBasketConfig bskCfg
	) throws BasketInitializationException;

	public static egr.generic.DispRef<IBasket> newInstance(
		IProject project, IOFMLManager ofmlMng, IBasketConfig bskCfg
	) throws BasketInitializationException {
		return s_loader.getFactory()._newInstance(project, ofmlMng, bskCfg);
	}
}
