/*
 * Holds one immutable project group: an id, a folder flag, a number scheme and price lists,
 * per-key permission flags, and language maps of names and subgroup titles. The two public
 * constructors give two shapes of the same data. One carries resolved ProjectNumberScheme and
 * PriceList objects with empty id fields; the other carries only their ids, with empty object
 * fields and no current-user permissions. Both end in a private constructor that rejects null
 * arguments, null list elements and null map keys or values. For GDC conversion, permission flags
 * are exposed as GDCPermissions wrappers, and the factory turns them back into flags.
 */
package egr.eai.project.store;

import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageMap;
import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

@GDCType(
        extensible = false,
        factoryClass = ProjectGroup.GDCFactory.class,
        module = "egr.eai.rpc.project.store")
public final class ProjectGroup {
    /**
     * Resolved form: numberSchemeId and priceListIds are empty, so getNumberSchemeId and
     * getPriceListIds return nothing for groups built this way.
     */
    public ProjectGroup(
            String id, boolean folder, Optional<ProjectNumberScheme> numberScheme,
            List<PriceList> priceLists,
            Map<String, Flags<Permission>> permissions,
            LanguageMap<String> simpleNames, LanguageMap<String> fullNames, LanguageMap<String> subgroupTitles,
            Optional<Flags<Permission>> currentUserPermissions) {
        this(id, folder, numberScheme, Optional.empty(),
                priceLists, Immutable.emptyList(), permissions,
                simpleNames, fullNames, subgroupTitles,
                currentUserPermissions);
    }

    /**
     * Id-only form: numberScheme, priceLists and currentUserPermissions are all empty, so the ids
     * must be resolved elsewhere.
     */
    public ProjectGroup(
            String id, boolean folder, Optional<String> numberSchemeId,
            List<String> priceListIds,
            Map<String, Flags<Permission>> permissions,
            LanguageMap<String> simpleNames, LanguageMap<String> fullNames, LanguageMap<String> subgroupTitles) {
        this(id, folder, Optional.empty(), numberSchemeId,
                Immutable.emptyList(), priceListIds, permissions,
                simpleNames, fullNames, subgroupTitles,
                Optional.empty());
    }

    /**
     * Optionals must be non-null even when they are empty; callers pass Optional.empty(), never
     * null. Element checks use the singular name (for example "priceList"), so the exception tells
     * a null list apart from a null element.
     */
    private ProjectGroup(
            String id, boolean folder, Optional<ProjectNumberScheme> numberScheme, Optional<String> numberSchemeId,
            List<PriceList> priceLists, List<String> priceListIds,
            Map<String, Flags<Permission>> permissions,
            LanguageMap<String> simpleNames, LanguageMap<String> fullNames, LanguageMap<String> subgroupTitles,
            Optional<Flags<Permission>> currentUserPermissions) {
        if (id == null) throw new NullArgumentException("id");
        if (numberScheme == null) throw new NullArgumentException("numberScheme");
        if (numberSchemeId == null) throw new NullArgumentException("numberSchemeId");
        if (priceLists == null) throw new NullArgumentException("priceLists");
        if (priceLists.stream().anyMatch(pl -> pl == null)) throw new NullArgumentException("priceList");
        if (priceListIds == null) throw new NullArgumentException("priceListIds");
        if (priceListIds.stream().anyMatch(id_ -> id_ == null)) throw new NullArgumentException("priceListId");
        if (permissions == null) throw new NullArgumentException("permissions");
        if (permissions.keySet().stream().anyMatch(k -> k == null)) throw new NullArgumentException("permission key");
        if (permissions.values().stream().anyMatch(v -> v == null)) throw new NullArgumentException("permission value");
        if (simpleNames == null) throw new NullArgumentException("simpleNames");
        if (simpleNames.values().stream().anyMatch(v -> v == null)) throw new NullArgumentException("simpleName");
        if (fullNames == null) throw new NullArgumentException("fullNames");
        if (fullNames.values().stream().anyMatch(v -> v == null)) throw new NullArgumentException("fullName");
        if (subgroupTitles == null) throw new NullArgumentException("subgroupTitles");
        if (subgroupTitles.values().stream().anyMatch(v -> v == null)) throw new NullArgumentException("subgroupTitle");
        if (currentUserPermissions == null) throw new NullArgumentException("currentUserPermissions");

        m_id = id;
        m_folder = folder;
        m_numberScheme = numberScheme;
        m_numberSchemeId = numberSchemeId;
        m_priceLists = Immutable.copy(priceLists);
        m_priceListIds = Immutable.copy(priceListIds);
        // Stored through Immutable.copyMap into a plain Map field; getPermissions adds an
        // unmodifiable wrapper on top.
        m_permissions = Immutable.copyMap(permissions);
        // The getters' asserts depend on these asImmutableMap results, so assigning the caller's
        // maps directly would trip them when assertions are enabled.
        m_simpleNames = simpleNames.asImmutableMap();
        m_fullNames = fullNames.asImmutableMap();
        m_subgroupTitles = subgroupTitles.asImmutableMap();
        m_currentUserPermissions = currentUserPermissions;
    }

