package egr.eai.basket.events;

import egr.generic.ObjectKey;

/**
 * Indicates that a <code>Basket</code> has been changed to another basket set.
 */
public final class BasketSetChangedEvent extends BasketEvent
{
	private static final long serialVersionUID = 6625194467083613903L;

	/**
	 * Constructs a <code>BasketSetChangedEvent</code> with the provided project key.
	 * 
	 * @param projectKey
	 *    identifies the project on behalf of which the event was made.
	 */
	public BasketSetChangedEvent(ObjectKey projectKey)
	{
		// The event carries nothing but the project key; its final class alone identifies the kind
		// of change.
		super(projectKey);
	}
}
