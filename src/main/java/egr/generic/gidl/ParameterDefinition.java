/*
 * A method parameter: a typed variable plus its passing mode.
 */
package egr.generic.gidl;

import egr.generic.rpc.annotation.RPCParam;

public interface ParameterDefinition<T>
    extends VariableDefinition<T>
{
    RPCParam.Mode getMode();
}
