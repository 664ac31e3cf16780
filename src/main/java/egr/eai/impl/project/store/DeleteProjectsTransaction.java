/*
 * Deletes requested project URIs inside one writable store transaction: a URI without version
 * removes a whole project, a URI with version removes one version. The work runs in stages. Groups
 * that are missing or lack Delete permission are set aside, locked projects are filtered out, and
 * each project is looked up once. Rows are then deleted, and projects that lost their current
 * version get a new one with rebuilt indices, or are removed if no versions remain. Option flags
 * decide at each stage whether a problem aborts or silently drops the URI, and domain exceptions
 * leave the callback inside WrappedException.
 */
package egr.eai.impl.project.store;

import egr.eai.fw.ISession;
import egr.eai.impl.project.db.AddressData;
import egr.eai.impl.project.db.ContactData;
import egr.eai.impl.project.db.FilterTermSet;
import egr.eai.impl.project.db.ProjectData;
import egr.eai.impl.project.db.ProjectGroupData;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.impl.project.db.SearchTermSet;
import egr.eai.impl.project.db.SettingsData;
import egr.eai.impl.project.db.VersionData;
import egr.eai.project.addr.AddressType;
import egr.eai.project.store.DeleteProjectsOptions;
import egr.eai.project.store.Permission;
import egr.eai.project.store.PermissionDeniedException;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.project.store.ProjectLockException;
import egr.eai.project.store.ProjectNotFoundException;
import egr.eai.project.store.UnknownProjectGroupException;
import egr.generic.BTreeSet;
import egr.generic.SortedArraySet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

