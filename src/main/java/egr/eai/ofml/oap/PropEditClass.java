/*
 * Pairs a property class name with its StateRestriction and serves as an entry of PropEdit2Action.
 * Both values are required and fixed after construction.
 */
package egr.eai.ofml.oap;

import egr.generic.NullArgumentException;

public final class PropEditClass
{
    public PropEditClass(String propClass, StateRestriction stateRestr) throws NullArgumentException
    {
        m_propClass = Utilities.checkArgument(propClass, "propClass");
        m_stateRestr = Utilities.checkArgument(stateRestr, "stateRestr");
    }
    
    public String getPropertyClass()
    {
        return m_propClass;
    }
    
    public StateRestriction getStateRestriction()
    {
        return m_stateRestr;
    }
    
    private final String m_propClass;
    private final StateRestriction m_stateRestr;
}
