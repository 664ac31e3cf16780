package egr.eai.project.store;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.IService;
import egr.eai.fw.ISession;
import egr.eai.fw.auth.UserInformation;
import egr.eai.fw.fscache.FileCacheException;
import egr.eai.project.IProject;
import egr.eai.project.ProjectException;
import egr.generic.Flags;
import egr.generic.LanguageMap;
import egr.generic.Pair;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

/**
 * Storage service for projects and the data that administers them: locks, price lists, number
 * schemes, project groups, users, admin roles and backups. Nearly every operation declares
 * ProjectDatabaseException, including reads such as getLockStatus, so callers must expect it at
 * any time. Operations that take a name wildcard act on every matching entry, so one update or
 * remove call can change several price lists, number schemes or project groups at once. On the
 * update methods, an empty Optional leaves that property unchanged. The user and admin-role
 * operations take no session. listProjectIds pages through results: with a limit of 100 and 250
 * matching projects, the first call returns 100 IDs and an instant, which is passed as fromTime to
 * the next call; the third call returns the last 50 and no instant.
 */
public interface IProjectStore extends IService
{

    /**
     * Save a project to the store using the given options.
     * @param project The unbound project to save.
     * @param storeOptions The options for storing the unbound project.
     * @return The voucher URI of the project.
     *
     * @throws ProjectDatabaseException The project database is not running, for example because some long-running process (like a
     *                                  backup) is being performed.
     * @throws ProjectStoreIOException An I/O error occurred reading or writing from the disk.
     *
     * @throws ProjectAlreadyExistsException a project already exists at the given path.
     * @throws ProjectNotFoundException if a project could not be found or an existing project has to be updated but is not the
     *                                  newest version.
     *
     * @throws IllegalProjectStoreOperationException if an invalid step is performed.
     * @throws UnknownProjectGroupException if the project group is not known by the store.
     * @throws PermissionDeniedException if insufficient permissions are assigned to the user.
     * @throws ProjectLockException if the project is locked.
     * @throws UnknownPriceListException if the price list is not known by the store.
     *
     * @throws ProjectStoreInconsistencyException An inconsistency is detected in the project store.
     * @throws ProjectException If the export fails.
     * @throws FileCacheException If the export fails due to an I/O error.
     */
    public URI saveProject(IProject project, SaveProjectOptions storeOptions)
        throws ProjectDatabaseException, ProjectStoreIOException, ProjectAlreadyExistsException, ProjectNotFoundException,
        IllegalProjectStoreOperationException, UnknownProjectGroupException, PermissionDeniedException, ProjectLockException,
        UnknownPriceListException, ProjectStoreInconsistencyException, ProjectException, FileCacheException;

    /**
     * Loads a project from a persistent store. A new instance is returned, or {@code updateInstance} is updated and returned.
     * @param session The associated session.
     * @param projectURI The URI of the project to load.
     * @param lockingMode The required locking mode.
     * @param updateInstance The instance to update; if {@code null}, a new instance should be created.
     * @return The project loaded from the persistent store.
     *
     * @throws ArgumentException If a method argument is invalid.
     *
     * @throws ProjectDatabaseException The project database is not running, for example because some long-running process (like a
     *                                  backup) is being performed.
     *
     * @throws ProjectNotFoundException If no project with given URI exists.
     * @throws PermissionDeniedException If the user has insufficient permissions to load the project.
     * @throws InvalidPriceListException If the project's price list is invalid.
     * @throws ProjectLockException If the project is locked (depending on the locking mode).
     *
     * @throws ProjectException If the load operation failed.
     */
    public IProject loadProject(ISession session, URI projectURI, LockingMode lockingMode, IProject updateInstance)
        throws ArgumentException, ProjectDatabaseException, ProjectNotFoundException, PermissionDeniedException,
        InvalidPriceListException, ProjectLockException, ProjectException;

