package egr.eai.impl.project.db;

import egr.eai.exceptions.ArgumentException;
import egr.eai.impl.project.store.ProjectURI;
import egr.eai.impl.project.store.UserPermissions;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.ContactType;
import egr.eai.project.store.ListCompletionsOptions;
import egr.eai.project.store.ListProjectsOptions;
import egr.eai.project.store.Permission;
import egr.eai.project.store.ProjectAttribute;
import egr.eai.project.store.ProjectDatabaseException;
import egr.generic.Flags;
import egr.generic.LanguageMap;
import egr.generic.Pair;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

/**
 * Records are addressed by a short data-domain ID plus either a string or UUID ID, or by an int
 * DBID. Every method reports database errors as ProjectDatabaseException.
 */
public interface ProjectSchema
{

    /**
     * Returns the resolved name of the schema.
     */
    public String getSchemaName();


    /**
     * @return
     *      a value that can be used as dbid of a file record
     */
    public long getNewFileId()
        throws ProjectDatabaseException;

    /**
     * @param   create
     *      <b>true</b>:  create a new data domain ID if currently not found,
     *      <b>false</b>: return <b>null</b> if no ID has been found
     */
    public Short getDataDomainId(String ddom, boolean create)
        throws ProjectDatabaseException;

    /**
     * @return
     *      all available data domains
     */
    public List<String> listDataDomains()
        throws ProjectDatabaseException;

    /**
     * Returns the label associated with the specified <q>ddom_id</q>.
     */
    public String getDataDomain(short ddom_id)
        throws ProjectDatabaseException;



    /**
     * The int result has the type of the proj_dbid parameters taken by deleteProject,
     * updateProject, and the version, settings and lock methods.
     */
    public int insertProject(ProjectData proj)
        throws ProjectDatabaseException;

    /**
     * The group is passed as an Optional, so a lookup may leave it out.
     */
    public ProjectData lookupProject(
        short               ddom_id,
        UUID                proj_id,
        Optional<String>    group)
        throws ProjectDatabaseException;

    /**
     * Returns the IDs of the projects of the specified data domain whose
     * creation timestamps lie between <var>ctime1</var> and <var>ctime2</var>,
     * limited by <var>limit</var>, together with an optional timestamp.
     */
    public Pair<List<UUID>,Optional<Instant>> lookupProjectIds
    (
        short               ddom_id,
        Optional<Instant>   ctime1,
        Optional<Instant>   ctime2,
        int                 limit
    )   throws ProjectDatabaseException;



    /**
     * Addressed by the int DBID, unlike lookupProject, which takes the data domain and the UUID.
     */
    public void deleteProject(int proj_dbid)
        throws ProjectDatabaseException;

    /**
     * Updates the specified fields of the project object specified by the
     * specified <var>proj_dbid</var>. To avoid an update of one of the fields,
     * the related <var>new_XYZ</var> has to be set to {@link Optional#empty()}
     * or {@link OptionalInt#empty()}.
     *
     * @param   proj_dbid
     *      The DBID of the project.
     *
     * @param   new_group
     *      The new group-ID of the project.
     *
     * @param   new_ctime
     *      The new creation timestamp of the project.
     *
     * @param   new_version
     *      The new version number of the project.
     *
     * @param   new_createdBy
     *      The new user name of the project-creator.
     */
    public void updateProject(
        int                 proj_dbid,
        Optional<String>    new_group,
        Optional<Instant>   new_ctime,
        OptionalInt         new_version,
        Optional<String>    new_createdBy)
        throws ProjectDatabaseException;

    /**
     * Sets only the current-version number. updateProject can set the version together with other
     * fields.
     */
    public void updateCurrentVersion(int proj_dbid, int number)
        throws ProjectDatabaseException;




    /**
     * Writes a new data version into the database.
     */
    public void insertVersion(VersionData version)
        throws ProjectDatabaseException;

