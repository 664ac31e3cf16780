package egr.eai.basket.events;

import egr.generic.ObjectKey;

/**
 * Indicates that a <code>Basket's</code> view display mode has changed.
 */
public class BasketViewDisplayModeChangedEvent extends BasketEvent
{
	private static final long serialVersionUID = -7050497687076970518L;

	/**
	 * Constructs a <code>BasketViewDisplayModeChangedEvent</code> with the provided project key.
	 * 
	 * @param projectKey
	 *    identifies the project on behalf of which the event was made.
	 */
	public BasketViewDisplayModeChangedEvent(ObjectKey projectKey)
	{
		// The event carries only the project key. The class is not final, so subclasses may add
		// data.
		super(projectKey);
	}
}
