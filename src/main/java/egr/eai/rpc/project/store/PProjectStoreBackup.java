/*
 * RPC program ProjectStoreBackup, bound to RPCSessionContext, pairs backup and restore at two
 * levels. The whole store goes through one ProjectStoreBackup, and single projects go through
 * lists of XProjectBackup. restoreProject reports known failures in a RestoreProjectResult.
 */
package egr.eai.rpc.project.store;

import egr.eai.project.store.ProjectStoreBackup;
import egr.eai.project.store.RestoreProjectOptions;
import egr.eai.project.store.RestoreProjectStoreOptions;
import egr.eai.rpc.RPCSessionContext;
import egr.generic.ObjectHolder;
import egr.generic.rpc.RPCException;
import egr.generic.rpc.annotation.RPCMethod;
import egr.generic.rpc.annotation.RPCParam;
import egr.generic.rpc.annotation.RPCProgram;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

@RPCProgram(name = "ProjectStoreBackup", context = RPCSessionContext.class)
public interface PProjectStoreBackup
{
	@RPCMethod(id = 1)
	public ProjectStoreBackup getProjectStoreBackup() throws RPCException;
	
	@RPCMethod(id = 2)
	public void restoreProjectStore(ProjectStoreBackup backup, RestoreProjectStoreOptions options) throws RPCException;
	
	@RPCMethod(id = 3)
	public List<XProjectBackup> getProjectBackup(UUID projectId) throws RPCException;
	
	@RPCMethod(id = 4)
	public RestoreProjectResult restoreProject(List<XProjectBackup> projectBackups, RestoreProjectOptions options) throws RPCException;
	
	/**
	 * Both time filters are optional and maxCount caps the result. lastModified is an OUT
	 * parameter whose holder receives a value next to the returned ids.
	 */
	@RPCMethod(id = 5)
	public List<UUID> listProjectIds(Optional<Instant> ifModifiedSince, Optional<Instant> ifNotModifiedSince, int maxCount,
			@RPCParam(mode=RPCParam.Mode.OUT) ObjectHolder<Optional<Instant>> lastModified) throws RPCException;
}