    /**
     * A version is addressed by project DBID plus version number, the same pair that deleteVersion
     * takes.
     */
    public VersionData lookupVersion(int proj_dbid, int version_num)
        throws ProjectDatabaseException;

    public Collection<VersionData> lookupAllVersions(int proj_dbid)
        throws ProjectDatabaseException;

    /**
     * Deletes the project version specified by the project DBID
     * <var>proj_dbid</var> and the version number <var>version_num</var>.
     *
     * @param   proj_dbid
     *      The DBID of the project record to which the project-version belongs.
     *
     * @param   version_num
     *      The version number of the project data version to be deleted.
     */
    public void deleteVersion(int proj_dbid, int version_num)
        throws ProjectDatabaseException;



    public int insertSettings(SettingsData settings)
        throws ProjectDatabaseException;

    public SettingsData lookupSettings(int settings_dbid)
        throws ProjectDatabaseException;

    /**
     * Unlike lookupSettings, which takes a settings DBID, this returns all settings of one project
     * DBID.
     */
    public Collection<SettingsData> lookupAllSettings(int proj_dbid)
        throws ProjectDatabaseException;



    /**
     * Executes a combined lookup query (ProjectData, VersionData, SettingsData)
     * and returns a collection of {@link ProjectSettingsData} objects.
     */
    public List<ProjectSettingsData> lookupAllProjectSettings
    (
        ListProjectsOptions options,
        short               ddom_id,
        UserPermissions     user_permissions
    )
        throws ArgumentException,
               ProjectDatabaseException;

    /**
     * Executes a combined lookup query (ProjectData, VersionData, SettingsData)
     * for the specified <var>uri</var> and returns a collection of
     * {@link ProjectSettingsData} objects.
     */
    public List<ProjectSettingsData> lookupAllProjectSettings
    (
        ListProjectsOptions options,
        ProjectURI          uri,
        short               ddom_id,
        UserPermissions     user_permissions
    )
        throws ArgumentException,
               ProjectDatabaseException;

    /**
     * Queries and returns a collection of {@link ProjectSettingsData} object.
     *
     * @param   options
     *      Allows setting some options that affects the query execution.
     *
     * @param   ddom_id
     *      The database ID of the data domain.
     *
     * @param   proj_id
     *      The ID of the project.
     *
     * @param   proj_group
     *      The group of the project.
     *
     * @param   version_num
     *      The version number of the project.
     *
     * @param   user_permissions
     *      The user's permissions.
     *
     * @param   include_deleted
     *      Whether deleted projects are included.
     */
    public List<ProjectSettingsData> lookupAllProjectSettings
    (
        ListProjectsOptions options,
        short               ddom_id,
        UUID                proj_id,
        Optional<String>    proj_group,
        OptionalInt         version_num,
        UserPermissions     user_permissions,
        boolean             include_deleted
    )
        throws ArgumentException,
               ProjectDatabaseException;
    
    

    public int insertAddress(AddressData addr)
        throws ProjectDatabaseException;

    public Collection<AddressData> lookupAddresses(int settings_dbid)
        throws ProjectDatabaseException;

    /**
     * Returns a boxed Integer, so an implementation can return null, unlike the int results of
     * insertAddress and insertContact.
     */
    public Integer insertAddressSet(int proj_dbid, Map<Integer,AddressType> pakts)
        throws ProjectDatabaseException;

    /**
     * The lookup key is a set of Integer keys, while insertAddressSet takes a map from those keys
     * to address types.
     */
    public Integer lookupAddressSet(int proj_dbid, Set<Integer> pakts)
        throws ProjectDatabaseException;

    public Collection<AddressData> lookupSetOfAddresses(
            int addrSetDBID, Set<AddressType> addrTypes)
        throws ProjectDatabaseException;



    public int insertContact(ContactData cont)
        throws ProjectDatabaseException;

    public Collection<ContactData> lookupContacts(int addr_dbid)
        throws ProjectDatabaseException;