    /**
     * Creates a new empty unbound project in the given project group with the given name.
     * @param session The session to create the new project for.
     * @param projectGroup The projectGroup to create the new project in.
     * @param name The name of the new project.
     * @return The new empty unbound project.
     *
     * @throws ArgumentException If {@code projectGroup} or {@code name} is {@code null}.
     *
     * @throws ProjectDatabaseException The project database is not running, for example because some long-running process (like a
     *                                  backup) is being performed.
     *
     * @throws UnknownProjectGroupException If the project store has no project group with the given name.
     * @throws PermissionDeniedException If the user has insufficient permissions to create the project.
     * @throws InvalidPriceListException If the default price list is invalid.
     *
     * @throws ProjectException If the create operation failed.
     */
    public IProject newProject(ISession session, String projectGroup, String name)
        throws ArgumentException, ProjectDatabaseException, UnknownProjectGroupException, PermissionDeniedException,
        InvalidPriceListException, ProjectException;

    /**
     * Delete given projects.
     * @param session The session.
     * @param projectURIs The URIs of the projects that should be deleted.
     * @param deleteOptions The options.
     * @return The subset of project URIs that were not deleted.
     *
     * @throws ArgumentException If the URI set is {@code null}.
     *
     * @throws ProjectDatabaseException The project database is not running, for example because some long-running process (like a
     *                                  backup) is being performed.
     *
     * @throws PermissionDeniedException If the user has insufficient permissions to delete the project.
     * @throws ProjectNotFoundException If the project does not exist or may not be viewed by the calling session.
     * @throws ProjectLockException If the project is locked by another session.
     */
    public Set<URI> deleteProjects(ISession session, Set<URI> projectURIs, DeleteProjectsOptions deleteOptions)
        throws ArgumentException, ProjectDatabaseException, UnknownProjectGroupException, PermissionDeniedException,
        ProjectNotFoundException, ProjectLockException;

    /**
     * Returns the auto-save options of the given session.
     * @param session The session, or {@code null} to return the default auto-save options.
     */
    public AutoSaveOptions getAutoSaveOptions(ISession session);

    /** Sets the auto-save options for a session. */
    public void setAutoSaveOptions(ISession session, AutoSaveOptions options);

    /**
     * Acquires, upgrades or removes a lock on a project.
     *
     * @param project The project to lock.
     * @param lockingMode The locking mode to update.
     * @return {@code true} if the lock was updated.
     *
     * @throws ArgumentException If a method argument is invalid.
     * @throws ProjectDatabaseException The project database is not running, for example because some long-running process (like a
     *                                  backup) is being performed.
     * @throws ProjectNotFoundException If the project does not exist.
     * @throws ProjectLockException If the project is locked (depending on the locking mode).
     */
    public boolean updateProjectLock(IProject project, LockingMode lockingMode)
        throws ArgumentException, ProjectDatabaseException, ProjectNotFoundException, ProjectLockException;

    /**
     * Returns the locked status for a project.
     * @param project The project the status is queried for.
     * @return The requested {@link LockStatus}, or {@code null} if the project is not locked.
     *
     * @throws ProjectDatabaseException The project database is not running, for example because some long-running process (like a
     *                                  backup) is being performed.
     */
    public LockStatus getLockStatus(IProject project) throws ProjectDatabaseException;

    /**
     * Forcefully removes a lock.
     * @param lockId The ID of the lock to remove.
     * @return {@code true} if a lock was removed, {@code false} if the lock did not exist.
     *
     * @throws ProjectDatabaseException The project database is not running, for example because some long-running process (like a
     *                                  backup) is being performed.
     */
    public boolean releaseLock(UUID lockId) throws ProjectDatabaseException;

    /**
     * Lists available projects.
     */
    public List<IStoredProjectData> listProjects(ISession session, ListProjectsOptions listOptions)
        throws ArgumentException, ProjectDatabaseException;

    /**
     * Lists available project IDs sorted by creation time from oldest to newest.
     *
     * @param session The session.
     * @param fromTime The begin date.
     * @param toTime The ending date. If given, it must not be before {@code fromTime}.
     * @param limit Limits the number of returned values.
     * @return The project IDs created between {@code fromTime} and {@code toTime}, and the instant from which the next values can
     *         be listed, if any remain.
     */
    public Pair<List<UUID>, Optional<Instant>> listProjectIds(ISession session, Optional<Instant> fromTime,
        Optional<Instant> toTime, int limit) throws ProjectDatabaseException, PermissionDeniedException;

