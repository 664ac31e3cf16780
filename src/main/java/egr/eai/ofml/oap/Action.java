/*
 * Abstract base for actions that holds an id and a list of object definitions; each subclass
 * reports its ActionType and may flag the object list to be ignored.
 */
package egr.eai.ofml.oap;

import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.List;

public abstract class Action
{
    /**
     * Both arguments go through Utilities.checkArgument, whose ImmutableList result is what
     * m_objects stores.
     */
    protected Action(final String id, final List<ObjectDefinition> objects) throws NullArgumentException
    {
        m_id = Utilities.checkArgument(id, "id");
        m_objects = Utilities.checkArgument(objects, "objects");
    }
    
    public abstract ActionType getType();
    
    public final String getId()
    {
        return m_id;
    }
    
    public final List<ObjectDefinition> getObjects()
    {
        return m_objects;
    }
    
    /**
     * Defaults to false; ActionChoiceAction, CreateObjectAction and DimChangeAction override it to
     * return true.
     */
    public boolean ignoreActionObjects()
    {
        return false;
    }
    
    private final String m_id;
    private final ImmutableList<ObjectDefinition> m_objects;
}
