package egr.eai.gf.events;

import egr.generic.ObjectKey;

/**
 * This event is used to pass some information about initial load of the VWAP data from the ODB into the GF in order to make
 * the graphics display it properly. Which information will be send back in the <code>GFResetChangedEvent</code>.
 * 
 */
public final class GFSetChangedEvent extends GFEvent {
    private static final long serialVersionUID = 7652299563123262342L;

    /**
     * Only the project key is carried. No details of the loaded data travel with the event.
     */
    public GFSetChangedEvent(ObjectKey projectKey) {
        super(projectKey);
    } /* GFSetChangedEvent() */

} /* GFSetChangedEvent */
