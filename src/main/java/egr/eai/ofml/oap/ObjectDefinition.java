/*
 * Pairs an ObjectCategory with its string arguments to describe which objects an action refers to.
 * Both values are required, and the arguments are held as an ImmutableList.
 */
package egr.eai.ofml.oap;

import egr.generic.ImmutableList;

import java.util.List;

public final class ObjectDefinition
{
    public ObjectDefinition(ObjectCategory category, List<String> arguments)
    {
        m_category = Utilities.checkArgument(category, "category");
        m_arguments = Utilities.checkArgument(arguments, "arguments");
    }
    
    public ObjectCategory getCategory()
    {
        return m_category;
    }
    
    public List<String> getArguments()
    {
        return m_arguments;
    }

    private final ObjectCategory m_category;
    private final ImmutableList<String> m_arguments;
}
