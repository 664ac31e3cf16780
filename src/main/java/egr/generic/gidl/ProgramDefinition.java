/*
 * Describes an RPC program by qualified, module and simple names, a UUID, ordered methods and a
 * request context type that writers skip when null.
 */
package egr.generic.gidl;

import egr.generic.gdr.convert.Datatype;
import egr.generic.rpc.RPCContext;

import java.util.List;
import java.util.UUID;

public interface ProgramDefinition
    extends Scope
{
    @Override
    public String getQName();

    public String getModuleName();

    public String getSimpleName();

    public UUID getProgramId();

    public List<MethodDefinition> getMethods();

    public Datatype<? extends RPCContext> getRequestContext();
}
