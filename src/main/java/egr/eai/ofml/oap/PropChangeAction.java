/*
 * Action holding a property change: a PropChangeType (Value, Visibility or Editability), a
 * property key and a string value. All three are required, and getType reports
 * ActionType.PropChange.
 */
package egr.eai.ofml.oap;

import egr.generic.NullArgumentException;

import java.util.List;

public final class PropChangeAction extends Action
{
    public PropChangeAction(String id, List<ObjectDefinition> objects, PropChangeType type,
        String propKey, String value) throws NullArgumentException
    {
        super(id, objects);
        m_type = Utilities.checkArgument(type, "type");
        m_propKey = Utilities.checkArgument(propKey, "propKey");
        m_value = Utilities.checkArgument(value, "value");
    }
    
    @Override
    public ActionType getType()
    {
        return ActionType.PropChange;
    }
    
    public PropChangeType getPropChangeType()
    {
        return m_type;
    }
    
    public String getPropertyKey()
    {
        return m_propKey;
    }
    
    public String getValue()
    {
        return m_value;
    }
    
    private final PropChangeType m_type;
    private final String m_propKey;
    private final String m_value;
}