    /**
     * Contact sets hang off an address DBID, whereas address sets hang off a project DBID.
     */
    public Integer insertContactSet(int addr_dbid, Map<Integer,ContactType> pkcts)
        throws ProjectDatabaseException;

    public Integer lookupContactSet(int addr_dbid, Set<Integer> pkcts)
        throws ProjectDatabaseException;

    /**
     * @param   addrSetDBID
     *      The DBID of an address set.
     * @param   addrTypes
     *      The set of requested address kinds for which the related contacts
     *      have to be looked up.
     * @return
     *      the contacts of the requested address types.
     */
    public Map<Integer,Collection<ContactData>> lookupAddressSetContacts(
            int addrSetDBID, Set<AddressType> addrTypes)
        throws ProjectDatabaseException;




    /**
     * Acquires a project lock for the specified project and returns the
     * lock ID.
     *
     * @param   proj_dbid
     *      The DBID of the project to be locked.
     *
     * @param   lock_user
     *      The name of the user who owns the lock.
     *
     * @param   lock_duration
     *      The lock duration.
     *
     * @param   exp_lock_id
     *      The expected ID of a lock that is still valid.
     */
    public UUID acquireProjectLock(
        int                 proj_dbid,
        String              lock_user,
        Duration            lock_duration,
        UUID                exp_lock_id,
        boolean             has_refresh_role)
        throws ProjectDatabaseException;

    /**
     * Refresh and release take the lock ID handed out by acquireProjectLock and report their
     * outcome as a boolean.
     */
    public boolean refreshProjectLock(
        int                 proj_dbid,
        UUID                exp_lock_id,
        Duration            lock_duration)
        throws ProjectDatabaseException;

    public boolean releaseProjectLock(
        int                 proj_dbid,
        UUID                exp_lock_id)
        throws ProjectDatabaseException;

    /**
     * Unlike the other lock methods, this one addresses the project by data domain, UUID and
     * optional group rather than by DBID.
     */
    public boolean isProjectLocked(
        short               ddom_id,
        UUID                proj_id,
        Optional<String>    group)
        throws ProjectDatabaseException;



    /**
     * Filter and search indexes are updated per project, keyed by its ProjectData record.
     */
    public void updateFilterIndex(
                    ProjectData     proj,
                    FilterTermSet   terms)
        throws ProjectDatabaseException;

    public void updateSearchIndex(
                    ProjectData     proj,
                    SearchTermSet   terms)
        throws ProjectDatabaseException;

    /**
     * Both completion methods take the data domain and may throw ArgumentException for the given
     * options.
     */
    public List<String> listFilterCompletions(
        short                       ddom_id,
        ListCompletionsOptions      opts)
        throws ArgumentException,
               ProjectDatabaseException;

    public List<String> listSearchCompletions(
        short                       ddom_id,
        ListCompletionsOptions      opts)
        throws ArgumentException,
               ProjectDatabaseException;

    public void insertIndexStats(short ddom_id, List<IndexStatData> fields)
        throws ProjectDatabaseException;

    /**
     * Statistics are stored and read per data domain. analyzeIndex(short) returns the same element
     * type for the whole domain.
     */
    public List<IndexStatData> lookupIndexStats(short ddom_id)
        throws ProjectDatabaseException;

    /**
     * Analyses the index for the field identified via the related
     * {@link ProjectAttribute} and the address and contact types.
     *
     * @param   ddom_id
     *      The database ID of the data domain.
     *
     * @param   attr
     *      The {@link ProjectAttribute} of the analyzed field.
     *
     * @param   address_obj_id
     *      The address type related to the project settings.
     *
     * @param   contact_obj_id
     *      The contact type related to the project settings.
     *
     * @param   full
     *      <b>true</b> to run the long-stat query, and <b>false</b> otherwise.
     *
     * @return
     *      the statistic object computed for the specified field.
     */
    public IndexStatData analyzeIndex(short ddom_id, ProjectAttribute attr,
            AddressType address_obj_id, ContactType contact_obj_id, boolean full)
        throws ProjectDatabaseException;