    /**
     * Lists the possible completions for a project attribute.
     * @param session The session.
     * @param listOptions Options defining the list operation.
     * @return The completion strings.
     *
     * @throws ArgumentException if an argument is invalid
     * @throws ProjectDatabaseException The project database is not running, for example because some long-running process (like a
     *                                  backup) is being performed.
     */
    public List<String> listCompletions(ISession session, ListCompletionsOptions listOptions)
        throws ArgumentException, ProjectDatabaseException;

    /**
     * Add a price list to the store's database.
     *
     * @param session The session.
     * @param name The (unique) name of the price list.
     * @param description The description of the new price list.
     * @param currency The name of the currency in which the prices in the new price list are defined.
     *
     * @throws ArgumentException If any argument is invalid.
     * @throws PermissionDeniedException If the user has insufficient permissions to add the price list.
     */
    public void addPriceList(ISession session, String name, String description, String currency)
        throws ArgumentException, ProjectDatabaseException, PermissionDeniedException;

    /**
     * Modifies price lists in the database.
     * @param session The session.
     * @param nameWildcard The wildcard for selecting the price lists to update.
     * @param currentName The new (unique) name of the price list, if it should change.
     * @param newAliases The new list of aliases, if it should change.
     * @param newDescriptions The new descriptions, if they should change.
     *
     * @throws ArgumentException If an argument is invalid.
     * @throws PermissionDeniedException If the user has insufficient permissions to modify the price list.
     */
    public void updatePriceList(ISession session,
        String nameWildcard,
        Optional<String> currentName,
        Optional<Collection<String>> newAliases,
        Optional<LanguageMap<String>> newDescriptions)
        throws ArgumentException, ProjectDatabaseException, PermissionDeniedException;

    /**
     * Remove price lists matching the wildcard expression.
     * @param session The session.
     * @param nameWildcard The wildcard expression of the price lists to remove.
     *
     * @throws PermissionDeniedException If the user has insufficient permissions to remove the price list.
     */
    public void removePriceList(ISession session, String nameWildcard)
        throws ProjectDatabaseException, PermissionDeniedException;

    /**
     * Lists information of the price list definitions matching the given wildcard expression.
     * @param session The session.
     * @param nameWildcard The wildcard expression that selects the price lists to include in the return list.
     *
     * @throws ProjectDatabaseException if the database throws an exception.
     */
    public Collection<PriceList> getPriceLists(ISession session, String nameWildcard)
        throws ProjectDatabaseException;

    /**
     * Add a number scheme to the store's database.
     *
     * @param session The session.
     * @param name The (unique) name of the scheme.
     * @param description The description of the scheme.
     * @param minNumber The minimum project number.
     * @param maxNumber The maximum project number.
     *
     * @throws ArgumentException If any argument is invalid.
     * @throws PermissionDeniedException If the user has insufficient permissions to add the number scheme.
     */
    public void addNumberScheme(ISession session, String name, String description, OptionalLong minNumber,
        OptionalLong maxNumber)
        throws ArgumentException, ProjectDatabaseException, PermissionDeniedException;

    /**
     * Updates number scheme definitions in the database.
     * @param session The session.
     * @param nameWildcard The wildcard selecting the number schemes that are updated.
     * @param newName The new name for the number scheme.
     * @param newMinNumber The new minimum number.
     * @param newMaxNumber The new maximum project number.
     * @param newCounter The new counter value that will be used for allocating the next project number.
     * @param newTimeZone The new time zone used for timestamping new project numbers.
     *
     * @throws ArgumentException If an argument is invalid.
     * @throws PermissionDeniedException If the user has insufficient permissions to modify the number scheme.
     */
    public void updateNumberScheme(
        ISession session, String nameWildcard,
        Optional<String> newName,
        OptionalLong newMinNumber, OptionalLong newMaxNumber,
        OptionalLong newCounter, Optional<ZoneId> newTimeZone)
        throws ArgumentException, ProjectDatabaseException, PermissionDeniedException;

    /**
     * Removes the number schemes matching the given wildcard.
     * @param session The session.
     * @param nameWildcard The wildcard selecting the number schemes to remove.
     *
     * @throws PermissionDeniedException If the user has insufficient permissions to remove the number scheme.
     */
    public void removeNumberScheme(ISession session, String nameWildcard)
        throws ProjectDatabaseException, PermissionDeniedException;

