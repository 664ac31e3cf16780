/*
 * RPC program ProjectStore, with one call under method id 1 that lists stored projects by the
 * given options and returns them as XStoredProjectData.
 */
package egr.eai.rpc.project.store;

import egr.eai.project.store.ListProjectsOptions;
import egr.eai.rpc.RPCSessionContext;
import egr.generic.rpc.RPCException;
import egr.generic.rpc.annotation.RPCMethod;
import egr.generic.rpc.annotation.RPCProgram;

import java.util.List;

@RPCProgram(name = "ProjectStore", context = RPCSessionContext.class)
public interface PProjectStore
{
	@RPCMethod(id = 1)
	public List<XStoredProjectData> listProjects(ListProjectsOptions options) throws RPCException;
}
