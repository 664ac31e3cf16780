/*
 * Exposes project listing as an RPC procedure. listProjects takes a locked session, checks that
 * the ProjectStore feature is enabled, asks IProjectStore for the stored projects that match the
 * options, and converts each one to XStoredProjectData. Errors are handled the same way as in the
 * backup procedures: an EAIException becomes a ProcedureFailureException and is logged only for
 * logic errors, while other throwables are logged and rethrown.
 */
package egr.eai.impl.rpc.server.project;

import egr.eai.exceptions.EAIException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.impl.rpc.server.common.ProgramBase;
import egr.eai.impl.rpc.server.common.RPCServerImpl;
import egr.eai.project.store.IProjectStore;
import egr.eai.project.store.ListProjectsOptions;
import egr.eai.rpc.project.store.PProjectStore;
import egr.eai.rpc.project.store.XStoredProjectData;
import egr.eai.server.IServerSession;
import egr.eai.server.LockedSession;
import egr.eai.util.Funcs;
import egr.generic.Immutable;
import egr.generic.rpc.ProcedureFailureException;

import java.util.List;

public final class PProjectStoreImpl extends ProgramBase implements PProjectStore {

    public PProjectStoreImpl(RPCServerImpl server) {
        super(server);
    }

    @Override
    public List<XStoredProjectData> listProjects(ListProjectsOptions options) throws ProcedureFailureException {
        try (final LockedSession locked = acquireSession()) {
            final IServerSession session = locked.getSession();
            try {
                final IProjectStore service = getProjectStore(session);
                // Each stored project returned by the service goes through the XStoredProjectData
                // constructor, and the results are collected in an immutable list.
                return Immutable.map(service.listProjects(session, options), XStoredProjectData::new);
            }
            catch (EAIException x) {
                if (x.isLogicError()) {
                    log(session).debug(x);
                }
                throw new ProcedureFailureException(x);
            }
            catch (Throwable x) {
                log(session).debug(x);
                throw x;
            }
        }
    }

    /**
     * Checks the feature first, so a disabled feature fails before the service is looked up.
     */
    private IProjectStore getProjectStore(IServerSession session) throws FeatureNotEnabledException, ServiceNotSupportedException {
        if (!Funcs.isFeatureEnabled(session, "egr.eai.ws.project.ProjectStore")) {
            throw new FeatureNotEnabledException("egr.eai.ws.project.ProjectStore");
        }
        return getApplication().getAppService(IProjectStore.class);
    }
}
