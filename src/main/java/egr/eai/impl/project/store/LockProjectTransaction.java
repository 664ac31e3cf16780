/*
 * Acquires, refreshes or skips a database lock on a stored project and records the resulting lock
 * id. There are two ways in. One starts from an IProject: lockProject1 looks up the project row,
 * its group and the user's permissions, then hands over to lockProject2. The other starts from
 * data already loaded and runs lockProject2 directly. Each `run` gives Transaction.run a factory
 * for the instance and the body to call with a ProjectSchema. Checked exceptions are wrapped in
 * WrappedException to get out of the body, then unwrapped in `run`. Afterwards callers read
 * getProjectDBID and getLockId.
 */
package egr.eai.impl.project.store;

import egr.eai.fw.ISession;
import egr.eai.impl.project.db.PRDBDataException;
import egr.eai.impl.project.db.ProjectData;
import egr.eai.impl.project.db.ProjectGroupData;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.impl.project.db.VersionData;
import egr.eai.project.IProject;
import egr.eai.project.store.LockingMode;
import egr.eai.project.store.Permission;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.project.store.ProjectLockException;
import egr.eai.project.store.ProjectNotFoundException;
import egr.generic.Util;

import java.time.Duration;
import java.util.Optional;
import java.util.UUID;

final class LockProjectTransaction extends Transaction
{
    /**
     * Null when built from preloaded data; only lockProject1 reads it.
     */
    private final IProject m_project;
    private final LockingMode m_lockMode;

    /**
     * Lock id the caller already holds; it is passed to both the refresh and the acquire calls.
     */
    private final UUID m_oldLockId;

    /**
     * True only when the project already carries a non-nil lock id, so lockProject2 tries to
     * extend that lock before acquiring a new one.
     */
    private final boolean m_tryRefresh;
    /**
     * Set by the preloading constructor, or by lockProject1 before it calls lockProject2, which
     * reads all four fields.
     */
    private ProjectData m_projData;
    private VersionData m_version;
    private ProjectGroupData m_projGroup;
    private UserPermissions m_userPerms;

    /**
     * Stays nil when the effective mode is NoLock or when TryLock fails.
     */
    private UUID m_lockId = Util.NIL_UUID;

    private LockProjectTransaction( ISession session, short dataDomainId, IProject project,
            LockingMode lockMode )
    {
        super( session, dataDomainId );

        final var oldLockId = project.getLockId();
        m_project = project;
        m_lockMode = lockMode;
        m_oldLockId = oldLockId;
        // A nil old lock id means there is nothing to refresh.
        m_tryRefresh = ! Util.gIsNilUUID(oldLockId);
    }

    private LockProjectTransaction( ISession session, short dataDomainId, ProjectData data,
            VersionData version, ProjectGroupData projGroup, UserPermissions userPerms,
            LockingMode lockMode, UUID oldLockId )
    {
        super( session, dataDomainId );

        m_project = null;
        m_lockMode = lockMode;
        m_oldLockId = oldLockId;
        m_tryRefresh = false;
        m_projData = data;
        m_version = version;
        m_projGroup = projGroup;
        m_userPerms = userPerms;
    }

    static LockProjectTransaction run( ProjectStore store, IProject project, LockingMode lockMode )
            throws ProjectDatabaseException, ProjectNotFoundException, ProjectLockException
    {
        // Default mode reads m_version, which the IProject constructor never sets, so this path
        // must get an explicit mode.
        assert lockMode != LockingMode.Default;

        final var session = project.getSession();
        final var ddomId = store.getDataDomainId( session.getDataDomain(), false );
        try
        {
            return Transaction.run( store,
                    () -> new LockProjectTransaction( session, ddomId, project, lockMode ),
                    LockProjectTransaction::lockProject1 );
        }
        catch( WrappedException ex )
        {
            // unwrap always throws the wrapped checked exception; the `throw` only tells the
            // compiler that control ends here.
            throw ex.unwrap();
        }
    }

    static LockProjectTransaction run( ProjectStore store, ISession session, ProjectData projData,
            VersionData version, ProjectGroupData projGroup, UserPermissions userPerms,
            LockingMode lockMode, UUID oldLockId ) throws ProjectDatabaseException, ProjectLockException
    {
        final var ddomId = store.getDataDomainId( session.getDataDomain(), false );
        return Transaction.run( store,
                () -> new LockProjectTransaction( session, ddomId, projData, version, projGroup,
                        userPerms, lockMode, oldLockId ),
                LockProjectTransaction::lockProject2 );
    }

    int getProjectDBID()
    {
        return m_projData.dbid;
    }
    
    UUID getLockId()
    {
        return m_lockId;
    }

    @Override
    protected boolean isReadOnly()
    {
        // Lets Transaction.run treat a NoLock run as read-only.
        return m_lockMode == LockingMode.NoLock;
    }

