/*
 * Restores one data domain's users, admin roles, price lists, number schemes and project groups
 * from a backup, as a single writable transaction. The static run validates and indexes the whole
 * backup into BackupData before any database work, then hands the inherited run a factory and the
 * restore step. restore checks admin rights and snapshots the current rows into the m_existing
 * fields. It then deletes stale entries (Replace mode only), and adds or updates entries in the
 * reverse order, so price lists and number schemes exist before the groups that refer to them.
 * Checked exceptions the callback cannot declare travel inside WrappedException and are rethrown
 * unchanged by run.
 */
package egr.eai.impl.project.store;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.ISession;
import egr.eai.fw.auth.UserInformation;
import egr.eai.impl.project.db.NumberSchemeData;
import egr.eai.impl.project.db.PriceListData;
import egr.eai.impl.project.db.ProjectGroupData;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.impl.project.db.UserInfoData;
import egr.eai.project.store.IllegalProjectStoreOperationException;
import egr.eai.project.store.Permission;
import egr.eai.project.store.PermissionDeniedException;
import egr.eai.project.store.PriceList;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.project.store.ProjectGroup;
import egr.eai.project.store.ProjectNumberScheme;
import egr.eai.project.store.ProjectStoreBackup;
import egr.eai.project.store.RestoreMode;
import egr.eai.project.store.RestoreProjectStoreOptions;
import egr.eai.util.IDCheck;
import egr.epr.LanguageTag;
import egr.generic.Flags;
import egr.generic.LanguageMap;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

final class RestoreProjectStoreTransaction extends Transaction
{
    /**
     * Validated, indexed backup built in run before the transaction starts; the remove and restore
     * steps only read it.
     */
    private final BackupData m_backup;
    /**
     * Holds one RestoreMode per category; each remove/restore pair reads the same mode, so a
     * category is handled consistently.
     */
    private final RestoreProjectStoreOptions m_options;

    /**
     * Snapshots of the database taken at the start of restore, before anything is deleted; they
     * stay null until restore runs. Keys are user names and price list, number scheme and group
     * ids, matching the keys of the BackupData maps so the two can be compared directly.
     */
    private Map<String, UserInfoData> m_existingUsers;
    private Set<String> m_existingAdminRoles;
    private Map<String, PriceListData> m_existingPriceLists;
    private Map<String, NumberSchemeData> m_existingNumberSchemes;
    private Map<String, ProjectGroupData> m_existingProjectGroups;

    /**
     * Only reachable through the factory lambda in run, so every instance carries a fully
     * validated BackupData.
     */
    private RestoreProjectStoreTransaction(ISession session, short ddomId,
            BackupData backup, RestoreProjectStoreOptions options)
    {
        super(session, ddomId);
        m_backup = backup;
        m_options = options;
    }
    /**
     * Validates the backup, resolves the session's data domain id, and runs restore inside a
     * transaction. Declares PermissionDeniedException and IllegalProjectStoreOperationException
     * because restore smuggles them out as WrappedException, which is unwrapped below.
     */
    static RestoreProjectStoreTransaction run(
            ProjectStore store,
            ISession session,
            ProjectStoreBackup backup,
            RestoreProjectStoreOptions options)
        throws ArgumentException, ProjectDatabaseException,
            PermissionDeniedException, IllegalProjectStoreOperationException
    {
        // Building BackupData here, outside the transaction, means a malformed backup fails with
        // an ArgumentException whose parameter name is prefixed with the category, e.g.
        // "priceLists.id", before any row is touched.
        BackupData data = new BackupData(backup);
        short ddomId = store.getDataDomainId(session.getDataDomain(), true);
        try
        {
            // The lambda captures the already validated data and the resolved ddomId; restore is
            // passed as a method reference that receives the schema.
            return run(store, () -> new RestoreProjectStoreTransaction(
                    session, ddomId, data, options), RestoreProjectStoreTransaction::restore);
        }
        catch (WrappedException ex)
        {
            // unwrap() always throws the wrapped checked exception; the throw
            // statement only satisfies the compiler.
            throw ex.unwrap();
        }
    }

