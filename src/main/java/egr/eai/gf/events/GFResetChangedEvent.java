package egr.eai.gf.events;

import egr.generic.ObjectKey;

/**
 * This event is used to pass some information about changes in the geometry and graphics section of the VWAP. Therefore it's
 * mainly used to redraw the positions of the objects from the GF to the ODB. We don't have to know what happened with the object.
 * Interested listeners are being notified that some objects have changed their position.
 * 
 */
public final class GFResetChangedEvent extends GFEvent {
    private static final long serialVersionUID = -2030019475663780570L;

    /**
     * Carries only the project key and no detail of which objects changed, so listeners must
     * re-read the positions they need.
     */
    public GFResetChangedEvent(ObjectKey projectKey) {
        super(projectKey);
    } /* GFResetChangedEvent() */

} /* GFResetChangedEvent */
