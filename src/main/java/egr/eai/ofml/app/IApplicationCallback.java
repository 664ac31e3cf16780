/*
 * Describes an application function by subsystem, function name, minimum argument count, argument
 * and result types, and invokes it with an OFML context.
 */
package egr.eai.ofml.app;

import egr.eai.ofml.IOFMLContext;

import java.util.List;

public interface IApplicationCallback
{
    String getSubsystem();
    
    String getFunction();
    
    int getMinimumArgumentCount();
    
    boolean isInternal();
    
    List<Class<?>> getArgumentTypes();
    
    Class<?> getResultType();
    
    Object invoke(IOFMLContext context, List<Object> args);
}
