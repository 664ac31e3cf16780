/*
 * Callbacks a project uses during initialization. The basket needs the OFML manager, so
 * newOFMLManager has to run first.
 */
package egr.eai.project;

import egr.eai.basket.BasketInitializationException;
import egr.eai.basket.IBasket;
import egr.eai.ofml.IOFMLManager;
import egr.generic.DispRef;

public interface IProjectInitializationCallbacks
{
	public DispRef<IOFMLManager> newOFMLManager(IProject project);

	public DispRef<IBasket> newBasket(IProject project, IOFMLManager ofmlManager)
		throws BasketInitializationException;
}