    @GDCElement(id = 1)
    public String getId() {return m_id;}

    @GDCElement(id = 2, defaultValue = "false")
    public boolean isFolder() {return m_folder;}

    /**
     * Return the project number scheme associated with this project group.
     * @return the project number scheme assigned to this project group
     */
    @GDCElement(id = 3)
    public Optional<ProjectNumberScheme> getNumberScheme() {return m_numberScheme;}

    /**
     * Return the identifier of the project number scheme associated with this project group.
     * @return the identifier of an existing project number scheme or an empty {@code Optional}
     */
    @GDCElement(id = 4)
    public Optional<String> getNumberSchemeId() {return m_numberSchemeId;}

    @GDCElement(id = 5, defaultValue = "[]")
    public List<PriceList> getPriceLists() {return m_priceLists;}

    @GDCElement(id = 6, defaultValue = "[]")
    public List<String> getPriceListIds() {return m_priceListIds;}

    /**
     * Returns a read-only view over the stored map, so writes through it throw
     * UnsupportedOperationException.
     */
    public Map<String, Flags<Permission>> getPermissions() {return Collections.unmodifiableMap(m_permissions);}

    @GDCElement(id = 7, name = "permissions", defaultValue = "{}")
    private Map<String, GDCPermissions> gdcGetPermissions() {
        final HashMap<String, GDCPermissions> res = new HashMap<>(m_permissions.size());

        for (Map.Entry<String, Flags<Permission>> pe : m_permissions.entrySet()) {
            res.put(pe.getKey(), new GDCPermissions(pe.getValue()));
        }

        return res;
    }

    @GDCElement(id = 8, defaultValue = "{}")
    public LanguageMap<String> getSimpleNames() {
        // Checked only when assertions are enabled; it holds because the constructor stores
        // asImmutableMap results.
        assert m_simpleNames.isImmutable();
        return m_simpleNames;
    }

    @GDCElement(id = 9, defaultValue = "{}")
    public LanguageMap<String> getFullNames() {
        assert m_fullNames.isImmutable();
        return m_fullNames;
    }

    @GDCElement(id = 10, defaultValue = "{}")
    public LanguageMap<String> getSubgroupTitles() {
        assert m_subgroupTitles.isImmutable();
        return m_subgroupTitles;
    }

    public Optional<Flags<Permission>> getCurrentUserPermissions() {return m_currentUserPermissions;}

    @GDCElement(id = 11, name = "currentUserPermissions")
    private Optional<GDCPermissions> gdcGetCurrentUserPermissions() {return m_currentUserPermissions.map(p -> new GDCPermissions(p));}

    /**
     * Field names match the GDC element names, including "permissions" and
     * "currentUserPermissions" from the private getters, so these two fields hold GDCPermissions
     * instead of Flags.
     */
    static final class GDCFactory {
        public String id;
        public boolean folder;
        public Optional<ProjectNumberScheme> numberScheme;
        public Optional<String> numberSchemeId;
        public List<PriceList> priceLists;
        public List<String> priceListIds;
        public Map<String, GDCPermissions> permissions;
        public LanguageMap<String> simpleNames;
        public LanguageMap<String> fullNames;
        public LanguageMap<String> subgroupTitles;
        public Optional<GDCPermissions> currentUserPermissions;

        ProjectGroup createInstance() {
            // permissions and currentUserPermissions are dereferenced here, so both must be set,
            // at least to empty, before createInstance. Each GDCPermissions is turned back into
            // Flags with asFlags before the validating constructor runs.
            final Set<Map.Entry<String, GDCPermissions>> ps = permissions.entrySet();
            final HashMap<String, Flags<Permission>> permissions_ = new HashMap<>(ps.size());

            for (Map.Entry<String, GDCPermissions> p : ps) {
                permissions_.put(p.getKey(), p.getValue().asFlags());
            }

            // Passes both the object fields and the id fields, so an instance built this way may
            // carry either form or both.
            return new ProjectGroup(
                    id, folder, numberScheme, numberSchemeId,
                    priceLists, priceListIds, permissions_,
                    simpleNames, fullNames, subgroupTitles,
                    currentUserPermissions.map(p -> p.asFlags()));
        }
    }

    private final String m_id;
    private final boolean m_folder;
    private final Optional<ProjectNumberScheme> m_numberScheme;
    private final Optional<String> m_numberSchemeId;
    private final ImmutableList<PriceList> m_priceLists;
    private final ImmutableList<String> m_priceListIds;
    private final Map<String, Flags<Permission>> m_permissions;
    private final LanguageMap<String> m_simpleNames;
    private final LanguageMap<String> m_fullNames;
    private final LanguageMap<String> m_subgroupTitles;
    private final Optional<Flags<Permission>> m_currentUserPermissions;
}