///////////////////////////////////////////////////////////////////////////////////////////
final class DeleteProjectsTransaction extends Transaction
///////////////////////////////////////////////////////////////////////////////////////////
{
    /**
     * URIs requested by the caller; used unchanged when no filtering is needed.
     */
    private final Set<ProjectURI> m_uris;
    private final boolean m_failIfNonExistent;
    private final boolean m_failIfPermissionDenied;
    private final boolean m_failIfNotLockable;
    private final boolean m_ignoreLocks;
    /**
     * Only groups named here are checked in step 1; a URI whose group is not in this set is not
     * filtered out by group.
     */
    private final Set<String> m_projGroups;
    /**
     * Assigned only at the end of deleteProjectsImpl. Until then it is null, and getOBKFileIds
     * would pass null to unmodifiableSet and throw NullPointerException.
     */
    private Set<Long> m_obkFileIds;
    private Set<ProjectURI> m_deleted;

    //----------------------------------------------------------------------------------
    private DeleteProjectsTransaction(
        ISession session,
        short ddomId,
        Set<ProjectURI> uris,
        DeleteProjectsOptions options,
        Set<String> projGroups
    ) {
        super(session, ddomId);

        m_uris = uris;
        m_failIfNonExistent = options.getFailIfNonExistent();
        m_failIfPermissionDenied = options.getFailIfPermissionDenied();
        m_failIfNotLockable = options.getFailIfNotLockable();
        m_ignoreLocks = options.getIgnoreLocks();
        m_projGroups = projGroups;
    }

    //----------------------------------------------------------------------------------
    Set<Long> getOBKFileIds()
    //----------------------------------------------------------------------------------
    {
        // Read-only view of the storage file ids of every deleted version, including all versions
        // of wholly deleted projects.
        return (Collections.unmodifiableSet(m_obkFileIds));
    }

    //----------------------------------------------------------------------------------
    Set<ProjectURI> getDeletedURIs()
    //----------------------------------------------------------------------------------
    {
        // Requested URIs, one per successful deletion; projects removed in step 5 because their
        // last version went are not added separately.
        return (Collections.unmodifiableSet(m_deleted));
    }

    //----------------------------------------------------------------------------------
    @Override protected boolean isReadOnly()
    //----------------------------------------------------------------------------------
    {
        // Always writable, since the callback deletes rows.
        return (false);
    }

    //----------------------------------------------------------------------------------
    static DeleteProjectsTransaction run(
        ProjectStore store,
        ISession session,
        short ddomId,
        Set<ProjectURI> uris,
        DeleteProjectsOptions options,
        final Set<String> projGroups
    ) throws ProjectDatabaseException,
        UnknownProjectGroupException,
        PermissionDeniedException,
        ProjectNotFoundException,
        ProjectLockException
    {
        try
        {
            // Transaction.run is given a supplier for this object and deleteProjects as the work
            // to perform against the schema.
            return (Transaction.run(
                store,
                () -> new DeleteProjectsTransaction(
                    session, ddomId, uris, options, projGroups), DeleteProjectsTransaction::deleteProjects)
            );
        }
        catch (WrappedException ex)
        {
            // Rethrows the original checked exception in its own type.
            throw (ex.unwrap());
        }
    }

    //----------------------------------------------------------------------------------
    private void deleteProjects(ProjectSchema schema)
    throws ProjectDatabaseException, WrappedException
    //----------------------------------------------------------------------------------
    {
        try
        {
            // The four domain exceptions are wrapped because this callback declares only
            // ProjectDatabaseException and WrappedException.
            deleteProjectsImpl(schema);
        }
        catch (UnknownProjectGroupException ex)  { throw (WrappedException.get(ex)); }
        catch (PermissionDeniedException ex)     { throw (WrappedException.get(ex)); }
        catch (ProjectNotFoundException ex)      { throw (WrappedException.get(ex)); }
        catch (ProjectLockException ex)          { throw (WrappedException.get(ex)); }
    }

    //----------------------------------------------------------------------------------
    private void deleteProjectsImpl(ProjectSchema schema)
    throws ProjectDatabaseException,
        UnknownProjectGroupException,
        PermissionDeniedException,
        ProjectNotFoundException,
        ProjectLockException
    //----------------------------------------------------------------------------------
    {
        // Permissions of the session in this data domain, loaded once and used for every group.
        final UserPermissions perms = UserPermissions.get(session, schema, ddomId);

        //
        // STEP 1: Filter out projects in inaccessible groups.
        // ---------------------------------------------------
        final Set<String> projGroups = m_projGroups;
        // Sized to the number of requested groups, which bounds how many can end up inaccessible.
        final SortedArraySet<String> inaccessibleGroups = new SortedArraySet<>(
            projGroups.size());

        for (final String projGroup: projGroups)
        {
            final ProjectGroupData group = schema.lookupProjectGroup(ddomId, projGroup);
            if (group == null)
            {
                // A missing group either aborts the whole deletion or causes all of its URIs to be
                // skipped silently.
                if (m_failIfNonExistent)
                    throw (new UnknownProjectGroupException(projGroup));
                inaccessibleGroups.add(projGroup);
            }
            else if (m_failIfPermissionDenied)
            {
                // Strict mode: perms.check decides, and any exception it raises aborts the
                // deletion instead of skipping the group.
                perms.check(group, Permission.Delete.flags());
            }
            else if (!perms.getProjectGroupPermissions(group).test(Permission.Delete))
            {
                // Lenient mode: a group without Delete permission is skipped; with groups "A" and
                // "B" where only "A" grants Delete, "B" lands in this set.
                inaccessibleGroups.add(projGroup);
            }
        }

        // STEP 2: Filter out locked projects
        // ----------------------------------
        final Set<ProjectURI> uris;
        // Fast path: with nothing inaccessible and locks ignored, no URI can be removed, so the
        // caller's set is used as is.
        if (inaccessibleGroups.isEmpty() && m_ignoreLocks)
        {
            uris = m_uris;
        }
        else
        {
            uris = new BTreeSet<>();

            for (ProjectURI uri: m_uris)
            {
                final String projGroup = uri.proj_group;
                // URIs in inaccessible groups are dropped with no lock lookup and no error.
                if (inaccessibleGroups.contains(projGroup))
                {
                    // ...inaccessible group
                }
                else if (!m_ignoreLocks && schema.isProjectLocked(ddomId, uri.proj_id, Optional.of(projGroup)))
                {
                    // A locked project aborts everything when the option asks for it; otherwise
                    // its URI is left out. Lock state is queried per URI, so two versions of one
                    // project query it twice.
                    if (m_failIfNotLockable)
                        throw (new ProjectLockException("project %s is locked", uri.proj_id));
                }
                else
                {
                    uris.add(uri);
                }
            }
        }

        // STEP 3: Look up projects to delete
        // ----------------------------------
        final HashMap<UUID, ProjectData> projMap = new HashMap<>();
        // Each project id is looked up once. Later URIs for other versions of the same id reuse
        // the entry, and the first URI's group is the one used for the lookup.
        for (ProjectURI uri: uris)
        {
            final UUID projId = uri.proj_id;

            if (projMap.containsKey(projId))
                continue;

            final String projGroup = uri.proj_group;
            final ProjectData project = schema.lookupProject(ddomId, projId, Optional.of(projGroup));
            // A missing project aborts only under failIfNonExistent; otherwise it gets no map
            // entry and step 4 skips its URIs.
            if (project != null)
                projMap.put(projId, project);
            else if (m_failIfNonExistent)
                throw (new ProjectNotFoundException("project %s not found (in group %s)", projId, projGroup));
        }

        // STEP 4: Delete versions (and projects, when all versions have been
        //  deleted) from store
        // ----------------------------------------------------------------
        final Set<ProjectURI> currentVersionUris = new BTreeSet<>();
        final Set<Long> obkFileIds = new BTreeSet<>();
        final Set<ProjectURI> deleted = new BTreeSet<>();
        for (ProjectURI uri: uris)
        {
            // No entry means the project was not found in step 3, so the URI is skipped.
            final ProjectData project = projMap.get(uri.proj_id);
            if (project == null)
                continue;

            // Project rows and their versions are addressed by this internal database id, not by
            // the UUID.
            final int projDbId = project.dbid;

            if (uri.version == null)
            {
                // Delete whole project
                for (VersionData version: schema.lookupAllVersions(projDbId))
                    obkFileIds.add(version.obk_file_id);
                schema.deleteProject(projDbId);
            }
            else
            {
                // Delete specific version of project
                final VersionData version = schema.lookupVersion(projDbId, uri.version);
                // A missing version always aborts, whatever failIfNonExistent says, even though
                // the project itself was found.
                if (version == null)
                    throw (new ProjectNotFoundException("version %d of project %s not found", uri.version, uri.proj_id));
                obkFileIds.add(version.obk_file_id);
                schema.deleteVersion(projDbId, version.version);
                // curr_version comes from the step 3 lookup, so every deleted version is compared
                // with the current version as it was before this loop. On a match, the project is
                // queued for step 5 under its version-less URI.
                if (project.curr_version == version.version)
                    currentVersionUris.add(uri.withoutVersion());
            }

            deleted.add(uri);
        }

        // STEP 5: update current versions of affected projects
        // ----------------------------------------------------
        for (ProjectURI uri: currentVersionUris)
        {
            // The version-less URI keeps the same proj_id, and step 4 queued only projects found
            // in the map, so the lookup here always succeeds.
            final ProjectData project = projMap.get(uri.proj_id);
            final int projDbId = project.dbid;
            VersionData currVersion = null;

            // The highest remaining version number becomes current: with versions 1, 2 and 3,
            // current 3, and version 3 deleted, versions 1 and 2 remain and 2 is chosen.
            for (VersionData version: schema.lookupAllVersions(projDbId))
                if (currVersion == null || currVersion.version < version.version)
                    currVersion = version;

            // With no versions left, the project row is deleted as well.
            if (currVersion == null)
            {
                schema.deleteProject(projDbId);
                continue;
            }

            schema.updateCurrentVersion(projDbId, currVersion.version);

            // Indices are rebuilt from the new current version, since the old one was deleted.
            updateFilterAndSearchIndices(schema, project, currVersion);
        }

        //
        // STEP 6: return OBK IDs and deleted URIs
        // ----------------------------------------------------------------------
        m_obkFileIds = obkFileIds;
        // Both results are assigned only after every step finished; an exception earlier leaves
        // them null.
        m_deleted = deleted;
    }

    //----------------------------------------------------------------------------------
    private void updateFilterAndSearchIndices(ProjectSchema schema, ProjectData project, VersionData version)
    throws ProjectDatabaseException
    //----------------------------------------------------------------------------------
    {
        // Terms come from the settings and from the addresses with their contacts; the project and
        // version records feed the filter terms only. Each set is then written in one update.
        final FilterTermSet filterTerms = new FilterTermSet();
        final SearchTermSet searchTerms = new SearchTermSet();

        //-- Add settings data
        final SettingsData settings = schema.lookupSettings(version.settings_id);
        filterTerms.add(settings);
        searchTerms.add(settings);

        //-- Add addresses
        final Integer addrSetId = version.addr_set_id;
        if (addrSetId != null)
        {
            // Passed to both lookups as the address-type argument for this version's address set.
            final Set<AddressType> emptySet = Collections.emptySet();
            final Collection<AddressData> addresses = schema.lookupSetOfAddresses(addrSetId, emptySet);
            // Contacts of the whole address set, grouped by contact set id, are fetched in one
            // call and matched to addresses below.
            final Map<Integer, Collection<ContactData>> contacts = schema.lookupAddressSetContacts(addrSetId, emptySet);

            for (AddressData address: addresses)
            {
                final Integer contSetId = address.contact_set_id;
                if (contSetId != null)
                {
                    // An address whose contact set has no entry in the map contributes only its
                    // own terms.
                    final Collection<ContactData> subContacts = contacts.get(contSetId);
                    if (subContacts != null)
                    {
                        final AddressType addrType = address.addr_type;
                        for (ContactData subContact: subContacts)
                        {
                            // Each contact is indexed together with the type of the address it
                            // belongs to.
                            filterTerms.add(subContact, addrType);
                            searchTerms.add(subContact, addrType);
                        }
                    }
                }
                filterTerms.add(address);
                searchTerms.add(address);
            }
        }

        filterTerms.add(project);
        filterTerms.add(version);

        //-- Write index records
        schema.updateFilterIndex(project, filterTerms);
        schema.updateSearchIndex(project, searchTerms);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    private static abstract class WrappedException extends Exception
    ///////////////////////////////////////////////////////////////////////////////////
    {
        /**
         * Declared to return RuntimeException so callers can write throw ex.unwrap(); every
         * implementation throws the captured exception instead of returning.
         */
        abstract RuntimeException unwrap()
            throws UnknownProjectGroupException,
                ProjectNotFoundException,
                PermissionDeniedException,
                ProjectNotFoundException,
                ProjectLockException;

        //-------------------------------------------------------------------------------
        static WrappedException get(final UnknownProjectGroupException ex)
        //-------------------------------------------------------------------------------
        {
            // Each factory captures the exception in an anonymous subclass whose unwrap rethrows
            // it unchanged.
            return (new WrappedException()
            {
                @Override RuntimeException unwrap() throws UnknownProjectGroupException { throw (ex); }
            });
        }

        //-------------------------------------------------------------------------------
        static WrappedException get(final PermissionDeniedException ex)
        //-------------------------------------------------------------------------------
        {
            return (new WrappedException()
            {
                @Override RuntimeException unwrap() throws PermissionDeniedException { throw (ex); }
            });
        }

        //-------------------------------------------------------------------------------
        static WrappedException get(final ProjectNotFoundException ex)
        //-------------------------------------------------------------------------------
        {
            return (new WrappedException()
            {
                @Override RuntimeException unwrap() throws ProjectNotFoundException { throw (ex); }
            });
        }

        //-------------------------------------------------------------------------------
        static WrappedException get(final ProjectLockException ex)
        //-------------------------------------------------------------------------------
        {
            return (new WrappedException()
            {
                @Override RuntimeException unwrap() throws ProjectLockException { throw (ex); }
            });
        }
    }
}
