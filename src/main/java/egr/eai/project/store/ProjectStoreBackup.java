/*
 * Immutable bundle of a project store's data under one timestamp: a data domain name, user
 * information, admin roles, price lists, number schemes and project groups. The constructor
 * rejects a null argument or a null element in any list and keeps each list in an ImmutableList
 * field. All seven values are GDC elements with no default. The factory rebuilds an instance
 * through the same constructor.
 */
package egr.eai.project.store;

import egr.eai.fw.auth.UserInformation;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.time.Instant;
import java.util.List;

@GDCType(
        extensible = false,
        factoryClass = ProjectStoreBackup.GDCFactory.class,
        module = "egr.eai.rpc.project.store")
public final class ProjectStoreBackup {
    public ProjectStoreBackup(
            Instant timestamp, String dataDomain,
            List<UserInformation> userInfo, List<String> adminRoles,
            List<PriceList> priceLists,
            List<ProjectNumberScheme> numberSchemes,
            List<ProjectGroup> projGroups) {
        if (timestamp == null) throw new NullArgumentException("timestamp");
        if (dataDomain == null) throw new NullArgumentException("dataDomain");
        // A null list and a list that contains null both raise NullArgumentException with the same
        // name, for example "userInfo", so the message does not say which case occurred.
        if (userInfo == null || userInfo.stream().anyMatch(o -> o == null)) throw new NullArgumentException("userInfo");
        if (adminRoles == null || adminRoles.stream().anyMatch(o -> o == null)) throw new NullArgumentException("adminRoles");
        if (priceLists == null || priceLists.stream().anyMatch(o -> o == null)) throw new NullArgumentException("priceLists");
        if (numberSchemes == null || numberSchemes.stream().anyMatch(o -> o == null)) throw new NullArgumentException("numberSchemes");
        if (projGroups == null || projGroups.stream().anyMatch(o -> o == null)) throw new NullArgumentException("projGroups");

        m_timestamp    = timestamp;
        m_dataDomain   = dataDomain;
        m_userInfo     = Immutable.copy(userInfo);
        m_adminRoles   = Immutable.copy(adminRoles);
        m_priceLists   = Immutable.copy(priceLists);
        m_numberSchemes = Immutable.copy(numberSchemes);
        m_projGroups   = Immutable.copy(projGroups);
    }

    @GDCElement(id = 1)
    public Instant getTimestamp() {return m_timestamp;}

    @GDCElement(id = 2)
    public String getDataDomain() {return m_dataDomain;}

    /**
     * The constructor parameter is named userInfo, but the getter and the factory field use
     * userInformation.
     */
    @GDCElement(id = 3)
    public List<UserInformation> getUserInformation() {return m_userInfo;}

    @GDCElement(id = 4)
    public List<String> getAdminRoles() {return m_adminRoles;}

    @GDCElement(id = 5)
    public List<PriceList> getPriceLists() {return m_priceLists;}

    @GDCElement(id = 6)
    public List<ProjectNumberScheme> getNumberSchemes() {return m_numberSchemes;}

    @GDCElement(id = 7)
    public List<ProjectGroup> getProjectGroups() {return m_projGroups;}

    /**
     * Field names follow the getter names (userInformation, projectGroups), not the constructor
     * parameter names. createInstance passes them by position, so its argument order must match
     * the constructor's.
     */
    static final class GDCFactory {
        public Instant timestamp;
        public String dataDomain;
        public List<UserInformation> userInformation;
        public List<String> adminRoles;
        public List<PriceList> priceLists;
        public List<ProjectNumberScheme> numberSchemes;
        public List<ProjectGroup> projectGroups;

        /**
         * Any unset field reaches the constructor as null and is rejected there with
         * NullArgumentException.
         */
        ProjectStoreBackup createInstance() {
            return new ProjectStoreBackup(timestamp, dataDomain, userInformation, adminRoles, priceLists, numberSchemes,
                    projectGroups);
        }
    }

    private final Instant m_timestamp;
    private final String m_dataDomain;
    private final ImmutableList<UserInformation> m_userInfo;
    private final ImmutableList<String> m_adminRoles;
    private final ImmutableList<PriceList> m_priceLists;
    private final ImmutableList<ProjectNumberScheme> m_numberSchemes;
    private final ImmutableList<ProjectGroup> m_projGroups;
}