    /**
     * Returns false because restore deletes, adds and updates rows.
     */
    @Override
    protected boolean isReadOnly()
    {
        return false;
    }
    /**
     * Steps run in a fixed order. The admin check comes first, then all five snapshots, then
     * removals from groups down to users, then restores from users up to groups. Snapshots must
     * precede removals because both the removal loops and the add-or-update choice in the restore
     * steps read them. Because restore declares only ProjectDatabaseException and
     * WrappedException, the two other checked exceptions are wrapped.
     */
    private void restore(ProjectSchema dbSchema) throws ProjectDatabaseException, WrappedException
    {
        try
        {
            // Fails before any lookup or write if the session lacks admin rights; the string names
            // the operation for the denial.
            UserPermissions.get(session, dbSchema, ddomId).checkAdmin("restore project store");
            m_existingUsers = lookupExistingUsers(dbSchema);
            m_existingAdminRoles = lookupExistingAdminRoles(dbSchema);
            m_existingPriceLists = lookupExistingPriceLists(dbSchema);
            m_existingNumberSchemes = lookupExistingNumberSchemes(dbSchema);
            m_existingProjectGroups = lookupExistingProjectGroups(dbSchema);
            // Groups are removed first, since they are the entries that refer to number schemes
            // and price lists removed after them.
            removeProjectGroups(dbSchema, m_options.getProjectGroupsMode());
            removeNumberSchemes(dbSchema, m_options.getNumberSchemesMode());
            removePriceLists(dbSchema, m_options.getPriceListsMode());
            removeAdminRoles(dbSchema, m_options.getAdminRolesMode());
            removeUserInformation(dbSchema, m_options.getUserInformationMode());
            // Restoring runs in the reverse of the removal order, so by the time
            // restoreProjectGroups checks or sets a group's scheme and price lists, those entries
            // are already in place.
            restoreUserInformation(dbSchema, m_options.getUserInformationMode());
            restoreAdminRoles(dbSchema, m_options.getAdminRolesMode());
            restorePriceLists(dbSchema, m_options.getPriceListsMode());
            restoreNumberSchemes(dbSchema, m_options.getNumberSchemesMode());
            restoreProjectGroups(dbSchema, m_options.getProjectGroupsMode());
        }
        catch (PermissionDeniedException ex)
        {
            throw WrappedException.get(ex);
        }
        catch (IllegalProjectStoreOperationException ex)
        {
            throw WrappedException.get(ex);
        }
    }
    /**
     * Keys users by user_name; Collectors.toMap throws IllegalStateException if the lookup returns
     * two rows with the same name.
     */
    private Map<String, UserInfoData> lookupExistingUsers(ProjectSchema dbSchema)
            throws ProjectDatabaseException
    {
        return dbSchema.lookupUsers(ddomId, false, false)
                .stream().collect(Collectors.toMap(data -> data.user_name, Function.identity()));
    }
    /**
     * Returned set is used both for removal and to skip roles that already exist.
     */
    private Set<String> lookupExistingAdminRoles(ProjectSchema dbSchema)
            throws ProjectDatabaseException
    {
        return dbSchema.lookupAdminRoles(ddomId);
    }
    /**
     * Keyed by plst_id, which is what the backup map uses, so containsKey tests compare ids
     * directly.
     */
    private Map<String, PriceListData> lookupExistingPriceLists(ProjectSchema dbSchema)
            throws ProjectDatabaseException
    {
        return dbSchema.lookupPriceLists(ddomId, "*")
                .stream().collect(Collectors.toMap(data -> data.plst_id, Function.identity()));
    }
    private Map<String, NumberSchemeData> lookupExistingNumberSchemes(ProjectSchema dbSchema)
            throws ProjectDatabaseException
    {
        return dbSchema.lookupNumberSchemes(ddomId, "*")
                .stream().collect(Collectors.toMap(data -> data.pns_id, Function.identity()));
    }
    private Map<String, ProjectGroupData> lookupExistingProjectGroups(ProjectSchema dbSchema)
            throws ProjectDatabaseException
    {
        return dbSchema.lookupProjectGroups(ddomId, "*")
                .stream().collect(Collectors.toMap(data -> data.pgrp_id, Function.identity()));
    }
    /**
     * Only Replace deletes; a user present in both the database and the backup survives here and
     * is updated later by restoreUserInformation.
     */
    private void removeUserInformation(ProjectSchema dbSchema, RestoreMode mode)
            throws ProjectDatabaseException
    {
        if (mode == RestoreMode.Replace)
        {
            // Replace mode means to remove those users that only exist in the database,
            // but not in the backup data.
            for (String userName : m_existingUsers.keySet())
            {
                if (!m_backup.userInfo.containsKey(userName))
                {
                    dbSchema.deleteUser(ddomId, userName);
                }
            }
        }
    }
    /**
     * Backup users missing from the database are always added. Existing users are left untouched
     * in Augment mode and overwritten in any other non-Ignore mode, looked up by their database
     * dbid. Example: in Augment mode an existing user keeps the old keys and roles; in Replace
     * mode they take the backup's. The key argument order differs between addUser and
     * updateUserPasswordKeys and must follow each method as written.
     */
    private void restoreUserInformation(ProjectSchema dbSchema, RestoreMode mode)
            throws ProjectDatabaseException
    {
        if (mode == RestoreMode.Ignore)
            return;

        for (UserInfoData newData : m_backup.userInfo.values())
        {
            String userName = newData.user_name;
            byte[] salt = newData.salt;
            byte[] serverKey = newData.server_key;
            byte[] storedKey = newData.stored_key;
            int iterCount = newData.iter_count;
            Set<String> roles = newData.roles;
            UserInfoData existingInfo = m_existingUsers.get(userName);
            if (existingInfo == null)
            {
                // newData is a new user.
                dbSchema.addUser(ddomId, userName, salt, storedKey, serverKey, iterCount, roles);
            }
            else if (mode == RestoreMode.Augment)
            {
                // keep the existing user info
            }
            else
            {
                // Update the existing user.
                int userDbid = existingInfo.dbid;
                dbSchema.updateUserPasswordKeys(userDbid, salt, serverKey, storedKey, iterCount);
                dbSchema.updateUserRoles(userDbid, roles);
            }
        }
    }
    /**
     * Deletes, in Replace mode only, each admin role present in the database snapshot but absent
     * from the backup.
     */
    private void removeAdminRoles(ProjectSchema dbSchema, RestoreMode mode)
            throws ProjectDatabaseException
    {
        if (mode == RestoreMode.Replace)
        {
            // Replace mode means to remove those admin roles that only exist in the database,
            // but not in the backup data.
            for (String adminRole : m_existingAdminRoles)
            {
                if (!m_backup.adminRoles.contains(adminRole))
                {
                    dbSchema.deleteAdminRole(ddomId, adminRole);
                }
            }
        }
    }
    /**
     * Roles are plain names with nothing to update, so restoring only adds backup roles missing
     * from the snapshot; Augment and Replace behave alike here.
     */
    private void restoreAdminRoles(ProjectSchema dbSchema, RestoreMode mode)
            throws ProjectDatabaseException
    {
        if (mode == RestoreMode.Ignore)
            return;

        for (String adminRole : m_backup.adminRoles)
        {
            if (!m_existingAdminRoles.contains(adminRole))
            {
                dbSchema.addAdminRole(ddomId, adminRole);
            }
        }
    }
    /**
     * Removal is by id string; only Replace deletes, and the keys come from the snapshot taken
     * before any removal.
     */
    private void removePriceLists(ProjectSchema dbSchema, RestoreMode mode)
            throws ProjectDatabaseException
    {
        if (mode == RestoreMode.Replace)
        {
            // Replace mode means to remove those price lists that only exist in the database,
            // but not in the backup data.
            for (String plst_id : m_existingPriceLists.keySet())
            {
                if (!m_backup.priceLists.containsKey(plst_id))
                {
                    dbSchema.removePriceList(ddomId, plst_id);
                }
            }
        }
    }
    /**
     * For each backup price list, finds or creates the row, then applies the remaining values with
     * one updatePriceList call. Unlike users, existing price lists are overwritten in every mode
     * except Ignore. Optional.of needs non-null values and throws NullPointerException otherwise.
     */
    private void restorePriceLists(ProjectSchema dbSchema, RestoreMode mode)
            throws ProjectDatabaseException
    {
        if (mode == RestoreMode.Ignore)
            return;

        for (PriceListData data : m_backup.priceLists.values())
        {
            String plst_id = data.plst_id;
            Optional<String> startup = Optional.of(data.startup);
            Optional<Set<String>> userRoles = Optional.of(data.user_roles);
            Optional<LanguageMap<String>> displayNames = Optional.of(data.display_names);
            PriceListData existingPriceList = m_existingPriceLists.get(plst_id);
            // Database id of the price list row, taken from the snapshot or from addPriceList.
            int plst_dbid;
            if (existingPriceList != null)
            {
                // price list exists, no need to create it.
                plst_dbid = existingPriceList.dbid;
            }
            else
            {
                // Price list does not exist, create it with the display name for
                // LanguageTag.UNDETERMINED. Values already set on creation are
                // subsequently passed as empty to the update call.
                String defaultDisplayName = displayNames.get().get(LanguageTag.UNDETERMINED);
                plst_dbid = dbSchema.addPriceList(ddomId, plst_id,
                        startup.get(), defaultDisplayName);
                // Startup was written by addPriceList, so it is passed as empty to avoid setting
                // it twice. Display names are emptied only when the undetermined name was the only
                // one. Example: names {UNDETERMINED, de} keep the Optional, and both are sent to
                // the update.
                startup = Optional.empty();
                if (displayNames.get().size() == 1)
                    displayNames = Optional.empty();
            }
            dbSchema.updatePriceList(ddomId, plst_dbid, startup, userRoles, displayNames);
        }
    }
    /**
     * Deletes, in Replace mode only, each number scheme in the snapshot whose id is absent from
     * the backup.
     */
    private void removeNumberSchemes(ProjectSchema dbSchema, RestoreMode mode)
            throws ProjectDatabaseException
    {
        if (mode == RestoreMode.Replace)
        {
            // Replace mode means to remove those number schemes that only exist in the database,
            // but not in the backup data.
            for (String pns_id : m_existingNumberSchemes.keySet())
            {
                if (!m_backup.numberSchemes.containsKey(pns_id))
                {
                    dbSchema.removeNumberScheme(ddomId, pns_id);
                }
            }
        }
    }
    /**
     * Adds backup schemes missing from the snapshot and updates existing ones by dbid with the
     * full backup record. This includes Augment mode, since only Ignore returns early.
     */
    private void restoreNumberSchemes(ProjectSchema dbSchema, RestoreMode mode)
            throws ProjectDatabaseException
    {
        if (mode == RestoreMode.Ignore)
            return;

        for (NumberSchemeData newData : m_backup.numberSchemes.values())
        {
            NumberSchemeData existingData = m_existingNumberSchemes.get(newData.pns_id);
            if (existingData == null)
            {
                // The number scheme does not exist in the database, create it.
                dbSchema.addNumberScheme(ddomId, newData);
            }
            else
            {
                // Update the existing number scheme.
                dbSchema.updateNumberScheme(ddomId, existingData.dbid, newData, false);
            }
        }
    }
    /**
     * Ids are collected before deleting so they can be sorted; deletion order then follows the
     * sorted list rather than hash map order.
     */
    private void removeProjectGroups(ProjectSchema dbSchema, RestoreMode mode)
            throws ProjectDatabaseException
    {
        if (mode == RestoreMode.Replace)
        {
            // Replace mode means to remove those project groups that only exist in the database,
            // but not in the backup data.
            List<String> groupIdsToRemove = new ArrayList<>(m_existingProjectGroups.size());
            for (String pgrp_id : m_existingProjectGroups.keySet())
            {
                if (!m_backup.projectGroups.containsKey(pgrp_id))
                {
                    groupIdsToRemove.add(pgrp_id);
                }
            }
            // Child groups always have a greater identifier than their parent groups.
            // We cannot remove parent groups before their child groups, so we iterate
            // in reverse order over the identifiers.
            groupIdsToRemove.sort(Collections.reverseOrder());
            for (String pgrp_id : groupIdsToRemove)
            {
                dbSchema.removeProjectGroup(ddomId, pgrp_id);
            }
        }
    }
    /**
     * First checks every backup group against the snapshot, so a folder mismatch throws before any
     * group is added or updated. It then adds missing groups parent-first and updates every backup
     * group with its scheme, price lists, permissions and names.
     */
    private void restoreProjectGroups(ProjectSchema dbSchema, RestoreMode mode)
            throws ProjectDatabaseException, IllegalProjectStoreOperationException
    {
        if (mode == RestoreMode.Ignore)
            return;

        // We cannot change the 'folder' property after the group has been created.
        // Check that the property of existing groups with that id agrees with
        // the backup data.
        for (ProjectGroupData backupData : m_backup.projectGroups.values())
        {
            ProjectGroupData existingData = m_existingProjectGroups.get(backupData.pgrp_id);
            if ((existingData != null) && (existingData.folder != backupData.folder))
            {
                throw new IllegalProjectStoreOperationException(
                        "restore cannot change 'folder' property of project group '%s'",
                        backupData.pgrp_id);
            }
        }

        // Ensure that we are adding the project groups in an order such that parent groups
        // are always added before child groups. Because child groups always have a
        // greater identifier than their parent groups, we can just sort in lexicographic
        // order.
        List<ProjectGroupData> sortedData = new ArrayList<>(m_backup.projectGroups.values());
        // Example: "a" sorts before "a.b" because a string sorts before any longer string it
        // prefixes. A parent therefore always comes before its children, even though a sibling
        // such as "a.c" may sort between them.
        sortedData.sort((data1, data2) -> data1.pgrp_id.compareTo(data2.pgrp_id));
        for (ProjectGroupData backupData : sortedData)
        {
            String pgrp_id = backupData.pgrp_id;
            boolean folder = backupData.folder;
            // Optional.of would throw on a null id, so a group without a number scheme is passed
            // through Strings.gEnsureNonNull and still yields a present Optional.
            Optional<String> number_scheme_id = Optional.of(
                    Strings.gEnsureNonNull(backupData.number_scheme_id));
            Optional<Set<String>> price_list_ids = Optional.of(backupData.price_list_ids);
            Optional<Map<String, Flags<Permission>>> permissions = Optional.of(backupData.permissions);
            Optional<LanguageMap<String>> simple_names = Optional.of(backupData.simple_names);
            Optional<LanguageMap<String>> full_names = Optional.of(backupData.full_names);
            // Subgroup titles are sent only for folders; other groups get an empty Optional here.
            Optional<LanguageMap<String>> subgroup_titles = folder
                    ? Optional.of(backupData.subgroup_titles) : Optional.empty();

            ProjectGroupData existingData = m_existingProjectGroups.get(pgrp_id);
            short pgrp_dbid;
            if (existingData != null)
            {
                // project group exists, no need to create it.
                pgrp_dbid = existingData.dbid;
            }
            else
            {
                // Stays null for a top-level id without a dot. For "a.b" the parent "a" is looked
                // up in the database: it existed already or was added earlier in this loop, and
                // BackupData checked that it is a folder.
                Short dbid = null;
                int delimIdx = pgrp_id.lastIndexOf('.');
                if (delimIdx >= 0)
                {
                    String parent_id = pgrp_id.substring(0, delimIdx);
                    ProjectGroupData parentGroup = dbSchema.lookupProjectGroup(ddomId, parent_id);
                    if (parentGroup == null)
                    {
                        // This can't happen, because we ensured that parent groups
                        // are created before child groups.
                        throw new IllegalStateException("parent group does not exist");
                    }
                    else if (!parentGroup.folder)
                    {
                        // This also can't happen.
                        throw new IllegalStateException("parent group is not a folder");
                    }
                    // The new group is created below this parent.
                    dbid = parentGroup.dbid;
                }

                // Project group does not exist, create it with the simple name and
                // subgroup title of LanguageTag.UNDETERMINED. Values already set on
                // creation are subsequently passed as empty to updateProjectGroup.
                LanguageTag tag = LanguageTag.UNDETERMINED;
                String simple_name = simple_names.get().get(tag);
                // Non-folders are created with an empty subgroup title; BackupData guarantees
                // folders have a non-empty undetermined one.
                String subgroup_title = folder ? subgroup_titles.get().get(tag) : "";
                pgrp_dbid = dbSchema.addProjectGroup(ddomId,
                        pgrp_id, folder, dbid, simple_name, subgroup_title);
                // Like price lists, multi-language maps are kept for the update call, while
                // single-entry maps already fully written by addProjectGroup are dropped.
                if (simple_names.get().size() == 1)
                    simple_names = Optional.empty();
                if (folder && (subgroup_titles.get().size() == 1))
                    subgroup_titles = Optional.empty();
            }
            // Runs for both new and existing groups, so existing groups are overwritten in every
            // mode except Ignore.
            try
            {
                // At this point, we have all 'dbid' values, because we added
                // groups (and subgroups) in the correct order.
                dbSchema.updateProjectGroup(ddomId, pgrp_dbid, Optional.empty(), number_scheme_id,
                        price_list_ids, permissions, simple_names, full_names, subgroup_titles);
            }
            catch (ArgumentException ex)
            {
                // Our data is valid, so this can't happen.
                throw new IllegalStateException(ex);
            }
        }
    }

