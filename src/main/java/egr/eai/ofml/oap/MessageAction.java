/*
 * Action carrying a required text. getType reports ActionType.Message, and ignoreActionObjects
 * always returns true, so the object definitions given to the base constructor are ignored.
 */
package egr.eai.ofml.oap;

import java.util.List;

public final class MessageAction extends Action
{
    public MessageAction(String id, List<ObjectDefinition> objects, String text)
    {
        super(id, objects);
        m_text = Utilities.checkArgument(text, "text");
    }
    
    @Override
    public ActionType getType()
    {
        return ActionType.Message;
    }
    
    @Override
    public boolean ignoreActionObjects()
    {
        return true;
    }
    
    public String getText()
    {
        return m_text;
    }
    
    private final String m_text;
}
