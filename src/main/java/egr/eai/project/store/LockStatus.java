package egr.eai.project.store;

import egr.generic.NullArgumentException;

import java.time.Instant;
import java.util.UUID;

/** Information on the status of a project lock. */
public final class LockStatus
{

    /**
     * Immutable: every field is final and is set only in the constructor.
     */
    private final UUID m_lockId;

    private final String m_lockHolder;

    private final Instant m_lockTime;

    /**
     * All three values are required. A null argument throws NullArgumentException before any field
     * is set, so an instance never holds null.
     */
    public LockStatus(UUID lockId, String lockHolder, Instant lockTime)
    {
        if (lockId == null) {
            throw new NullArgumentException("lockId");
        }
        if (lockHolder == null) {
            throw new NullArgumentException("lockHolder");
        }
        if (lockTime == null) {
            throw new NullArgumentException("lockTime");
        }
        m_lockId = lockId;
        m_lockHolder = lockHolder;
        m_lockTime = lockTime;
    }

    /** Returns the ID of the lock. */
    public UUID getLockId()
    {
        return m_lockId;
    }

    /** Returns the lock holder. */
    public String getLockHolder()
    {
        return m_lockHolder;
    }

    /** Returns the lock time. */
    public Instant getLockTime()
    {
        return m_lockTime;
    }

}