    public List<IndexStatData> analyzeIndex(short ddom_id)
        throws ProjectDatabaseException;

    /**
     * Takes a single display name, while updatePriceList takes a LanguageMap of display names.
     */
    public int addPriceList(short ddom_id, String plst_id, String startup,
            String display_name)
        throws ProjectDatabaseException;

    public boolean removePriceList(short ddom_id, String plst_id)
        throws ProjectDatabaseException;

    public PriceListData lookupPriceList(short ddom_id, String plst_id)
        throws ProjectDatabaseException;

    public PriceListData lookupPriceList(int plst_dbid)
        throws ProjectDatabaseException;

    public String lookupPriceListId(int plst_dbid)
        throws ProjectDatabaseException;

    /**
     * @param   pattern
     *      The pattern the IDs of the retrieved price-lists have to match.
     *
     * @return
     *      the price-lists of the specified data domain that match the
     *      specified pattern.
     */
    public List<PriceListData> lookupPriceLists(short ddom_id, String pattern)
        throws ProjectDatabaseException;

    /**
     * The overload addressed by plst_id declares ArgumentException, while the one addressed by
     * plst_dbid does not.
     */
    public void updatePriceList(
            short                   ddom_id,
            String                  plst_id,
            Optional<String>        startup,
            Optional<Set<String>>   user_roles,
            Optional<LanguageMap<String>>  display_names
        )   throws ArgumentException,
                   ProjectDatabaseException;

    public void updatePriceList(
            short                   ddom_id,
            int                     plst_dbid,
            Optional<String>        startup,
            Optional<Set<String>>   user_roles,
            Optional<LanguageMap<String>>  display_names
        )   throws ProjectDatabaseException;

    /**
     * Takes format, current and increment only. The NumberSchemeData overload and
     * updateNumberScheme cover further fields.
     */
    public int addNumberScheme(short ddom_id, String pns_id,
            String format, long current, long increment)
        throws ProjectDatabaseException;

    public int addNumberScheme(short ddom_id, NumberSchemeData nums)
        throws ProjectDatabaseException;

    public boolean removeNumberScheme(short ddom_id, String pns_id)
        throws ProjectDatabaseException;

    public NumberSchemeData lookupNumberScheme(short ddom_id, String pns_id)
        throws ProjectDatabaseException;

    /**
     * @param   pattern
     *      The pattern the IDs of the retrieved number-schemes have to match.
     */
    public List<NumberSchemeData> lookupNumberSchemes(short ddom_id,
            String pattern)
        throws ProjectDatabaseException;

    /**
     * The overload addressed by pns_id can also set overflow and a time zone, which
     * addNumberScheme(short, String, String, long, long) does not accept.
     */
    public void updateNumberScheme(
            short                   ddom_id,
            String                  pns_id,
            Optional<String>        format,
            OptionalLong            current,
            OptionalLong            increment,
            OptionalLong            overflow,
            Optional<ZoneId>        timeZone
        )   throws ArgumentException,
                   ProjectDatabaseException;

    /**
     * The overload addressed by DBID takes a whole NumberSchemeData, with replace_memos as a
     * separate switch.
     */
    public void updateNumberScheme(
            short                   ddom_id,
            int                     pns_dbid,
            NumberSchemeData        new_data,
            boolean                 replace_memos
        )   throws ProjectDatabaseException;

    public String getNextProjectNumber(NumberSchemeData pnum)
        throws ProjectDatabaseException;

    /**
     * The new group's DBID is a short, matching ProjectGroupData.dbid. parent_dbid is a boxed
     * Short, so it may be null.
     */
    public short addProjectGroup(
        short              ddom_id,
        String             grp_id,
        boolean            folder,
        Short              parent_dbid,
        String             simple_name,
        String             full_name)
        throws ProjectDatabaseException;

    public boolean removeProjectGroup(short ddom_id, String grp_id)
        throws ProjectDatabaseException;

    public ProjectGroupData lookupProjectGroup(short ddom_id, String grp_id)
        throws ProjectDatabaseException;

