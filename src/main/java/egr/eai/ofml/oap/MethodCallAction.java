/*
 * Action describing a method call: a MethodCallType plus context, method name and argument string,
 * all passed through Utilities.checkArgument. getType reports ActionType.MethodCall. Whether the
 * object definitions from the base class apply depends on the call type.
 */
package egr.eai.ofml.oap;

import egr.generic.NullArgumentException;

import java.util.List;

public final class MethodCallAction extends Action
{
    public MethodCallAction(String id, List<ObjectDefinition> objects,
        MethodCallType type, String context, String method, String arguments) throws NullArgumentException
    {
        super(id, objects);
        m_type = Utilities.checkArgument(type, "type");
        m_context = Utilities.checkArgument(context, "context");
        m_method = Utilities.checkArgument(method, "method");
        m_arguments = Utilities.checkArgument(arguments, "arguments");
    }
    
    @Override
    public ActionType getType()
    {
        return ActionType.MethodCall;
    }
    
    /**
     * Class calls return true here and Instance calls return false. The action objects therefore
     * matter only when the method runs on object instances.
     */
    @Override
    public boolean ignoreActionObjects()
    {
        return m_type == MethodCallType.Class;
    }
    
    public MethodCallType getMethodCallType()
    {
        return m_type;
    }
    
    public String getContext()
    {
        return m_context;
    }
    
    public String getMethod()
    {
        return m_method;
    }
    
    public String getArguments()
    {
        return m_arguments;
    }
    
    private final MethodCallType m_type;
    private final String m_context;
    private final String m_method;
    private final String m_arguments;
}
