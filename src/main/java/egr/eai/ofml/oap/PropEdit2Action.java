/*
 * Property editing action with a title, a list of PropEditProp entries and a list of PropEditClass
 * entries. Each entry pairs a property key or property class with its own StateRestriction.
 * PropEditAction instead uses one restriction for plain string lists. All three arguments are
 * required, and getType reports ActionType.PropEdit2.
 */
package egr.eai.ofml.oap;

import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.List;

public final class PropEdit2Action extends Action
{
    public PropEdit2Action(String id, List<ObjectDefinition> objects,
        String title, List<PropEditProp> properties, List<PropEditClass> propClasses) 
        throws NullArgumentException
    {
        super(id, objects);
        m_title = Utilities.checkArgument(title, "title");
        m_properties = Utilities.checkArgument(properties, "properties");
        m_propClasses = Utilities.checkArgument(propClasses, "propClasses");
    }
    
    @Override
    public ActionType getType()
    {
        return ActionType.PropEdit2;
    }
    
    public String getTitle()
    {
        return m_title;
    }
    
    public List<PropEditProp> getProperties()
    {
        return m_properties;
    }
    
    public List<PropEditClass> getPropertyClasses()
    {
        return m_propClasses;
    }
    
    private final String m_title;
    private final ImmutableList<PropEditProp> m_properties;
    private final ImmutableList<PropEditClass> m_propClasses;
}
