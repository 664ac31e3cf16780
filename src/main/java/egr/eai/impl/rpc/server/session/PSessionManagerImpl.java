/*
 * Exposes session management over RPC by delegating to the server's session manager: checking for
 * open sessions, opening a session from string options, closing one and keeping one alive. Unlike
 * the other procedures, these calls acquire no session lock and log failures against the
 * application rather than against a session.
 */
package egr.eai.impl.rpc.server.session;

import egr.eai.exceptions.EAIException;
import egr.eai.impl.rpc.server.common.ProgramBase;
import egr.eai.impl.rpc.server.common.RPCServerImpl;
import egr.eai.rpc.session.PSessionManager;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Pair;
import egr.generic.rpc.ProcedureFailureException;

import java.util.Map;
import java.util.UUID;

public final class PSessionManagerImpl extends ProgramBase implements PSessionManager {

    public PSessionManagerImpl(RPCServerImpl server) {
        super(server);
    }

    @Override
    public boolean hasOpenSession() {
        try {
            // Returns true for any nonzero open-session count, for example 1 or 5, and false only
            // at 0.
            return getSessionManager().getOpenSessionCount() != 0;
        }
        catch (Throwable x) {
            log(getApplication()).debug(x);
            throw x;
        }
    }

    @Override
    public UUID openSession(Map<String, String> options) throws ProcedureFailureException {
        try {
            // The option map's entries become a list of key/value pairs, in the map's iteration
            // order, before the session is opened.
            final ImmutableList<Pair<String, String>> list = Immutable.map(options.entrySet(), Pair::fromMapEntry);
            return getSessionManager().openSession(list);
        }
        catch (EAIException x) {
            if (x.isLogicError()) {
                log(getApplication()).debug(x);
            }
            throw new ProcedureFailureException(x);
        }
        catch (Throwable x) {
            log(getApplication()).debug(x);
            throw x;
        }
    }

    @Override
    public void closeSession(UUID sessionId) {
        try {
            getSessionManager().closeSession(sessionId);
        }
        catch (Throwable x) {
            log(getApplication()).debug(x);
            throw x;
        }
    }

    @Override
    public boolean keepAlive(UUID sessionId) {
        try {
            // Returns whatever the session manager reports for this ID, without interpreting it.
            return getSessionManager().keepAlive(sessionId);
        }
        catch (Throwable x) {
            log(getApplication()).debug(x);
            throw x;
        }
    }

}
