/*
 * Describes one RPC method: name, numeric id, hidden and one-way flags, result type, ordered
 * parameters and declared user fault types.
 */
package egr.generic.gidl;

import egr.generic.gdr.convert.Datatype;

import java.util.List;

public interface MethodDefinition {
    public String getName();
    public int getId();
    public boolean isHidden();
    public boolean isOneWay();
    public Datatype<?> getResultType();
    public List<ParameterDefinition<?>> getParameterDefinitions();
    public List<Datatype<? extends Exception>> getUserFaults();
}