    /**
     * Checked carrier that lets restore pass PermissionDeniedException or
     * IllegalProjectStoreOperationException through a callback limited to its declared exceptions.
     * Each instance captures one original exception, and unwrap rethrows that same object. The
     * RuntimeException return type only exists so callers can write throw ex.unwrap().
     */
    private abstract static class WrappedException extends Exception
    {
        abstract RuntimeException unwrap()
                throws PermissionDeniedException, IllegalProjectStoreOperationException;
        /**
         * One factory per wrapped type keeps each anonymous subclass's throws clause to exactly
         * the exception it carries.
         */
        static WrappedException get(PermissionDeniedException ex)
        {
            return new WrappedException()
            {
                @Override
                RuntimeException unwrap() throws PermissionDeniedException
                {
                    throw ex;
                }
            };
        }
        static WrappedException get(IllegalProjectStoreOperationException ex)
        {
            return new WrappedException()
            {
                @Override
                RuntimeException unwrap() throws IllegalProjectStoreOperationException
                {
                    throw ex;
                }
            };
        }
    }

    /**
     * Validated copy of a ProjectStoreBackup in the database record types, keyed by name or id so
     * the transaction can compare it with the snapshots. Construction throws on the first invalid
     * or duplicate entry.
     */
    private static final class BackupData
    {
        final Map<String, UserInfoData> userInfo;
        final Set<String> adminRoles;
        final Map<String, PriceListData> priceLists;
        final Map<String, NumberSchemeData> numberSchemes;
        final Map<String, ProjectGroupData> projectGroups;

