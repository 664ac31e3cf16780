package egr.eai.basket.events;

import egr.generic.ObjectKey;

/**
 * Implements the <code>PriceDateChangedEvent</code>.
 */
public class PriceDateChangedEvent extends BasketEvent
{
	private static final long serialVersionUID = 4703986265105301889L;

	/**
	 * Constructs a <code>PriceDateChangedEvent</code> with the provided object key.
	 * 
	 * @param objectKey
	 *    identifies the object on behalf of which the event was made.
	 */
	public PriceDateChangedEvent(ObjectKey objectKey)
	{
		// The key goes to the same project-key constructor as in the other Basket events.
		super(objectKey);
	}
}
