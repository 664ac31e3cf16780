/*
 * A LockedSession that always returns the session given to its constructor and does nothing else.
 * Closing, suspending and setting the project are no-ops, the session context, the new context and
 * the last access time are null, and the list of all contexts is empty.
 */
package egr.eai.server;

import egr.eai.project.IProject;
import egr.generic.Timestamp;

import java.util.List;

/** A lock on one given session, for tests that hand a web service a session manager. */
public final class SessionLock extends LockedSession {

    private final IServerSession m_session;

    public SessionLock(IServerSession session) {
        m_session = session;
    }

    public void close() {}
    public IServerSession getSession() { return m_session; }
    public ISessionContext getSessionContext() { return null; }
    public void triggerSuspend() {}
    public Timestamp getTimeOfLastAccess() { return null; }
    public ISessionContext newSessionContext() { return null; }
    public void disposeSessionContext() {}
    public List<? extends ISessionContext> getAllSessionContexts() { return List.of(); }
    public void setCurrentProject(IProject project) {}
}