    /**
     * Lists information of the number schemes matching the given wildcard expression.
     * @param session The session.
     * @param nameWildcard The wildcard expression that selects the number schemes to include in the result list.
     *
     * @throws ProjectDatabaseException if the database throws an exception.
     */
    public Collection<ProjectNumberScheme> getNumberSchemes(ISession session, String nameWildcard)
        throws ProjectDatabaseException;

    /**
     * Add a project group to the store's database.
     *
     * @param session The session.
     * @param name The (unique) name of the group.
     * @param fullAccess If {@code true}, newly allocated roles are allowed R/W access.
     * @param numberScheme The name of the number scheme used for allocating numbers for projects that are added to the new project
     *                     group.
     * @param defaultPriceList The {@link PriceList#getName() name} of the price list that is used for projects that are added to
     *                         the new project group.
     *
     * @throws ArgumentException If any of the arguments is invalid.
     * @throws PermissionDeniedException If the user has insufficient permissions to add the project group.
     */
    public void addProjectGroup(ISession session, String name, boolean fullAccess, String numberScheme, String defaultPriceList)
        throws ArgumentException, ProjectDatabaseException, PermissionDeniedException;

    /**
     * Updates project group definitions in the database.
     * @param session The session.
     * @param nameWildcard The wildcard selecting the project groups that are updated.
     * @param newFullAccess The new value of the {@code fullAccess} attribute.
     * @param newName The new name of the project group.
     * @param newUsers The new role names of the project group.
     * @param newPermissions The new permissions per role of the project group.
     * @param newShortNames The new short names of the project group.
     * @param newDescriptions The new descriptions of the project group.
     * @param newComments The new comments on the project group.
     *
     * @throws ArgumentException If an argument is invalid.
     * @throws PermissionDeniedException If the user has insufficient permissions to modify the project group.
     */
    public void updateProjectGroup(
        ISession session, String nameWildcard,
        Optional<Boolean> newFullAccess,
        Optional<String> newName,
        Optional<Set<String>> newUsers,
        Optional<Map<String, Flags<Permission>>> newPermissions,
        Optional<LanguageMap<String>> newShortNames,
        Optional<LanguageMap<String>> newDescriptions,
        Optional<LanguageMap<String>> newComments)
        throws ArgumentException, ProjectDatabaseException, PermissionDeniedException;

    /**
     * Removes the project groups matching the given wildcard.
     * @param session The session.
     * @param name The wildcard selecting the project groups to remove.
     *
     * @throws PermissionDeniedException If the user has insufficient permissions to remove the project group.
     */
    public void removeProjectGroup(ISession session, String name)
        throws ProjectDatabaseException, PermissionDeniedException;

    /**
     * Lists information of the project groups matching the given wildcard expression.
     * @param session The session.
     * @param nameWildcard The wildcard expression that selects the project groups to include.
     *
     * @throws ProjectDatabaseException if the database throws an exception.
     */
    public Collection<ProjectGroup> getProjectGroups(ISession session, String nameWildcard)
        throws ProjectDatabaseException;

    /**
     * Returns the first message for SCRAM authentication using SHA256.
     */
    public String scramSHA256first(ISession session, String clientFirstMessage)
        throws ProjectDatabaseException;

    /** Returns the final message for SCRAM authentication using SHA256. */
    public String scramSHA256final(ISession session, String clientFinalMessage);

    /**
     * Lists the users whose names match the wildcard.
     */
    public Collection<UserInformation> listUsers(String nameWildcard)
        throws ArgumentException, ProjectDatabaseException;

    /**
     * Adds the given user.
     * @throws ArgumentException If any argument is invalid.
     */
    public void addUser(String anyProjectGroup, UserInformation userInfo, String password)
        throws ArgumentException, ProjectDatabaseException;

    /**
     * Changes a user's project-group assignment. The kind of change is given as a single character
     * code. The groups are given both as a selector string and as a collection.
     */
    public void modifyUser(String anyProjectGroup, String userId, String selectProjectGroups, char operation,
        Collection<String> modifiedProjectGroups)
        throws ArgumentException, ProjectDatabaseException;

