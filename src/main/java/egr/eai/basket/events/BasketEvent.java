package egr.eai.basket.events;

import egr.eai.project.events.ProjectSpecificEvent;
import egr.generic.ObjectKey;

/**
 * Implements the main Basket event.
 */
public abstract class BasketEvent extends ProjectSpecificEvent
{
	private static final long serialVersionUID = 2768761161477607710L;

	/**
	 * Constructs the main Basket event with the provided project key.
	 * 
	 * @param projectKey
	 *    identifies the project on behalf of which the event was made.
	 */
	protected BasketEvent(ObjectKey projectKey)
	{
		// The project key is passed to ProjectSpecificEvent unchanged; this class adds no state of
		// its own.
		super(projectKey);
	}
}
