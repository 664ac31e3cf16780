package egr.eai.ofml.oi;

import egr.eai.ofml.ObjectPath;
import egr.eai.project.events.ProjectSpecificEvent;
import egr.generic.ObjectKey;

/**
 * Event when an object has changed its property. The object, whose property has
 * been changed, is available via {@link #getObject()}.
 *
 */
public class PropertyChangeEvent extends ProjectSpecificEvent {
    /**
     * Changing this breaks deserialization of events serialized with the current value.
     */
    private static final long serialVersionUID = 2374690160943040798L;

    private final ObjectPath m_object;


    public PropertyChangeEvent(ObjectKey projectKey, ObjectPath obj) {
        super(projectKey);

        // Stored as given; no null check is made.
        m_object = obj;
    }


    public final ObjectPath getObject() {
        return m_object;
    }
}
