package egr.eai.basket.events;

import egr.generic.ObjectKey;

/**
 * Indicates that a <code>Basket's</code> view expand mode has changed.
 */
public class BasketViewExpandModeChangedEvent extends BasketEvent
{
	private static final long serialVersionUID = -4116592962139484753L;

	/**
	 * Constructs a <code>BasketViewExpandModeChangedEvent</code> with the provided project key.
	 * 
	 * @param projectKey
	 *    identifies the project on behalf of which the event was made.
	 */
	public BasketViewExpandModeChangedEvent(ObjectKey projectKey)
	{
		// The event carries only the project key. The class is not final, so subclasses may add
		// data.
		super(projectKey);
	}
}
