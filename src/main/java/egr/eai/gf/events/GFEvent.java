package egr.eai.gf.events;

import egr.eai.project.events.ProjectSpecificEvent;
import egr.generic.ObjectKey;

/**
 * The Graphic Facility is a complex fabric that is managing a lot of input from many different parts of the product
 * like the extranet, users and VW-Session objects. So it's a hard to control component of the product. This event is used
 * to pass some information about changes and initial load from the GF back to the ODB and listeners who are interested
 * in graphical updates.  
 * 
 */
public abstract class GFEvent extends ProjectSpecificEvent {
    private static final long serialVersionUID = 38673357922430207L;

    /**
     * Every GF event is tied to a project. The key is passed to ProjectSpecificEvent unchanged.
     */
    protected GFEvent(ObjectKey projectKey) {
        super(projectKey);
    } /* GFEvent() */

} /* GFEvent */