    /**
     * @param   path
     *      The path of the group whose sub-levels are retrieved.
     */
    public List<ProjectGroupData> lookupProjectGroups(short ddom_id,
            String path)
        throws ProjectDatabaseException;

    /**
     * The group is addressed by its short DBID. The number scheme and price lists are given by ID,
     * like the internal fields of ProjectGroupData.
     */
    public void updateProjectGroup(
            short                     ddom_id,
            short                     dbid,
            Optional<Boolean>         folder,
            Optional<String>          number_scheme_id,
            Optional<Set<String>>     price_list_ids,
            Optional<Map<String,
                Flags<Permission>>>   permissions,
            Optional<LanguageMap<String>>  simple_names,
            Optional<LanguageMap<String>>  full_names,
            Optional<LanguageMap<String>>  subgroup_titles
        )
        throws ArgumentException,
               ProjectDatabaseException;

    /**
     * Both checks address the group by data domain and group ID and answer with a boolean.
     */
    public boolean projectGroupHasSubgroups(short ddom_id, String grp_id)
        throws ProjectDatabaseException;

    public boolean projectGroupContainsProjects(short ddom_id, String grp_id)
        throws ProjectDatabaseException;

    /**
     * @param   activeOnly
     *      <b>true</b> to retrieve the information of active users only, or
     *      <b>false</b> to retrieve the information of all registered users.
     *
     * @param   includeRoles
     *      <b>false</b> to not read the assigned roles immediately, or
     *      <b>true</b> to load the roles immediately into the created
     *      {@link UserInfoData} object.
     */
    public Collection<UserInfoData> lookupUsers(
            short                 ddom_id,
            boolean               activeOnly,
            boolean               includeRoles)
        throws ProjectDatabaseException;

    /**
     * includeRoles has the same meaning as in lookupUsers.
     */
    public UserInfoData lookupUser(short ddom_id, String user_id,
            boolean includeRoles)
        throws ProjectDatabaseException;

    /**
     * @param   ddom_id
     *      The data domain identification.
     *
     * @param   user_id
     *      The name of the added user.
     *
     * @param   password_hash
     *      The password hash of the user.
     *
     * @param   password_salt
     *      The salt used to compute the password hash.
     *
     * @param   encrypted_cek
     *      The encrypted content-encryption key.
     *
     * @param   n_iterations
     *      The number of iterations used for the password.
     *
     * @param   roles
     *      The user-roles to be assigned to the user ID.
     */
    public void addUser(short ddom_id, String user_id,
            byte[] password_hash, byte[] password_salt,
            byte[] encrypted_cek, int n_iterations, Set<String> roles)
        throws ProjectDatabaseException;

    /**
     * The shorter overload takes no salt and no iteration count. Both address the user by int
     * DBID, whereas addUser, lookupUser and deleteUser take data domain and user ID.
     */
    public boolean updateUserPasswordKeys(int             user_dbid,
                                          byte[]          password_hash,
                                          byte[]          encrypted_cek)
        throws ProjectDatabaseException;

    public boolean updateUserPasswordKeys(int             user_dbid,
                                          byte[]          password_hash,
                                          byte[]          password_salt,
                                          byte[]          encrypted_cek,
                                          int             n_iterations)
        throws ProjectDatabaseException;

    public void updateUserRoles(int user_dbid, Set<String> new_user_roles)
        throws ProjectDatabaseException;

    public boolean deleteUser(short ddom_id, String user_id)
        throws ProjectDatabaseException;

    /**
     * Admin roles are kept per data domain. deleteAdminRole returns a boolean, and addAdminRole
     * returns nothing.
     */
    public Set<String> lookupAdminRoles(short ddom_id)
        throws ProjectDatabaseException;

    public void addAdminRole(short ddom_id, String role)
        throws ProjectDatabaseException;

    public boolean deleteAdminRole(short ddom_id, String role)
        throws ProjectDatabaseException;
}