        /**
         * Fields are filled in order, and projectGroups must come last because checkProjectGroups
         * reads priceLists and numberSchemes. prefix always names the category being checked, so
         * errors gain context. Example: a bad salt reported as "salt" becomes
         * "userInformation.salt"; a duplicate user reported with "" becomes just
         * "userInformation".
         */
        BackupData(ProjectStoreBackup backup) throws ArgumentException
        {
            String prefix = null;
            try
            {
                prefix = "userInformation";
                userInfo = checkUserInfo(backup.getUserInformation());
                prefix = "adminRoles";
                adminRoles = checkAdminRoles(backup.getAdminRoles());
                prefix = "priceLists";
                priceLists = checkPriceLists(backup.getPriceLists());
                prefix = "numberSchemes";
                numberSchemes = checkNumberSchemes(backup.getNumberSchemes());
                prefix = "projectGroups";
                projectGroups = checkProjectGroups(backup.getProjectGroups());
            }
            catch (ArgumentException ex)
            {
                String paramName = ex.getParamName();
                ex.setParamName(paramName.isEmpty() ? prefix : prefix + '.' + paramName);
                throw ex;
            }
        }
        /**
         * Converts each entry to UserInfoData, keyed by the value returned from
         * validateUserNameOrPassword. Duplicates are detected after the put, so the error fires on
         * the second entry with that name. Field names are relative; the constructor adds the
         * category prefix.
         */
        private Map<String, UserInfoData> checkUserInfo(List<UserInformation> userInfo)
                throws ArgumentException
        {
            Map<String, UserInfoData> map = new HashMap<>(userInfo.size());
            for (UserInformation userData : userInfo)
            {
                UserInfoData data = new UserInfoData();
                data.user_name = IDCheck.validateUserNameOrPassword("name", userData.getName(), true);
                data.salt = checkNonNull(userData.getSalt(), "salt");
                data.stored_key = checkNonNull(userData.getStoredKey(), "storedKey");
                data.server_key = checkNonNull(userData.getServerKey(), "serverKey");
                data.iter_count = checkNonNull(userData.getIterCount(), "iterCount");
                data.roles = validateRoles("roles", userData.getRoles());
                String userName = data.user_name;
                if (map.put(userName, data) != null)
                {
                    throw new ArgumentException("", "duplicate user name '%s'", userName);
                }
            }
            return map;
        }
        /**
         * The empty parameter name makes role errors report as plain "adminRoles" after prefixing.
         */
        private Set<String> checkAdminRoles(List<String> adminRoles)
                throws ArgumentException
        {
            // Validates the roles and rejects duplicates.
            return validateRoles("", adminRoles);
        }
        /**
         * Each id is validated before use as key, and roles and display names are normalised
         * through the shared validators. A repeated id throws on its second occurrence.
         */
        private Map<String, PriceListData> checkPriceLists(List<PriceList> priceLists)
                throws ArgumentException
        {
            Map<String, PriceListData> map = new HashMap<>(priceLists.size());
            for (PriceList priceListData : priceLists)
            {
                String plst_id = IDCheck.validateUnicodeIdentifier("id", priceListData.getId());
                PriceListData data = new PriceListData();
                data.plst_id = plst_id;
                data.startup = Util.validateStartup(priceListData.getStartup());
                data.user_roles = validateRoles("userRoles", priceListData.getUserRoles());
                data.display_names = Util.validateDisplayNames(
                        "displayNames", false, priceListData.getDisplayNames());
                if (map.put(plst_id, data) != null)
                {
                    throw new ArgumentException("", "duplicate price list '%s'", plst_id);
                }
            }
            return map;
        }
        /**
         * Validates pattern and range, then requires min <= next <= max. Example: min 1, max 999,
         * next 1000 throws "nextValue". A missing zone is stored as null.
         */
        private Map<String, NumberSchemeData> checkNumberSchemes(List<ProjectNumberScheme> numberSchemes)
                throws ArgumentException
        {
            Map<String, NumberSchemeData> map = new HashMap<>(numberSchemes.size());
            for (ProjectNumberScheme schemeData : numberSchemes)
            {
                String pns_id = IDCheck.validateUnicodeIdentifier("id", schemeData.getId());
                NumberSchemeData data = new NumberSchemeData();
                data.pns_id = pns_id;
                data.pattern = Util.validateNumberSchemePattern("pattern", schemeData.getPattern());
                long minVal = schemeData.getMinimumValue();
                long maxVal = schemeData.getMaximumValue();
                Util.validateNumberSchemeValueRange(minVal, 0, "minimum");
                Util.validateNumberSchemeValueRange(maxVal, minVal, "maximum");
                data.min_value = minVal;
                data.max_value = maxVal;
                long nextVal = schemeData.getNextValue();
                if ((nextVal < minVal) || (nextVal > maxVal))
                {
                    throw new ArgumentException("nextValue", "next value out of range");
                }
                data.next_value = nextVal;
                OptionalInt curr_year = schemeData.getCurrentYear();
                if (curr_year.isPresent())
                {
                    // The narrowing cast followed by comparison detects years outside the short
                    // range. Example: 70000 casts to 4464, which differs, so "currentYear" is
                    // rejected.
                    data.curr_year = (short) curr_year.getAsInt();
                    if (data.curr_year != curr_year.getAsInt())
                    {
                        throw new ArgumentException("currentYear", "current year out of range");
                    }
                }
                data.zone_id = schemeData.getZoneId().orElse(null);
                if (map.put(pns_id, data) != null)
                {
                    throw new ArgumentException("", "duplicate number scheme '%s'", pns_id);
                }
            }
            return map;
        }
        /**
         * Scheme and price list references are checked only against this backup, not the database,
         * so the backup must be self-contained. Folders need a non-empty undetermined subgroup
         * title because restoreProjectGroups creates folders with it.
         */
        private Map<String, ProjectGroupData> checkProjectGroups(List<ProjectGroup> projectGroups)
                throws ArgumentException
        {
            Map<String, ProjectGroupData> map = new HashMap<>(projectGroups.size());
            for (ProjectGroup groupData : projectGroups)
            {
                String id = groupData.getId();
                if (!IDCheck.isValidProjectGroup(id))
                {
                    throw new ArgumentException("id", "invalid project group");
                }
                ProjectGroupData data = new ProjectGroupData();
                data.pgrp_id = id;
                data.folder = groupData.isFolder();
                String number_scheme_id = Util.validateOptional(groupData.getNumberSchemeId(),
                        str -> IDCheck.validateUnicodeIdentifier("numberScheme", str)).orElse(null);
                if ((number_scheme_id != null) && !numberSchemes.containsKey(number_scheme_id))
                {
                    throw new ArgumentException("numberScheme", "unknown number scheme '%s'",
                            number_scheme_id);
                }
                data.number_scheme_id = number_scheme_id;
                Set<String> price_list_ids = Util.validatePriceLists("priceLists",
                        groupData.getPriceListIds());
                for (String pl_id : price_list_ids)
                {
                    if (!priceLists.containsKey(pl_id))
                    {
                        throw new ArgumentException("priceLists", "unknown price list '%s'", pl_id);
                    }
                }
                data.price_list_ids = price_list_ids;
                data.permissions = Util.validatePermissions("permissions",
                        groupData.getPermissions());
                data.simple_names = Util.validateDisplayNames(
                        "simpleNames", false, groupData.getSimpleNames());
                data.full_names = Util.validateDisplayNames(
                        "fullNames", true, groupData.getFullNames());
                data.subgroup_titles = Util.validateDisplayNames(
                        "subgroupTitles", true, groupData.getSubgroupTitles());
                if (data.folder && Strings.gIsNullOrEmpty(
                        data.subgroup_titles.get(LanguageTag.UNDETERMINED)))
                {
                    throw new ArgumentException("subgroupTitles",
                            "missing or empty subgroup title of project group folder");
                }
                if (map.put(id, data) != null)
                {
                    throw new ArgumentException("", "duplicate project group '%s'", id);
                }
            } // for (ProjectGroup groupData : projectGroups)

            // Check that parent groups exist in the backup data and are folders.
            for (String id : map.keySet())
            {
                int delimIdx = id.lastIndexOf('.');
                if (delimIdx >= 0)
                {
                    String parent_id = id.substring(0, delimIdx);
                    ProjectGroupData data = map.get(parent_id);
                    if (data == null)
                        throw new ArgumentException("id", "parent group does not exist");
                    else if (!data.folder)
                        throw new ArgumentException("id", "parent group is not a folder");
                }
            }
            return map;
        }
        /**
         * Returns the validated roles as a set; an empty input gives an empty set. A duplicate is
         * detected on validated values and reported under paramName.
         */
        private Set<String> validateRoles(String paramName, Collection<String> roles)
                throws ArgumentException
        {
            Set<String> result = new HashSet<>(roles.size());
            for (String role : roles)
            {
                role = IDCheck.validateUserNameOrPassword(paramName, role, true);
                if (!result.add(role))
                {
                    throw new ArgumentException(paramName, "duplicate role '%s'", role);
                }
            }
            return result;
        }
        /**
         * Returns obj unchanged so it can be used inline in assignments; a null throws
         * NullArgumentException named after the field.
         */
        private <T> T checkNonNull(T obj, String paramName)
        {
            if (obj == null)
            {
                throw new NullArgumentException(paramName);
            }
            return obj;
        }

    } // class BackupData
}
