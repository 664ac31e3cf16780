/*
 * Declares the admin RPC program, whose single method returns callout statistics in a map keyed by
 * string.
 */
package egr.eai.server.control;

import egr.eai.fw.CalloutStat;
import egr.generic.rpc.RPCException;
import egr.generic.rpc.annotation.RPCMethod;
import egr.generic.rpc.annotation.RPCProgram;

import java.util.Map;

@RPCProgram (module = "esc", name = "Admin")
public interface AdminServer
{
    @RPCMethod (id = 1, name = "calloutStats")
    public Map<String, CalloutStat> getCalloutStats () throws RPCException;
}
