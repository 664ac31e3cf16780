package egr.eai.basket.events;

import egr.generic.ObjectKey;

/**
 * Implements a change event for a <code>Basket's</code> view state.
 */
public class BasketViewStateChangedEvent extends BasketEvent
{
	private static final long serialVersionUID = -2724466762850287949L;

	/**
	 * Constructs a <code>BasketViewStateChangedEvent</code> with the provided project key.
	 * 
	 * @param projectKey
	 *    identifies the project on behalf of which the event was made.
	 */
	public BasketViewStateChangedEvent(ObjectKey projectKey)
	{
		// The event carries only the project key. The class is not final, so subclasses may add
		// data.
		super(projectKey);
	}
}
