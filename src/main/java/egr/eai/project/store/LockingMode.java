package egr.eai.project.store;

import javax.xml.bind.annotation.XmlType;

/** The locking mode required to acquire a project. */
@XmlType(name = "LockingMode")
public enum LockingMode
{

    /**
     * The default locking mode.
     * @see IProjectStore#loadProject
     */
    Default,

    /** Perform no locking. */
    NoLock,

    /** Attempt to lock the project without failing if it cannot be locked. */
    TryLock,

    /** Attempt to lock the project, failing if a lock is already held by another user. */
    Lock,

    /**
     * Attempt to lock the project, overwriting the lock even if a lock is already held by another user.
     */
    ForceLock,

}
