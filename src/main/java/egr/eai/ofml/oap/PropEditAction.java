/*
 * Property editing action with a title, lists of property keys and property class names, and one
 * StateRestriction. All four are required, and the lists are held as ImmutableLists. getType
 * reports ActionType.PropEdit.
 */
package egr.eai.ofml.oap;

import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.List;

public final class PropEditAction extends Action
{
    public PropEditAction(String id, List<ObjectDefinition> objects,
        String title, List<String> properties, List<String> classes, 
        StateRestriction stateRestr) throws NullArgumentException
    {
        super(id, objects);
        m_title = Utilities.checkArgument(title, "title");
        m_properties = Utilities.checkArgument(properties, "properties");
        m_classes = Utilities.checkArgument(classes, "classes");
        // One restriction covers the whole action. In PropEdit2Action, by contrast, each property
        // and class carries its own restriction.
        m_stateRestr = Utilities.checkArgument(stateRestr, "stateRestr");
    }
    
    @Override
    public ActionType getType()
    {
        return ActionType.PropEdit;
    }
    
    public String getTitle()
    {
        return m_title;
    }
    
    public List<String> getProperties()
    {
        return m_properties;
    }
    
    public List<String> getClasses()
    {
        return m_classes;
    }
    
    public StateRestriction getStateRestriction()
    {
        return m_stateRestr;
    }
    
    private final String m_title;
    private final ImmutableList<String> m_properties;
    private final ImmutableList<String> m_classes;
    private final StateRestriction m_stateRestr;
}
