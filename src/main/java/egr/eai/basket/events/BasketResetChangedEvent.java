package egr.eai.basket.events;

import egr.generic.ObjectKey;

/**
 * Indicates that a <code>Basket</code> has been reset.
 */
public final class BasketResetChangedEvent extends BasketEvent
{
	private static final long serialVersionUID = 2500371735994706331L;

	/**
	 * Constructs a <code>BasketResetChangedEvent</code> for the provided project key.
	 * 
	 * @param projectKey
	 *    identifies the project on behalf of which the event was made.
	 */
	public BasketResetChangedEvent(ObjectKey projectKey)
	{
		// The event carries nothing but the project key; its class alone identifies the kind of
		// change.
		super(projectKey);
	}
}
