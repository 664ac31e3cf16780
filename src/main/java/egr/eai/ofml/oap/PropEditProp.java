/*
 * Pairs a property key with its StateRestriction and serves as the per-property entry of
 * PropEdit2Action. Both values are required and fixed after construction. The restriction None
 * asks for neither visibility nor editability.
 */
package egr.eai.ofml.oap;

import egr.generic.NullArgumentException;

/**
 * Specifies property restrictions for configurating an article.
 */
public final class PropEditProp
{
    public PropEditProp(String propKey, StateRestriction stateRestr) throws NullArgumentException
    {
        m_propKey = Utilities.checkArgument(propKey, "propKey");
        m_stateRestr = Utilities.checkArgument(stateRestr, "stateRestr");
    }
    
    public String getPropertyKey()
    {
        return m_propKey;
    }
    
    public StateRestriction getStateRestriction()
    {
        return m_stateRestr;
    }
    
    private final String m_propKey;
    private final StateRestriction m_stateRestr;
}