    private void lockProject1( ProjectSchema schema )
            throws ProjectDatabaseException, WrappedException
    {
        final var projId = m_project.getProjectId();
        final var projGroup = m_project.getProjectGroup();
        try
        {
            // The lookup is limited to the project's own group; Optional.of requires that group to
            // be non-null.
            final ProjectData projData =
                    schema.lookupProject( ddomId, projId, Optional.of(projGroup) );
            if( projData == null )
            {
                throw new ProjectNotFoundException( "project %s not found (in group %s)",
                        projId, projGroup );
            }

            final ProjectGroupData groupData =
                    schema.lookupProjectGroup( ddomId, projGroup );
            if( groupData == null )
            {
                throw new PRDBDataException("project group '%s' referenced by project %s not found",
                        projGroup, projId);
            }

            final UserPermissions userPerms = UserPermissions.get( session, schema, ddomId );

            // These fields must be stored before lockProject2 runs, because it reads them rather
            // than taking parameters.
            m_projData = projData;
            m_projGroup = groupData;
            m_userPerms = userPerms;

            lockProject2( schema );
        }
        catch( ProjectNotFoundException ex )
        {
            // The catch clauses give each checked exception its own wrapper type, so `run` can
            // rethrow it with its original type.
            throw WrappedException.get( ex );
        }
        catch( ProjectLockException ex )
        {
            throw WrappedException.get( ex );
        }
    }

    private void lockProject2( ProjectSchema schema )
            throws ProjectDatabaseException, ProjectLockException
    {
        final var project = m_projData;
        var lockMode = m_lockMode;
        // Default picks the mode itself. An outdated version, for example version 3 when
        // curr_version is 5, gets NoLock. The current version gets Lock if the user has Write
        // permission on the group, and NoLock otherwise.
        if( lockMode == LockingMode.Default )
        {
            if( m_version.version != project.curr_version )
                lockMode = LockingMode.NoLock;
            else
            {
                lockMode = m_userPerms.getProjectGroupPermissions(m_projGroup).test(Permission.Write)
                        ? LockingMode.Lock : LockingMode.NoLock;
            }
        }
        else if (lockMode != LockingMode.NoLock
                && !m_userPerms.getProjectGroupPermissions(m_projGroup).test(Permission.Write))
        {
            // Without Write permission, TryLock quietly degrades to no lock, while Lock and
            // ForceLock fail.
            if (lockMode == LockingMode.TryLock)
                lockMode = LockingMode.NoLock;
            else
            {
                throw new ProjectLockException(
                        "%s has no permission to lock project in group '%s'",
                        m_userPerms.getUserDescription(), m_projGroup.pgrp_id);
            }
        }

        var lockId = Util.NIL_UUID;
        if( lockMode != LockingMode.NoLock )
        {
            final var projDBID = project.dbid;
            final var oldLockId = m_oldLockId;
            final Duration timeout = ProjectStore.LOCK_TIMEOUT;

            // Extending the existing lock keeps the caller's id. If the refresh fails, the code
            // falls through to a fresh acquire.
            if (m_tryRefresh && schema.refreshProjectLock(projDBID, oldLockId, timeout))
                lockId = oldLockId;

            if( Util.gIsNilUUID(lockId) )
            {
                // ForceLock is passed as the last flag. A nil result means the lock was not
                // obtained.
                lockId = schema.acquireProjectLock( projDBID, m_userPerms.getUserName(), timeout,
                        oldLockId, lockMode == LockingMode.ForceLock );
                // Only TryLock accepts a nil lock id; any other mode turns that into an exception.
                if( lockMode != LockingMode.TryLock && Util.gIsNilUUID(lockId) )
                {
                    throw new ProjectLockException( "unable to acquire lock for project %s",
                            project.proj_id );
                }
            }
        }

        // Assigned last, so any exception above leaves the id nil.
        m_lockId = lockId;
    }

    /* Common, abstract base class for the checked exceptions thrown in the transaction body, so
     * that they can be rethrown unwrapped from within the body of 'LockProjectTransaction.run()'.
     */
    private static abstract class WrappedException extends Exception
    {
        /**
         * Always throws. The RuntimeException return type exists only so callers can write `throw
         * ex.unwrap()`.
         */
        abstract RuntimeException unwrap() throws ProjectNotFoundException, ProjectLockException;

        /**
         * Each anonymous subclass captures the exception and declares only that one type in its
         * throws clause.
         */
        static WrappedException get( ProjectNotFoundException ex )
        {
            return new WrappedException()
            {
                RuntimeException unwrap() throws ProjectNotFoundException { throw ex; }
            };
        }

        static WrappedException get( ProjectLockException ex )
        {
            return new WrappedException()
            {
                RuntimeException unwrap() throws ProjectLockException { throw ex; }
            };
        }
    }
}
