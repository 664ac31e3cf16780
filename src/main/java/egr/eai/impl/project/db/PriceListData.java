package egr.eai.impl.project.db;

import egr.eai.project.store.PriceList;
import egr.generic.LanguageMap;

import java.util.Optional;
import java.util.Set;

public final class PriceListData {

    /**
     * The ID of the database record.
     */
    public Integer dbid;

    /**
     * The data domain of the database record.
     */
    public short ddom_id;

    /**
     * The price-list ID.
     */
    public String plst_id;

    /**
     * The URI of the price-list data.
     */
    public String startup;

    /**
     * The user-roles that have access rights to work with the price-list.
     */
    public Set<String> user_roles;

    /**
     * The price list's display names.
     */
    public LanguageMap<String> display_names;

    /**
     * Creates a new <q>transient</q> price-list object.
     */
    public PriceList toPriceList()
    {
        // The last constructor argument is always empty here, and dbid and ddom_id are not passed
        // on, so the resulting price list carries no database identity.
        return new PriceList(
            plst_id, startup, user_roles, display_names, Optional.empty()
        );
    }
}
