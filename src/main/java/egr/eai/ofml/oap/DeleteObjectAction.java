/*
 * Action of type DeleteObj with only the base id and object list; it inherits ignoreActionObjects
 * as false, so its object list is not flagged to be ignored.
 */
package egr.eai.ofml.oap;

import egr.generic.NullArgumentException;

import java.util.List;

public final class DeleteObjectAction extends Action
{
    public DeleteObjectAction(final String id, final List<ObjectDefinition> objects)
        throws NullArgumentException
    {
        super(id, objects);
    }
    
    @Override
    public ActionType getType()
    {
        return ActionType.DeleteObj;
    }
}
