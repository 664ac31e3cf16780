package egr.eai.impl.project.db;

import egr.eai.project.store.LockStatus;
import egr.generic.Util;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.UUID;

/**
 * Fields start as empty strings, NIL_UUID and EPOCH rather than null. The lock fields have no such
 * defaults and stay null until set.
 */
public final class ProjectData {

    /**
     * The DBID of the database record.
     */
    public Integer dbid;

    /**
     * The data domain of the database record.
     */
    public short ddom_id;

    /**
     * The group ID of the project.
     */
    public String proj_group = "";

    /**
     * The Id of the project.
     */
    public UUID proj_id = Util.NIL_UUID;

    /**
     * The creation timestamp of the project.
     */
    public Instant ctime = Instant.EPOCH;

    /**
     * The current version number of the project.
     */
    public int curr_version;

    /**
     * The name of the user who created the project.
     */
    public String created_by = "";

    /**
     * The ID of the project lock.
     */
    public UUID lock_id;

    /**
     * The name of the user who owns the project lock.
     */
    public String lock_user;

    /**
     * The time of the project lock.
     */
    public OffsetDateTime lock_time;

    /**
     * Flag indicating if the lock is still valid (not expired), or not.
     */
    public boolean lock_valid;

    public LockStatus getLockStatus()
    {
        // Returns null whenever lock_valid is false, whatever the other lock fields hold. When
        // lock_valid is true, lock_time must be non-null, or toInstant throws.
        return lock_valid ? new LockStatus(
            lock_id, lock_user, lock_time.toInstant()
        ) : null;
    }
}
