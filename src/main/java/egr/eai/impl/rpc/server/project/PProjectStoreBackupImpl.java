/*
 * Exposes project-store backup, restore and ID listing as RPC procedures, each forwarded to the
 * application's IProjectStore service. Every public method holds a locked session for the whole
 * call, because try-with-resources releases it. Each one gets the store through getProjectStore,
 * which first checks that the ProjectStore feature is enabled for that session. An EAIException is
 * wrapped in ProcedureFailureException and logged at debug only when it is a logic error, while
 * any other throwable is logged and rethrown unchanged. restoreProject also turns client-side
 * backup file references into local paths through the HTTP server, and reports two known failures
 * as results instead of exceptions.
 */
package egr.eai.impl.rpc.server.project;

import egr.eai.exceptions.EAIException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.http.ISimpleHttpServer;
import egr.eai.impl.rpc.server.common.ProgramBase;
import egr.eai.impl.rpc.server.common.RPCServerImpl;
import egr.eai.project.store.IProjectStore;
import egr.eai.project.store.ProjectBackup;
import egr.eai.project.store.ProjectStoreBackup;
import egr.eai.project.store.RestoreProjectOptions;
import egr.eai.project.store.RestoreProjectStoreOptions;
import egr.eai.project.store.UnknownPriceListException;
import egr.eai.project.store.UnknownProjectGroupException;
import egr.eai.rpc.project.store.PProjectStore;
import egr.eai.rpc.project.store.PProjectStoreBackup;
import egr.eai.rpc.project.store.RestoreProjectResult;
import egr.eai.rpc.project.store.XProjectBackup;
import egr.eai.rpc.project.store.XStoredProjectData;
import egr.eai.server.IServerSession;
import egr.eai.server.LockedSession;
import egr.eai.server.ServerBase;
import egr.eai.util.Funcs;
import egr.generic.Immutable;
import egr.generic.ObjectHolder;
import egr.generic.Pair;
import egr.generic.rpc.ProcedureFailureException;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class PProjectStoreBackupImpl extends ProgramBase implements PProjectStoreBackup {

    public PProjectStoreBackupImpl(RPCServerImpl server) {
        super(server);
    }

    @Override
    public ProjectStoreBackup getProjectStoreBackup() throws ProcedureFailureException {
        try (final LockedSession locked = acquireSession()) {
            final IServerSession session = locked.getSession();
            try {
                final IProjectStore service = getProjectStore(session);
                // The whole store backup comes back from the service as one ProjectStoreBackup
                // value, with no conversion.
                return service.getProjectStoreBackup(session);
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

    @Override
    public void restoreProjectStore(ProjectStoreBackup backupInfo, RestoreProjectStoreOptions options) throws ProcedureFailureException {
        try (final LockedSession locked = acquireSession()) {
            final IServerSession session = locked.getSession();
            try {
                final IProjectStore service = getProjectStore(session);
                // Nothing is returned, so the caller learns of success only because no exception
                // is thrown.
                service.restoreProjectStore(session, backupInfo, options);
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

    @Override
    public List<XProjectBackup> getProjectBackup(UUID projectId) throws ProcedureFailureException {
        try (final LockedSession locked = acquireSession()) {
            final IServerSession session = locked.getSession();
            try {
                final ServerBase server = getServerBase();
                final IProjectStore service = getProjectStore(session);
                // Each backup from the store is wrapped in an XProjectBackup built with the
                // current session and server base, and the results are collected in an immutable
                // list.
                return Immutable.map(service.getProjectBackup(session, projectId), pb -> new XProjectBackup(session, server, pb));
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

    @Override
    public RestoreProjectResult restoreProject(List<XProjectBackup> backups, RestoreProjectOptions options) throws ProcedureFailureException {
        try (final LockedSession locked = acquireSession()) {
            final IServerSession session = locked.getSession();
            try {
                // The HTTP server is looked up under PProjectStore and "restoreProject", not under
                // this interface, and it maps each backup's OBK file reference to a local path.
                final ISimpleHttpServer httpServer = getHttpServer(PProjectStore.class, "restoreProject");
                final IProjectStore service = getProjectStore(session);
                // Each client backup becomes a ProjectBackup that pairs its stored project data
                // with the resolved OBK path. An empty input list passes an empty list on to the
                // store.
                final List<ProjectBackup> pbs = new ArrayList<>(backups.size());
                for (XProjectBackup pb : backups) {
                    XStoredProjectData projectData = pb.getProjectData();
                    Path obkFile = httpServer.getPath(pb.getOBKFile());
                    pbs.add(new ProjectBackup(projectData, obkFile));
                }
                // All backups go to the store in a single call, and success is reported only if
                // that call returns normally.
                service.restoreProject(session, pbs, options);
                return RestoreProjectResult.success();
            }
            catch (UnknownProjectGroupException x) {
                return RestoreProjectResult.unknownProjectGroup(x);
            }
            catch (UnknownPriceListException x) {
                return RestoreProjectResult.unknownPriceList(x);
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

    @Override
    public List<UUID> listProjectIds(Optional<Instant> createdAfter, Optional<Instant> createdBefore, int maxChunkSize, ObjectHolder<Optional<Instant>> continuationToken) throws ProcedureFailureException {
        try (final LockedSession locked = acquireSession()) {
            final IServerSession session = locked.getSession();
            try {
                final IProjectStore service = getProjectStore(session);
                final Pair<List<UUID>,Optional<Instant>> result = service.listProjectIds(session, createdAfter, createdBefore, maxChunkSize);
                // The holder acts as an out-parameter. Every successful call overwrites it with
                // the store's second value, even when that value is an empty Optional.
                continuationToken.value = result.getSecond();
                return result.getFirst();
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
     * Throws FeatureNotEnabledException, naming the feature, when the ProjectStore feature is off
     * for this session. Otherwise it returns the IProjectStore app service, a lookup that can
     * throw ServiceNotSupportedException.
     */
    private IProjectStore getProjectStore(IServerSession session) throws FeatureNotEnabledException, ServiceNotSupportedException {
        if (!Funcs.isFeatureEnabled(session, "egr.eai.ws.project.ProjectStore")) {
            throw new FeatureNotEnabledException("egr.eai.ws.project.ProjectStore");
        }
        return getApplication().getAppService(IProjectStore.class);
    }
}
