/*
 * Selection action with no data of its own beyond the id and object definitions passed to Action.
 * getType reports ActionType.SelectObj.
 */
package egr.eai.ofml.oap;

import egr.generic.NullArgumentException;

import java.util.List;

public final class SelectObjectAction extends Action
{
    public SelectObjectAction(String id, List<ObjectDefinition> objects) throws NullArgumentException
    {
        super(id, objects);
    }
    
    @Override
    public ActionType getType()
    {
        return ActionType.SelectObj;
    }
}