    /** Deletes the given users. */
    public void deleteUsers(String anyProjectGroup, Collection<String> userIds, boolean projectGroupsOnly)
        throws ArgumentException, ProjectDatabaseException;

    /**
     * Returns the admin roles as a set, so the result has no order and no duplicates.
     */
    public Set<String> listAdminRoles(String anyProjectGroup)
        throws ArgumentException, ProjectDatabaseException;

    /**
     * Unlike the other admin-role methods, this one takes no project group argument.
     */
    public void addAdminRole(String userRole, String adminRole)
        throws ArgumentException, ProjectDatabaseException;

    /**
     * Has the same shape as deleteUsers: a group name, a collection of names and a boolean flag.
     */
    public void deleteAdminRoles(String anyProjectGroup, Collection<String> userRoles, boolean adminRolesOnly)
        throws ArgumentException, ProjectDatabaseException;

    /**
     * Returns a backup of the base project store configuration.
     * @param session The session which must have backup & restore permissions to execute.
     *
     * @throws ArgumentException if an argument is invalid.
     * @throws PermissionDeniedException If the user may not backup and restore the store.
     * @throws ProjectDatabaseException The project database is not running, for example because some long-running process (like a
     *                                  backup) is being performed.
     */
    public ProjectStoreBackup getProjectStoreBackup(ISession session)
        throws ArgumentException, ProjectDatabaseException, PermissionDeniedException;

    /**
     * Restores a backup of the base project store configuration.
     * @param session The session which must have backup & restore permissions to execute.
     * @param backup The backup of the store configuration that should be restored.
     * @param options Options that control the restore process.
     *
     * @throws ArgumentException if an argument is invalid.
     * @throws PermissionDeniedException If the user may not backup and restore the store.
     * @throws IllegalProjectStoreOperationException If the restore operation is aborted.
     * @throws ProjectDatabaseException The project database is not running, for example because some long-running process (like a
     *                                  backup) is being performed.
     */
    public void restoreProjectStore(ISession session, ProjectStoreBackup backup, RestoreProjectStoreOptions options)
        throws ArgumentException, ProjectDatabaseException, PermissionDeniedException,
        IllegalProjectStoreOperationException;

    /**
     * Returns a backup of a project (and its parent projects).
     *
     * @param session The session which must have backup & restore permissions to execute.
     * @param projectId The ID of the project to backup.
     * @return The backups of the project and its parent projects.
     *
     * @throws ArgumentException if an argument is invalid.
     * @throws PermissionDeniedException If the user may not backup and restore the store.
     * @throws ProjectDatabaseException The project database is not running, for example because some long-running process (like a
     *                                  backup) is being performed.
     * @throws ProjectStoreIOException An I/O error occurred reading from or writing to the disk.
     */
    public List<ProjectBackup> getProjectBackup(ISession session, UUID projectId)
        throws ArgumentException, ProjectDatabaseException, PermissionDeniedException, ProjectStoreIOException;

    /**
     * Restores a backup of a project (and its parent projects).
     *
     * @param session The session which must have backup & restore permissions to execute.
     * @param backups The backups of the project and its parent projects.
     * @param options Options that control the restore process.
     *
     * @throws ArgumentException if an argument is invalid.
     * @throws PermissionDeniedException If the user may not backup and restore the store.
     * @throws ProjectDatabaseException The project database is not running, for example because some long-running process (like a
     *                                  backup) is being performed.
     * @throws UnknownProjectGroupException If a referenced project group is not known by the store.
     * @throws UnknownPriceListException If a referenced price list is not known by the store.
     * @throws ProjectStoreIOException An I/O error occurred reading from or writing to the disk.
     * @throws ProjectStoreInconsistencyException An inconsistency is detected in the project store.
     */
    public void restoreProject(ISession session, List<ProjectBackup> backups, RestoreProjectOptions options)
        throws ArgumentException, ProjectDatabaseException, PermissionDeniedException, UnknownProjectGroupException,
        UnknownPriceListException, ProjectStoreIOException, ProjectStoreInconsistencyException;
}
