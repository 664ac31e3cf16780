/*
 * Reads one project version in a read-only store transaction. The project is fetched by id and
 * group, followed by the requested or current version, its project group and an optional price
 * list. The user's permissions are then checked: Read on the group, plus the price-list check.
 * Results go into fields only after every lookup and check has passed and are read through the
 * getters afterwards. The data domain id is resolved before the transaction starts, and not-found
 * and permission failures leave the callback inside WrappedException before being rethrown by run
 * in their own types.
 */
package egr.eai.impl.project.store;

import egr.eai.fw.ISession;
import egr.eai.impl.project.db.PRDBDataException;
import egr.eai.impl.project.db.PriceListData;
import egr.eai.impl.project.db.ProjectData;
import egr.eai.impl.project.db.ProjectGroupData;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.impl.project.db.VersionData;
import egr.eai.project.store.Permission;
import egr.eai.project.store.PermissionDeniedException;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.project.store.ProjectNotFoundException;

import java.util.Optional;
import java.util.UUID;

///////////////////////////////////////////////////////////////////////////////////////////
final class LoadProjectTransaction extends Transaction
///////////////////////////////////////////////////////////////////////////////////////////
{
    private final ProjectURI m_projURI;

    /**
     * These stay null until loadProject completes, so getProjectDBID and getOBKFileId throw
     * NullPointerException if called earlier.
     */
    private ProjectData m_projData;
    private VersionData m_version;
    private ProjectGroupData m_projGroup;
    private PriceListData m_priceList;
    private UserPermissions m_userPerms;

    //----------------------------------------------------------------------------------
    private LoadProjectTransaction(ISession session, short ddomId, ProjectURI projURI)
    //----------------------------------------------------------------------------------
    {
        super(session, ddomId);
        m_projURI = projURI;
    }

    //----------------------------------------------------------------------------------
    static LoadProjectTransaction run(ProjectStore store, ISession session, ProjectURI projURI)
    throws ProjectDatabaseException, ProjectNotFoundException, PermissionDeniedException
    //----------------------------------------------------------------------------------
    {
        // Resolved outside the transaction and captured by the supplier below.
        final short ddomId = store.getDataDomainId(session.getDataDomain(), false);
        try
        {
            return (Transaction.run(store,
                () -> new LoadProjectTransaction(session, ddomId, projURI), LoadProjectTransaction::loadProject));
        }
        catch (WrappedException ex)
        {
            // Rethrows the original checked exception in its own type.
            throw (ex.unwrap());
        }
    }

    //----------------------------------------------------------------------------------
    ProjectData getProjectData()
    //----------------------------------------------------------------------------------
    {
        return (m_projData);
    }

    //----------------------------------------------------------------------------------
    VersionData getVersionData()
    //----------------------------------------------------------------------------------
    {
        return (m_version);
    }

    //----------------------------------------------------------------------------------
    ProjectGroupData getProjectGroupData()
    //----------------------------------------------------------------------------------
    {
        return (m_projGroup);
    }

    //----------------------------------------------------------------------------------
    UserPermissions getUserPermissions()
    //----------------------------------------------------------------------------------
    {
        return (m_userPerms);
    }

    //----------------------------------------------------------------------------------
    int getProjectDBID()
    //----------------------------------------------------------------------------------
    {
        return (m_projData.dbid);
    }

    //----------------------------------------------------------------------------------
    long getOBKFileId()
    //----------------------------------------------------------------------------------
    {
        return (m_version.obk_file_id);
    }

    //----------------------------------------------------------------------------------
    String getPriceListId()
    //----------------------------------------------------------------------------------
    {
        // A version without a price list yields an empty id rather than null.
        return (m_priceList == null ? "" : m_priceList.plst_id);
    }

    //----------------------------------------------------------------------------------
    String getStartup()
    //----------------------------------------------------------------------------------
    {
        // Same empty-string fallback as for the price list id.
        return (m_priceList == null ? "" : m_priceList.startup);
    }

    //----------------------------------------------------------------------------------
    @Override protected boolean isReadOnly()
    //----------------------------------------------------------------------------------
    {
        // Loading only reads, so the transaction is marked read-only.
        return (true);
    }

    //----------------------------------------------------------------------------------
    private void loadProject(final ProjectSchema schema)
    throws ProjectDatabaseException, WrappedException
    //----------------------------------------------------------------------------------
    {
        try
        {
            final ProjectURI projURI = m_projURI;
            final UUID projId = projURI.proj_id;
            final String projGroup = projURI.proj_group;

            final ProjectData project = schema.lookupProject(ddomId, projId, Optional.of(projGroup));
            if (project == null)
                throw (new ProjectNotFoundException("project %s not found (in group %s)", projId, projGroup));

            // A URI without a version means the current one: with curr_version 4 and no version in
            // the URI, version 4 is looked up, while a URI with version 7 looks up 7.
            final boolean useCurrVersion = projURI.version == null;
            final int version_num = (useCurrVersion ? project.curr_version : projURI.version);
            final VersionData version = schema.lookupVersion(project.dbid, version_num);
            if (version == null)
            {
                // A missing current version means the stored records contradict each other and is
                // reported as a data exception; a missing requested version is an ordinary
                // not-found.
                if (useCurrVersion)
                    throw (new PRDBDataException("current version (%d) of project %s not found", version_num, projId));
                throw (new ProjectNotFoundException("version %d of project %s not found", version_num, projId));
            }

            // The project was just found in this group, so a missing group record is treated as
            // inconsistent data, not as not-found.
            final ProjectGroupData projGroupData = schema.lookupProjectGroup(ddomId, projGroup);
            if (projGroupData == null)
                throw (new PRDBDataException("project group '%s' referenced by project %s not found", projGroup, projId));

            // plst_dbid is optional; without it no price list is looked up and the price-list
            // getters return empty strings.
            final PriceListData priceList = (version.plst_dbid == null ? null :
                schema.lookupPriceList(version.plst_dbid));

            //
            // Determine user permissions
            // --------------------------
            final UserPermissions perms = UserPermissions.get(session, schema, ddomId);
            // Permissions are checked only after all lookups, so a missing project or version is
            // reported before any permission failure.
            perms.check(projGroupData, Permission.Read.flags());
            perms.check(priceList);

            //
            // Return project data
            // -------------------
            m_projData = project;
            // The fields are assigned together at the very end, so a failed load leaves none of
            // them set.
            m_version = version;
            m_projGroup = projGroupData;
            m_priceList = priceList;
            m_userPerms = perms;
        }
        catch (ProjectNotFoundException ex)    { throw (WrappedException.get(ex)); }
        catch (PermissionDeniedException ex)   { throw (WrappedException.get(ex)); }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    private static abstract class WrappedException extends Exception
    ///////////////////////////////////////////////////////////////////////////////////
    {
        /**
         * Declared to return RuntimeException so run can write throw ex.unwrap(); each
         * implementation throws the captured exception instead of returning.
         */
        abstract RuntimeException unwrap()
            throws ProjectNotFoundException,
                PermissionDeniedException;

        //-------------------------------------------------------------------------------
        static WrappedException get(final ProjectNotFoundException ex)
        //-------------------------------------------------------------------------------
        {
            // Each factory captures the exception in an anonymous subclass whose unwrap rethrows
            // it unchanged.
            return (new WrappedException()
            {
                @Override RuntimeException unwrap() throws ProjectNotFoundException { throw (ex); }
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
    }
}
